/*
 * A lazily created shared instance is available through getInstance. onReceive acts only on
 * DECLINE_ACTION, telling Core to decline the call and release its wakelock, and ignores any other
 * action.
 */
package se.dalnetro.mymmxtc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the decline action from the incoming call notification.
 */
public class MmxNotificationBrodcastReceiver extends BroadcastReceiver {

    private static MmxNotificationBrodcastReceiver INSTANCE;

    public static MmxNotificationBrodcastReceiver getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MmxNotificationBrodcastReceiver();
        }
        return INSTANCE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(MmxNotificationManager.DECLINE_ACTION)) {
            Core.getInstance().declineCall();
            Core.getInstance().releaseWakelock();
        }
    }
}

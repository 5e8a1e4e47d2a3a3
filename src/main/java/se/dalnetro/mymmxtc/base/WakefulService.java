/*
 * Handles a wake-up intent on the IntentService worker thread by asking Core's connection manager
 * to register, skipped when no Core exists, then always passes the intent to
 * IntentListener.completeWakefulIntent.
 */
package se.dalnetro.mymmxtc.base;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class WakefulService extends IntentService {
    public WakefulService() {
        super("WakefulService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("myMMXtc", "WakefulService.onHandleIntent will try to send register");
        if (Core.getInstance() != null) {
            Core.getInstance().getConnectionManager().tryToRegister(true);
        }
        IntentListener.completeWakefulIntent(intent);
    }
}

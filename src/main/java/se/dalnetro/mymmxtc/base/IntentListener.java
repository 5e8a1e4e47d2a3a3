/*
 * Routes broadcasts from the core service to an app screen. onReceive drops null intents, intents
 * that arrive before Core exists, and intents without extras. serviceIntent then opens the login
 * screen when the connection manager reports logged out, or the main menu otherwise, and starts it
 * through the CoreService instance.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class IntentListener extends WakefulBroadcastReceiver {

    public IntentListener() {
    }

    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;
        // Without a Core there is no connection manager to ask for login state, so the broadcast
        // is ignored.
        if(Core.getInstance() == null)
            return; //core not created yet

        Bundle bundle = intent.getExtras();
        if(bundle == null)
        {
            return;
        }
        if(bundle.containsKey("fromCoreService"))
            serviceIntent(context, bundle);
    }

    private void serviceIntent(Context context, Bundle bundle)
    {
        // A missing clickable extra counts as clickable; only an explicit false stops the launch.
        if(bundle.containsKey("clickable") && !bundle.getBoolean("clickable"))
        {
            Log.d("myMMXtc", "IntentListener: not clickable");
            return;
        }

        Intent mainIntent;

        if(Core.getInstance().getConnectionManager().isLoggedOut()) {
            Log.d("myMMXtc", "IntentListener: starting login activity");
            mainIntent =  new Intent(CoreService.getInstance(), LoginActivity.class);
        }
        else
        {
            Log.d("myMMXtc", "IntentListener: starting mainmenu activity");
            mainIntent =  new Intent(CoreService.getInstance(), MainMenuActivity.class);
        }
        // NEW_TASK is needed because the start comes from a service, not an activity. CLEAR_TOP
        // with SINGLE_TOP reuses an existing instance instead of stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        CoreService.getInstance().startActivity(mainIntent);
    }

    private void keepAlive(Context context, Bundle bundle)
    {
        this.startWakefulService(context, new Intent(context, WakefulService.class));
    }

}

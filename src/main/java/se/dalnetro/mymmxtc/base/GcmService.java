/*
 * Receives a push broadcast, copies its extras into an intent for GcmHandler and starts it as a
 * wakeful service, so a wake lock is held until GcmHandler calls completeWakefulIntent.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmService extends WakefulBroadcastReceiver {
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		Log.d("myMMXtc", "-- GCM message received");
		Intent gcmIntent = new Intent(context, GcmHandler.class);
		gcmIntent.putExtras(intent.getExtras());
		startWakefulService(context, gcmIntent);
		setResultCode(Activity.RESULT_OK);
    }

	
}

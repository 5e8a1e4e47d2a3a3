/*
 * Push handler run on the intent service worker thread: takes the core's wake lock, waits about
 * four seconds in 40 steps of 100 ms, then ends the wakeful hold GcmService started.
 */
package se.dalnetro.mymmxtc.base;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class GcmHandler extends IntentService {
	
	public GcmHandler() {
		super("GcmHandler");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getExtras();
		Log.d("myMMXtc", "--- PUSH EVENT RECEIVED");
		Core.getInstance().aquireWakelock();
		
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) { }
		}
		
		GcmService.completeWakefulIntent(intent);		
	}

	
	
}

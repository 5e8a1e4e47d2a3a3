/*
 * Worker-thread handler that starts a GoogleCloudAsyncTask with the core's current SIP address and
 * its GCM authorized entity; with no authorized entity it only logs.
 */
package se.dalnetro.mymmxtc.base;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import se.dalnetro.mymmxtc.asynctask.GoogleCloudAsyncTask;

public class GcmRegistrationService extends IntentService {

	public GcmRegistrationService() {
		super("GcmRegistrationService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("myMMXtc", "--- GcmRegistrationService");
		String authorizedEntity = Core.getInstance().getGcmAuthorizedEntity(); 
		if (authorizedEntity != null) {
			GoogleCloudAsyncTask gcTask = new GoogleCloudAsyncTask(Core.getInstance().getCurrentSipAddress(), authorizedEntity);
			gcTask.execute();
		} else {
			Log.d("myMMXtc", "no authorized entity!");
		}
	}

}

/*
 * Job that repairs SIP registration off the main thread and then ends itself. onStartJob starts
 * RefreshRegisterIfNeeded, which queues FinishJobTask when done; FinishJobTask waits ten seconds
 * and then calls jobFinished, so the job stays open for that whole span.
 */
package se.dalnetro.mymmxtc.base;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

@TargetApi(21)
public class CoreJobService extends JobService {

	private class FinishJobTask extends AsyncTask<JobParameters, Void, Void> {

		@Override
		protected Void doInBackground(JobParameters... param) {
			JobParameters params = param[0];
			Log.d("myMMXtc", "----- FinishJobTask started");
			
			try {
				// The pause gives the login or refresh time to work before the job is reported
				// finished; an interrupt just ends the wait early.
				Thread.sleep(10000);
			} catch (Exception ex) { /* ignore */ }
			
			Log.d("myMMXtc", "----- FinishJobTask end");
			
			// false: this run is not rescheduled.
			jobFinished(params, false);
			return null;
		}
		
	}
	
	private class RefreshRegisterIfNeeded extends AsyncTask<JobParameters, Void, Void>{

		@Override
		protected Void doInBackground(JobParameters... param) {
			JobParameters params = param[0];
			
			Log.d("myMMXtc", "----- RefreshRegisterIfNeeded started");
			
			Core core = Core.getInstance();
			if (core != null) {
				
				LinphoneManager linphone = core.getLinphoneManager();
				
				if (linphone != null) {
					
					// A last registration code of 404 triggers a full login; otherwise registers
					// are refreshed, and only while the network is connected and SIP is not
					// registered.
					if (linphone.getLastSipRegistretionCode() == 404 && core.getConnectionManager() != null) {
						core.getConnectionManager().login();
					} else {
						Log.d("myMMXtc", "----- JobService onStartJob: isSipRegistered=" + Core.getInstance().getLinphoneManager().isSipRegistered());
						if (Core.getInstance().getConnectionManager().getNetworkManager().isConnected() && !Core.getInstance().getLinphoneManager().isSipRegistered()) {
							Core.getInstance().getLinphoneManager().refreshRegisters();
						}
					}
					
				} else {
					Log.d("myMMXtc", "----- RefreshRegisterIfNeeded linphoneManager is null, nothing to do");	
				}
				
			} else {
				Log.d("myMMXtc", "----- RefreshRegisterIfNeeded core is null, nothing to do");
			}
			
			// Queued on each branch above, including the null-core and null-manager cases, so
			// jobFinished is reached either way.
			new FinishJobTask().execute(params);
			
			return null;
		}
		
	}
	
	@Override
	 @TargetApi(21)
	public boolean onStartJob(JobParameters params) {
		new RefreshRegisterIfNeeded().execute(params);
		// True keeps the job running until FinishJobTask calls jobFinished.
		return true;
	}

	@Override
	 @TargetApi(21)
	public boolean onStopJob(JobParameters job) {
		Log.d("myMMXtc", "----- JobService onStopJob");
		return false;
	}
	
	

}

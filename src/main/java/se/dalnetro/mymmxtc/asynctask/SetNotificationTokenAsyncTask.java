/*
 * Registers a notification token for a SIP address via setNotificationToken, sending fixed
 * productionBuild "1" and os "android" values, and returns the server's map or null if the call
 * throws.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.HashMap;

public class SetNotificationTokenAsyncTask extends BaseAsyncTask{
	
	private String sipAddress;
	private String token;

	public SetNotificationTokenAsyncTask(String sipAddress, String token) {
		super();
		this.sipAddress = sipAddress;
		this.token = token;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();
			
			HashMap<String, String> parameters = getDefaultParameters();
			
			parameters.put("currentSipAddress", sipAddress);
			parameters.put("notificationToken", token);
			parameters.put("productionBuild", "1");
			parameters.put("os", "android");
			
			// LoginAsyncTask calls this same method with a dummy parameter to detect legacy
			// servers.
			return (HashMap<?,?>)client.call("userInterface.setNotificationToken", parameters);
		} catch (Exception e) {
			Log.w("myMMXtc","Caught exception when calling SetNotificationTokenAsyncTask: " + e.getMessage(), e);
		}
		return null;
	}

}

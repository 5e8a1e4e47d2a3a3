/*
 * Sends setAnswerMessage with the enabled flag as "1" or "0" and the message URL-encoded in UTF-8,
 * returning null; failures are only logged.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.URLEncoder;
import java.util.HashMap;

public class SetAnswerMessageAsyncTask extends BaseAsyncTask {
	
	private String message;
	private boolean enabled;
	
	public SetAnswerMessageAsyncTask(String message, boolean enabled){
		this.message = message;
		this.enabled = enabled;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try { 
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();
			
			parameters.put("answerMessageEnabled", (enabled ? "1" : "0"));
			// URL encoding turns spaces into "+", so "Out of office" is sent as "Out+of+office".
			parameters.put("answerMessage", URLEncoder.encode(message, "UTF-8"));

			client.call("userInterface.setAnswerMessage", parameters);
			
		} catch (Exception e) {
			Log.w("myMMXtc","Caught exception setting answer message", e);
		}
		
		return null;
	}
}

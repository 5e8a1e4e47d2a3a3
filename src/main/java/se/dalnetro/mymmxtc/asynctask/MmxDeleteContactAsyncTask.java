/*
 * Asks the server to delete the contact with the given id, sent as its decimal string, and returns
 * null whether the call succeeds or fails; errors are only logged.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.HashMap;

public class MmxDeleteContactAsyncTask extends BaseAsyncTask {
	
	private int contactId;
	
	public MmxDeleteContactAsyncTask(int contactId){
		this.contactId = contactId;
	}
	
	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();
			parameters.put("contact_id", (contactId + ""));

			client.call("userInterface.deleteContact", parameters);
			 } catch (Exception e) {
				Log.d("myMMXtc","Caught exception when deleting contact", e);
			}
		 return null;
	}

}

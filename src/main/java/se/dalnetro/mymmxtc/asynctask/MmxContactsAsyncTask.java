/*
 * Requests getUsersContactList and discards the reply; null is always returned and exceptions are
 * only printed.
 */
package se.dalnetro.mymmxtc.asynctask;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.HashMap;

public class MmxContactsAsyncTask extends BaseAsyncTask {

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();

			client.call("userInterface.getUsersContactList", parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

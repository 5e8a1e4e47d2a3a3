/*
 * Sends updateMessage with a message id and an action, such as the markAsRead or delete constants,
 * and ignores the reply; failures are only printed.
 */
package se.dalnetro.mymmxtc.asynctask;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.HashMap;

public class MessageAsyncTask extends BaseAsyncTask {
	public static String ACTION_MARK_AS_READ = "markAsRead";
	public static String ACTION_DELETE = "delete";
	
	private String id; 
	private String action;

	public MessageAsyncTask(String id, String action) {
		this.id = id;
		this.action = action;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();

			parameters.put("messageId", this.id);
			parameters.put("action", this.action);

			// The reply is discarded and null is always returned, so callers get no success
			// signal.
			client.call("userInterface.updateMessage", parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

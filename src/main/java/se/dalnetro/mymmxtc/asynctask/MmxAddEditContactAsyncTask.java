/*
 * Sends a contact's fields to addEditContact and, when the reply carries a contact_id, passes that
 * id to Contacts.updateIdOnContact with -8 as the first argument.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.HashMap;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;

public class MmxAddEditContactAsyncTask extends BaseAsyncTask {

	private ContactItem item;
	
	public MmxAddEditContactAsyncTask(ContactItem contactItem){
		this.item = contactItem;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();
			
			// An id below 0 is left out, so the request carries no contact_id. Name and address
			// are skipped when null or empty, while the image URL, info and quick dial values are
			// sent even when empty.
			if (item.getId() > -1)
				parameters.put("contact_id", ("" + item.getId()));
			
			if (item.getDisplayName() != null && !item.getDisplayName().isEmpty())
				parameters.put("contact_name", item.getDisplayName());
			
			if (item.getSipAddress() != null && !item.getSipAddress().isEmpty())
				parameters.put("contact_address", item.getSipAddress());
			
			if (item.getImageUrl() != null)
				parameters.put("contact_imageUrl", item.getImageUrl());
			
			if (item.getInfo() != null)
				parameters.put("contact_info", item.getInfo());
			
			if (item.getQuickDial() != null)
				parameters.put("contact_quickDial", item.getQuickDial());

			return (HashMap<?,?>)client.call("userInterface.addEditContact", parameters);
		} catch (Exception e) {
			Log.d("myMMXtc","Caught exception when adding/editing contact", e);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(HashMap<?, ?> result) {
		if(result != null){
			String contactId = (String)result.get("contact_id");
			// A missing contact_id or the text "null" in any case skips the update; any other
			// value must parse as an int or parseInt throws.
			if(contactId != null && !contactId.equalsIgnoreCase("null"))
				Contacts.updateIdOnContact(-8, Integer.parseInt(contactId));
		}
	}
}

/*
 * Fetches the user's messages and absence-message settings over XML-RPC in the background, then on
 * the main thread applies the settings, builds Message objects, sorts them newest first and hands
 * them to Core. Any failure in the call leaves the response null, and onPostExecute then changes
 * nothing.
 */
package se.dalnetro.mymmxtc.asynctask;

import de.timroes.axmlrpc.XMLRPCClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.Settings;

public class GetMessagesAsyncTask extends BaseAsyncTask {

    @Override
    protected HashMap<?, ?> doInBackground(Void... params) {

        HashMap<?, ?> response = null;
        try {
            XMLRPCClient client = createClient();
            HashMap<String, String> customParameters = getDefaultParameters();

            // The response map mixes two setting keys with one entry per message, each message
            // being a nested map.
            response = (HashMap<?, ?>) client.call("userInterface.getAllMessages", customParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(HashMap<?, ?> response) {
        if(response != null) {
            Settings settings = Core.getInstance().getSettings();
            List<Message> messages = new ArrayList<Message>();

            for(Map.Entry<?, ?> entry : response.entrySet()) {
                if(entry.getKey().toString().equalsIgnoreCase("answeringMessageEnabled")) {
                    String useAbsenceMessageString = ((String)entry.getValue());
                    boolean useAbsenceMessage = false;
                    // Empty, missing or literal "null" values count as disabled; otherwise only
                    // "1" enables it, so "true" and "0" both give false.
                    if(useAbsenceMessageString != null && useAbsenceMessageString.length() > 0 && !useAbsenceMessageString.equalsIgnoreCase("null")) {
                       useAbsenceMessage = useAbsenceMessageString.equalsIgnoreCase("1");
                    }
                    settings.setUseAbsenceMessage(useAbsenceMessage);
                } else if(entry.getKey().toString().equalsIgnoreCase("answeringMessage")) {
                    try {
                        // Stored URL-decoded, so %20 and + both become spaces.
                        String absenceMessage = URLDecoder.decode((String)entry.getValue(), "UTF-8");
                        settings.setMediaMessage(absenceMessage);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Every key other than the two settings must hold a map with an Integer
                        // isRead and a non-null text; only an encoding failure is caught here.
                        HashMap map = (HashMap) entry.getValue();
                        // Any positive isRead value, not just 1, marks the message read.
                        boolean isRead = ((Integer) map.get("isRead")).intValue() > 0;
                        String sender = (String) map.get("sender");
                        String text = (String) map.get("text");
                        String messageId = (String) map.get("messageId");
                        String mediaUrl = (String) map.get("mediaUrl");
                        String mediaAddress = (String) map.get("mediaAddress");
                        Date timestamp = (Date) map.get("timestamp");
                        text = URLDecoder.decode(text, "UTF-8");

                        Message message = new Message(isRead, sender, text, messageId, mediaUrl, mediaAddress, timestamp);
                        messages.add(message);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Arguments are swapped to sort by timestamp descending, so the newest message comes
            // first; every message needs a non-null timestamp.
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message first, Message second) {
                    return second.getTimestamp().compareTo(first.getTimestamp());
                }
            });

            // The whole list replaces Core's messages before the main tab icons are updated.
            Core.getInstance().setMessages(messages);
            Core.getInstance().updateMainTabIcons();
        }
    }
}

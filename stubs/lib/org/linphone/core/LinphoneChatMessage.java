// Stands in for the Linphone engine (own code, written from the app's calls): a SIP MESSAGE, or
// the carrier of real-time text characters (putChar).
package org.linphone.core;

import java.util.Map;

public class LinphoneChatMessage {
	private final LinphoneChatRoom room;
	private final String text;
	private final Map<String, String> headers;

	LinphoneChatMessage(LinphoneChatRoom room, String text, Map<String, String> headers) {
		this.room = room;
		this.text = text;
		this.headers = headers;
	}

	public String getText() {
		return text;
	}

	public String getCustomHeader(String name) {
		return (headers != null) ? headers.get(name) : null;
	}

	/** Sends one character at once on the call's text stream; without a running one it is dropped. */
	public void putChar(long character) throws LinphoneCoreException {
		if (room.call != null && room.call.textRunning()) {
			RemoteEnd.record("RTT " + new String(Character.toChars((int) character)));
		}
	}
}

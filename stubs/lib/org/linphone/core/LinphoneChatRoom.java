// Stands in for the Linphone engine (own code, written from the app's calls): the text channel
// of a call, for SIP MESSAGEs and real-time text.
package org.linphone.core;

import java.util.LinkedList;

public class LinphoneChatRoom {
	final LinphoneCall call;
	private final LinkedList<Long> received = new LinkedList<Long>();
	private final StringBuilder line = new StringBuilder();

	LinphoneChatRoom(LinphoneCall call) {
		this.call = call;
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(this, text, null);
	}

	public void sendChatMessage(LinphoneChatMessage message) {
		RemoteEnd.record("MESSAGE " + message.getText());
	}

	/** The oldest unread real-time text character, or 0. */
	public long getChar() {
		Long c = received.poll();
		return (c != null) ? c : 0;
	}

	/** One real-time text character from the far side; a line end also delivers the line as a message. */
	void receive(LinphoneCore lc, int c) {
		received.add((long) c);
		lc.listener.isComposingReceived(lc, this);
		if (c == '\n' || c == 0x2028) {
			lc.listener.messageReceived(lc, this, new LinphoneChatMessage(this, line.toString(), null));
			line.setLength(0);
		}
		else {
			line.appendCodePoint(c);
		}
	}
}

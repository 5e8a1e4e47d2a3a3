// Stands in for the Linphone engine (own code, written from the app's calls): a SIP INFO within a
// call.
package org.linphone.core;

public class LinphoneInfoMessage {
	private LinphoneContent content;

	public void setContent(LinphoneContent content) {
		this.content = content;
	}

	public LinphoneContent getContent() {
		return content;
	}
}

// Stands in for the Linphone engine (own code, written from the app's calls): one codec of the
// engine's table.
package org.linphone.core;

public class PayloadType {
	final String mime;
	final int rate;
	final int number;
	private String recvFmtp;
	boolean enabled = true;

	PayloadType(String mime, int rate, int number, String recvFmtp) {
		this.mime = mime;
		this.rate = rate;
		this.number = number;
		this.recvFmtp = recvFmtp;
	}

	public String getMime() {
		return mime;
	}

	public int getRate() {
		return rate;
	}

	public String getRecvFmtp() {
		return recvFmtp;
	}

	public void setRecvFmtp(String fmtp) {
		recvFmtp = fmtp;
	}
}

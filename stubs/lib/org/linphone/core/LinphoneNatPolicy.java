// Stands in for the Linphone engine (own code, written from the app's calls): how media gets
// through NAT. Kept only; there is no network here.
package org.linphone.core;

public class LinphoneNatPolicy {
	private boolean stun;
	private boolean ice;
	String stunServer;

	public void enableStun(boolean enable) {
		stun = enable;
	}

	public boolean stunEnabled() {
		return stun;
	}

	public void enableIce(boolean enable) {
		ice = enable;
	}

	public boolean iceEnabled() {
		return ice;
	}
}

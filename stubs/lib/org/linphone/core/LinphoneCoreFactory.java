// Stands in for the Linphone engine (own code, written from the app's calls): makes the core and
// the values the app builds itself. The core it makes is the one RemoteEnd acts on.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static LinphoneCoreFactory instance;
	/** Tag under which RemoteEnd.record logs what is sent, or null. */
	String debugTag;

	public static synchronized LinphoneCoreFactory instance() {
		if (instance == null) {
			instance = new LinphoneCoreFactory();
		}
		return instance;
	}

	public void setDebugMode(boolean enable, String tag) {
		debugTag = enable ? tag : null;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig, Object userData, Object context) throws LinphoneCoreException {
		if (listener == null) {
			throw new LinphoneCoreException("No listener");
		}
		LinphoneCore lc = new LinphoneCore(listener);
		RemoteEnd.attach(lc);
		return lc;
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		LinphoneAddress a = LinphoneAddress.parse(address);
		if (a == null) {
			throw new LinphoneCoreException("Not a SIP address: " + address);
		}
		return a;
	}

	public LinphoneContent createLinphoneContent(String type, String subType, String data) {
		return new LinphoneContent(type, subType, data);
	}
}

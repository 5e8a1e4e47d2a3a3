// Stands in for the Linphone engine (own code, written from the app's calls): one SIP account.
// Changes made through the setters go out only after done(), addProxyConfig or a network change,
// in the core's next iterate().
package org.linphone.core;

public class LinphoneProxyConfig {
	String identity;
	final String proxy;
	String route;
	boolean register;
	private boolean publish;
	int expires = 3600;
	/** Changed since the last commit; commit: to be sent by the next iterate(). */
	boolean changed;
	boolean commit;
	/** Counts REGISTERs; a registrar answer for an older one is dropped. */
	int transaction;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	Reason error;

	LinphoneProxyConfig(String identity, String proxy, String route, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.register = register;
	}

	public LinphoneProxyConfig edit() {
		return this;
	}

	public LinphoneProxyConfig enableRegister(boolean enable) {
		if (enable != register) {
			register = enable;
			changed = true;
		}
		return this;
	}

	public void done() {
		if (changed) {
			changed = false;
			commit = true;
		}
	}

	public void setAddress(LinphoneAddress address) throws LinphoneCoreException {
		identity = address.asString();
	}

	public void setRoute(String route) throws LinphoneCoreException {
		if (route != null && !route.isEmpty() && LinphoneAddress.parse(route) == null && LinphoneAddress.parse("sip:" + route) == null) {
			throw new LinphoneCoreException("Bad route " + route);
		}
		this.route = route;
	}

	public void setExpires(int expires) {
		if (expires != this.expires) {
			this.expires = expires;
			changed = true;
		}
	}

	public void enablePublish(boolean enable) {
		publish = enable;
	}

	public boolean registerEnabled() {
		return register;
	}

	public boolean isRegistered() {
		return state == LinphoneCore.RegistrationState.RegistrationOk;
	}

	public int getExpires() {
		return expires;
	}

	public Reason getError() {
		return error;
	}
}

/*
 * Empty default handlers for call, registration, network-detection and text events; a subclass
 * overrides only the ones it needs, as CoreService does with onIncomingCall, and every other event
 * is silently ignored.
 */
package se.dalnetro.mymmxtc.base;

public class CoreEventListener {

	public void onKnockKnock() {}
	public void onCallClosed() {}
	public void onIncomingCall(String address) {}
	public void onIncomingCallCancelled() {}
	public void onOutgoingCallDeclined(int status) {}
	public void onOutgoingCallRinging() {}
	public void onOutgoingCallAnswered() {}
	public void onOutgoingCallProceeding() {}
	
	public void onRegistrationSuccess(int status) {}
	public void onRegistrationFailure(int status) {}
	
	public void onNetworkSettingsDetectionSuccess() {}
	public void onNetworkSettingsDetectionFailure(int result) {}
	
	public void onNetworkEstablishedAndRegistered() {}
	
	public void onReInvite(){}
	
	public void onReceivedText(String from) {}
	public void onReceivedSafeText(String from, int result) {}
}

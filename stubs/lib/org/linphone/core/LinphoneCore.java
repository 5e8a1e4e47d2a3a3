// Stands in for the Linphone engine's core (own code, written from the app's calls). It keeps what
// the app sets, its accounts and its calls. Callbacks for the app's own actions fire inside the
// call, as the engine does; deferred work (REGISTER, the registrar's answer, CallReleased) and the
// far side's events, which RemoteEnd queues, are delivered by iterate().
package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.mediastream.Factory;

public class LinphoneCore {

	/**
	 * These five enums have no constants in this stub, unlike the engine's, so no value of them
	 * can exist here.
	 */
	public enum GlobalState {}
	public enum RemoteProvisioningState {}
	public enum AuthMethod {}
	public enum EcCalibratorStatus {}
	public enum LogCollectionUploadState {}

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	/**
	 * Only None and SRTP exist in this stub; the engine also has ZRTP and DTLS.
	 */
	public enum MediaEncryption {
		None, SRTP
	}

	public enum StreamType {
		Audio, Video, Text
	}

	/**
	 * This stub has no tls field, unlike the engine's Transports, which also carries a TLS port.
	 */
	public static class Transports {
		public int udp;
		public int tcp;
	}

	final LinphoneCoreListener listener;
	/** The engine's codec table; the app keeps these objects and hands them back. */
	final PayloadType[] audioCodecs = {
		new PayloadType("opus", 48000, 96, null), new PayloadType("speex", 16000, 97, null),
		new PayloadType("speex", 8000, 98, null), new PayloadType("PCMU", 8000, 0, null),
		new PayloadType("PCMA", 8000, 8, null), new PayloadType("G722", 8000, 9, null),
		new PayloadType("L16", 16000, 99, null) };
	final PayloadType[] videoCodecs = {
		new PayloadType("VP8", 90000, 100, null),
		new PayloadType("H264", 90000, 102, "profile-level-id=42801F;packetization-mode=1") };
	/** Far-side events and deferred work, run by the next iterate(). Guarded by itself. */
	final List<Runnable> inbox = new ArrayList<Runnable>();
	/** The registrar's next answer, set through RemoteEnd: Ok if set with no reason. Guarded by inbox. */
	boolean registrarSet;
	Reason registrarReason;
	String registrarPhrase;

	private final List<LinphoneProxyConfig> proxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final Factory msFactory = new Factory();
	private LinphoneProxyConfig defaultProxy;
	private LinphoneCall current;
	private LinphoneNatPolicy natPolicy = new LinphoneNatPolicy();
	private MediaEncryption encryption = MediaEncryption.None;
	private boolean reachable = true;
	private boolean destroyed;
	boolean videoEnabled = true;
	private boolean autoInitiate;
	private boolean autoAccept;
	private int maxCalls = 5;

	// Settings a real engine applies to its sockets and media; this one has none, so it keeps them.
	private int cpuCount, mtu, videoDevice, rotation, uploadKbps, downloadKbps;
	private int[] videoPorts, audioPorts, textPorts;
	private boolean adaptiveRate, ipv6, rfc2833, dnsSrv, echoCancellation, micMuted, encryptionMandatory;
	private float framerate;
	private String userAgent, staticPicture;
	private Transports transports;
	private Object videoWindow, previewWindow;
	private VideoSize preferredVideoSize;

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	void post(Runnable work) {
		synchronized (inbox) {
			inbox.add(work);
		}
	}

	void callState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		if (!call.isLive() && current == call) {
			current = null;
		}
		listener.callState(this, call, state, message);
	}

	private void registrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		listener.registrationState(this, cfg, state, message);
	}

	/** The call that is not over yet, or null. */
	LinphoneCall liveCall() {
		for (LinphoneCall call : calls) {
			if (call.isLive()) {
				return call;
			}
		}
		return null;
	}

	private int liveCalls() {
		int live = 0;
		for (LinphoneCall call : calls) {
			live += call.isLive() ? 1 : 0;
		}
		return live;
	}

	/** A call from the far side (RemoteEnd.incomingCall); busy when the app has as many as it allows. */
	void incomingCall(LinphoneAddress from, RemoteEnd.Sdp offer) {
		if (liveCalls() >= maxCalls) {
			RemoteEnd.record("486 " + from.asString());
			return;
		}
		LinphoneCall call = new LinphoneCall(this, null, from, createCallParams(null));
		if (offer != null) {
			call.remoteSdp = offer;
		}
		calls.add(call);
		callState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
	}

	private void sendRegister(final LinphoneProxyConfig cfg) {
		final int transaction = ++cfg.transaction;
		RemoteEnd.record("REGISTER " + cfg.identity);
		post(() -> registrarAnswer(cfg, transaction));
	}

	/** The registrar accepts an identity and proxy that are SIP addresses, unless RemoteEnd said otherwise. */
	private void registrarAnswer(LinphoneProxyConfig cfg, int transaction) {
		if (cfg.transaction != transaction || !cfg.register || !proxies.contains(cfg)) {
			return;
		}
		Reason reason;
		String phrase;
		synchronized (inbox) {
			if (registrarSet) {
				reason = registrarReason;
				phrase = registrarPhrase;
				registrarSet = false;
			}
			else {
				boolean ok = LinphoneAddress.parse(cfg.identity) != null && LinphoneAddress.parse(cfg.proxy) != null;
				reason = ok ? null : Reason.BadCredentials;
				phrase = "Bad credentials";
			}
		}
		if (reason == null) {
			registrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
		}
		else {
			listener.displayStatus(this, "Registration on " + cfg.proxy + " failed: " + phrase);
			cfg.error = reason;
			registrationState(cfg, RegistrationState.RegistrationFailed, phrase);
		}
	}

	private void commit(LinphoneProxyConfig cfg) {
		if (cfg.register) {
			registrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
			sendRegister(cfg);
		}
		else if (cfg.state == RegistrationState.RegistrationOk) {
			cfg.transaction++;
			RemoteEnd.record("UNREGISTER " + cfg.identity);
			registrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
		}
		else if (cfg.state == RegistrationState.RegistrationProgress) {
			cfg.transaction++;
			registrationState(cfg, RegistrationState.RegistrationCleared, "Registration cleared");
		}
	}

	public synchronized void iterate() {
		if (destroyed) {
			return;
		}
		List<Runnable> due;
		synchronized (inbox) {
			due = new ArrayList<Runnable>(inbox);
			inbox.clear();
		}
		for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(proxies)) {
			if (reachable && cfg.commit) {
				cfg.commit = false;
				commit(cfg);
			}
		}
		for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
			if (!call.isLive()) {
				calls.remove(call);
				callState(call, LinphoneCall.State.CallReleased, "Call released");
			}
		}
		for (Runnable work : due) {
			work.run();
		}
	}

	/** Unregisters what is registered, then stops: nothing more is delivered. */
	public synchronized void destroy() {
		for (LinphoneProxyConfig cfg : proxies) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				RemoteEnd.record("UNREGISTER " + cfg.identity);
			}
		}
		destroyed = true;
		synchronized (inbox) {
			inbox.clear();
		}
		proxies.clear();
		calls.clear();
		current = null;
		RemoteEnd.detach(this);
	}

	public synchronized void setNetworkReachable(boolean reachable) {
		if (reachable == this.reachable) {
			return;
		}
		this.reachable = reachable;
		for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(proxies)) {
			if (!cfg.register) {
				continue;
			}
			if (reachable) {
				cfg.commit = true;
			}
			else {
				cfg.transaction++;
				if (cfg.state != RegistrationState.RegistrationNone) {
					registrationState(cfg, RegistrationState.RegistrationNone, "Registration impossible (network down)");
				}
			}
		}
	}

	public synchronized LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg == null) {
			throw new LinphoneCoreException("No proxy config");
		}
		if (!proxies.contains(cfg)) {
			proxies.add(cfg);
		}
		if (cfg.register) {
			cfg.commit = true;
		}
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public synchronized void refreshRegisters() {
		if (!reachable) {
			return;
		}
		for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(proxies)) {
			if (cfg.register && cfg.expires > 0
					&& (cfg.state == RegistrationState.RegistrationOk || cfg.state == RegistrationState.RegistrationFailed)) {
				registrationState(cfg, RegistrationState.RegistrationProgress, "Refresh registration");
				sendRegister(cfg);
			}
		}
	}

	/**
	 * The engine completes what the user typed, adding the default proxy's domain to a bare user
	 * name or a dial prefix to a number; this stub passes the string to the factory unchanged,
	 * without reading the default proxy.
	 */
	public synchronized LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		return LinphoneCoreFactory.instance().createLinphoneAddress(url);
	}

	/** A copy of the call's current params, or this side's defaults. */
	public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
		if (call != null) {
			return call.getCurrentParams();
		}
		LinphoneCallParams params = new LinphoneCallParams();
		params.audio = true;
		params.video = videoEnabled && autoInitiate;
		params.encryption = encryption;
		return params;
	}

	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (destroyed) {
			throw new LinphoneCoreException("Core destroyed");
		}
		if (liveCalls() >= maxCalls) {
			throw new LinphoneCoreException("Too many calls");
		}
		LinphoneCall call = new LinphoneCall(this, CallDirection.Outgoing, to, new LinphoneCallParams(params));
		calls.add(call);
		current = call;
		RemoteEnd.record("INVITE " + to.asStringUriOnly() + params.describe());
		callState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		return call;
	}

	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
			return;
		}
		current = call;
		call.local = new LinphoneCallParams(params);
		RemoteEnd.record("ACCEPT" + params.describe());
		// An INVITE without SDP gets its streams from the ACK (RemoteEnd.answer): until then none runs.
		boolean running = call.negotiate();
		callState(call, LinphoneCall.State.Connected, "Connected");
		if (running && call.state == LinphoneCall.State.Connected) {
			callState(call, LinphoneCall.State.StreamsRunning, "Connected (streams running)");
		}
	}

	public synchronized void declineCall(LinphoneCall call, Reason reason) {
		if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
			return;
		}
		call.reason = reason;
		RemoteEnd.record("DECLINE " + reason);
		callState(call, LinphoneCall.State.CallEnd, "Call terminated");
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
			if (!call.isLive()) {
				continue;
			}
			if (call.state == LinphoneCall.State.IncomingReceived) {
				call.reason = Reason.Declined;
				RemoteEnd.record("DECLINE " + Reason.Declined);
			}
			else if (call.state == LinphoneCall.State.OutgoingProgress || call.state == LinphoneCall.State.OutgoingRinging) {
				RemoteEnd.record("CANCEL");
			}
			else {
				RemoteEnd.record("BYE");
			}
			callState(call, LinphoneCall.State.CallEnd, "Call terminated");
		}
	}

	public synchronized LinphoneCall getCurrentCall() {
		return current;
	}

	/** Applies camera and rotation changes to the call; no re-INVITE without params. */
	public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
		return (call != null) ? 0 : -1;
	}

	public synchronized void sendDtmf(char digit) {
		if (current != null) {
			RemoteEnd.record("DTMF " + digit);
		}
	}

	public synchronized LinphoneInfoMessage createInfoMessage() {
		return new LinphoneInfoMessage();
	}

	public synchronized PayloadType[] getAudioCodecs() {
		return audioCodecs;
	}

	public synchronized PayloadType[] getVideoCodecs() {
		return videoCodecs;
	}

	public synchronized void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (!Arrays.asList(audioCodecs).contains(pt) && !Arrays.asList(videoCodecs).contains(pt)) {
			throw new LinphoneCoreException("Not a codec of this core");
		}
		pt.enabled = enable;
	}

	public synchronized boolean isPayloadTypeEnabled(PayloadType pt) {
		return pt.enabled;
	}

	public synchronized int getPayloadTypeNumber(PayloadType pt) {
		return pt.number;
	}

	public synchronized Factory getMSFactory() {
		return msFactory;
	}

	public synchronized LinphoneNatPolicy getNatPolicy() {
		return natPolicy;
	}

	public synchronized LinphoneNatPolicy createNatPolicy() {
		return new LinphoneNatPolicy();
	}

	public synchronized void setNatPolicy(LinphoneNatPolicy policy) {
		natPolicy = policy;
	}

	public synchronized void setStunServer(String server) {
		natPolicy.stunServer = server;
	}

	public synchronized String getStunServer() {
		return natPolicy.stunServer;
	}

	/**
	 * The engine keeps capture and display as two separate settings. This stub folds them into one
	 * flag: it is true when either is on. That flag gates video in new call params and in
	 * negotiate().
	 */
	public synchronized void enableVideo(boolean capture, boolean display) {
		videoEnabled = capture || display;
	}

	public synchronized void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
		this.autoInitiate = autoInitiate;
		this.autoAccept = autoAccept;
	}

	public synchronized void setMaxCalls(int max) {
		maxCalls = max;
	}

	public synchronized void setMediaEncryption(MediaEncryption encryption) {
		this.encryption = encryption;
	}

	public synchronized void setMediaEncryptionMandatory(boolean mandatory) {
		encryptionMandatory = mandatory;
	}

	public synchronized void setCpuCount(int count) {
		cpuCount = count;
	}

	public synchronized void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public synchronized void enableAdaptiveRateControl(boolean enable) {
		adaptiveRate = enable;
	}

	public synchronized void enableIpv6(boolean enable) {
		ipv6 = enable;
	}

	public synchronized void setUseRfc2833ForDtmfs(boolean enable) {
		rfc2833 = enable;
	}

	public synchronized void setPreferredFramerate(float fps) {
		framerate = fps;
	}

	public synchronized void setPreferredVideoSize(VideoSize size) {
		preferredVideoSize = size;
	}

	public synchronized void enableDnsSrv(boolean enable) {
		dnsSrv = enable;
	}

	public synchronized void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	public synchronized void setStaticPicture(String path) {
		staticPicture = path;
	}

	public synchronized void setVideoPortRange(int min, int max) {
		videoPorts = new int[] { min, max };
	}

	public synchronized void setAudioPortRange(int min, int max) {
		audioPorts = new int[] { min, max };
	}

	public synchronized void setTextPortRange(int min, int max) {
		textPorts = new int[] { min, max };
	}

	public synchronized void setSignalingTransportPorts(Transports transports) {
		this.transports = transports;
	}

	public synchronized void setUploadBandwidth(int kbps) {
		uploadKbps = kbps;
	}

	public synchronized void setDownloadBandwidth(int kbps) {
		downloadKbps = kbps;
	}

	public synchronized void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public synchronized void setVideoDevice(int id) {
		videoDevice = id;
	}

	public synchronized void setDeviceRotation(int degrees) {
		rotation = degrees;
	}

	public synchronized void muteMic(boolean muted) {
		micMuted = muted;
	}

	public synchronized void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public synchronized void setPreviewWindow(Object window) {
		previewWindow = window;
	}
}

/*
 * Wraps one Linphone core for a client that places and answers SIP calls with video, audio and
 * real-time text. The constructor creates and tunes the core, public setters adjust codecs, NAT,
 * bandwidth and credentials, and register, call and answer drive the signalling. Core events
 * arrive through the anonymous listener, which records call and text state in fields and reports
 * it to Core.getInstance() as SIP-style status codes. The call field and the text flags are shared
 * by the listener and the public methods and are reset in callEnded. iterateCore must be called
 * repeatedly so the core processes events, and setSipCredentials must come before register.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.AuthMethod;
import org.linphone.core.LinphoneCore.GlobalState;
import org.linphone.core.LinphoneCore.MediaEncryption;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCore.RemoteProvisioningState;
import org.linphone.core.LinphoneCore.Transports;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.AndroidCamera;

import se.dalnetro.mymmxtc.R;

/**
 * Linphone manager
 */
public class LinphoneManager {

	/**
	 * Non-null once init has run; init skips all setup while it is set, and stop clears it
	 * together with mLc.
	 */
	private LinphoneCoreFactory lcFactory = null;
	/**
	 * The core itself; null after stop. Several public methods check it for null, others use it
	 * directly, so those may only run between construction and stop.
	 */
	private LinphoneCore mLc = null;
	/**
	 * Proxy config built by register; null makes the next register build a new one from the stored
	 * credentials, and setSipCredentials and stopSipRegister reset it to null.
	 */
	private LinphoneProxyConfig proxyCfg = null;
	/**
	 * The single current call: set by call() or by setCall on an incoming invite, cleared in
	 * callEnded, and tested by isInCall.
	 */
	private LinphoneCall call = null;
	/**
	 * Surfaces handed in by the UI; they reach the core at once only while the call is in
	 * StreamsRunning, and are cleared at call end and on a new incoming invite.
	 */
	private AndroidVideoWindowImpl callVideoSurface = null;
	private SurfaceView callCaptureSurface = null;
	/**
	 * Processor count from init; it selects the H264 receive profile in init and the preferred
	 * video size in setBitrates.
	 */
	private int availableCores = 0;
	/**
	 * Route from setRoute; the empty string means none, and register then falls back to
	 * sipCredentialsRoute.
	 */
	private String configuredRoute = "";
	private String userAgent = "";
	/**
	 * Chooses which of the two bitrates setBitrates applies.
	 */
	private boolean usingWifi = false;
	/**
	 * Audio is offered or accepted only when both this flag and useAudioInCall are true.
	 */
	private boolean useAudio = false;
	/**
	 * Every codec the core reported in init, all disabled there; setVideoCodecs and setAudioCodecs
	 * re-enable entries from these lists by name, and return early when a list is empty.
	 */
	private List<PayloadType> supportedVideoCodecs = new ArrayList<PayloadType>();
	private List<PayloadType> supportedAudioCodecs = new ArrayList<PayloadType>();
	/**
	 * Set by setTextCodecs when T140 is listed; it turns on real-time text in outgoing offers and,
	 * together with remote support, sets callUsing4103.
	 */
	private boolean textCodec4013Enabled = false;
	/**
	 * Set when "safetext" is listed; it adds the SafeText headers to outgoing invites and allows
	 * callUsingSafeText to become true.
	 */
	private boolean textCodecSafeTextEnabled = false;
	/**
	 * Per-call text modes decided in callState from the remote headers and SDP; answer,
	 * callHasText and sendText read them.
	 */
	private boolean callUsingSafeText = false;
	private boolean callUsing4103 = false;
	/**
	 * Both default to true; when false the matching codec setter returns without touching codec
	 * states, and call and answer disable that media.
	 */
	private boolean useAudioInCall = true;
	private boolean useVideoInCall = true;

	/**
	 * Camera id last set through setCameraDevice; callEnded puts it back to 1 and applies that to
	 * the core.
	 */
	private int currentVideoDevice = 1;
	/**
	 * Copies of the STUN settings, stored even when no core exists.
	 */
	private String stunServer = null;
	private boolean useStun = false;
	private boolean logout = false;
	/**
	 * SIP-style result of the last registration: 200 ok, 100 in progress, 404 not found or bad
	 * credentials, -1 for every other outcome.
	 */
	private int lastSipRegistretionCode = 0;
	/**
	 * State from the previous callState event; the Error branch uses it to tell a timeout after
	 * ringing from other timeouts.
	 */
	private LinphoneCall.State previousCallState = null;
	/**
	 * 0 means unencrypted, 1 mandatory SRTP, any other value SRTP preferred; read by
	 * applyEncryptionPolicy.
	 */
	private int mediaEncryptionPolicy = 0;
	/**
	 * Set by isComposingReceived so that the next messageReceived event is dropped, which then
	 * clears it.
	 */
	private boolean receivedIsComposingReceived = false;
	private Context context;

	/* Sip credentials */
	private String sipCredentialsDomain;
	/**
	 * Stored by setSipCredentials and read by register only when it builds a new proxy config.
	 */
	private String sipCredentialsRoute;
	private String sipCredentialsSipAddress;

	/** Number of enabled codecs */
	private int enabledAudioCodecs = 0;
	/**
	 * Counts from the last codec setter run; both zero together with T140 off identify a
	 * SafeText-only call when the state reaches Connected.
	 */
	private int enabledVideoCodecs = 0;

	/**
	 * New SIP Instance
	 */
	public LinphoneManager(Context context, String userAgent) {
		// Must be set before init, which reads the files directory from it.
		this.context = context;
		this.userAgent = userAgent;
		init(userAgent);
	}

	/**
	 * Initializes Linphone
	 */
	private void init(String userAgent) {
		// A LinphoneCoreException anywhere in setup is only logged, so mLc can stay null or be
		// only partly configured.
		try {
			if (lcFactory == null) {
				String basePath = context.getFilesDir().getAbsolutePath();
				Log.d("myMMXtc", "--- basePath="+basePath);
				try {
					// Only the file name is passed, so the packaged config is copied as
					// ".linphonerc"; a copy failure is logged and the core is still created from
					// whatever file is present.
					LinphoneUtils.copyFromPackage(context, R.raw.linphonerc, new File(basePath + "/.linphonerc").getName());
					Log.d("myMMXtc", "--- linphonerc copied");
				}
				catch (IOException e) {
					Log.d("myMMXtc", "--- Caught exception copy linphonerc", e);
				}

				lcFactory = LinphoneCoreFactory.instance();
				lcFactory.setDebugMode(true, "myMMXtc");
				// The core reads .linphonerc as user config and .linphonerc_factory as factory
				// config, both in the files directory; coreListener is a field initialiser, so it
				// already exists when the constructor calls init.
				mLc = lcFactory.createLinphoneCore(coreListener,
						basePath + "/.linphonerc",
						basePath + "/.linphonerc_factory", null, context);

				configH264HardwareAcell();

				// Set number of cores
				availableCores = Runtime.getRuntime().availableProcessors();
				Log.w("myMMXtc", "MediaStreamer : " + availableCores + " cores detected and configured");
				// Lets the media streamer use all detected processors.
				mLc.setCpuCount(availableCores);

				// The core starts reachable; setUseStun and setNetworkReachable toggle this later.
				mLc.setNetworkReachable(true);
				// Enables video capture and display, auto-initiates and auto-accepts video, and
				// limits the core to a single call at a time.
				mLc.enableVideo(true, true);
				mLc.setVideoPolicy(true, true);
				mLc.setMaxCalls(1);
				// An MTU of 1300 keeps RTP packets below common path limits, and adaptive rate
				// control lets the core lower the bitrate under loss.
				mLc.setMtu(1300);
				mLc.enableAdaptiveRateControl(true);
				mLc.enableIpv6(false);
				// DTMF goes out as RFC 2833 RTP events rather than in-band audio or SIP INFO.
				mLc.setUseRfc2833ForDtmfs(true);
				mLc.setPreferredFramerate(30);
				mLc.enableDnsSrv(true);
				// The user agent string is sent with an empty version part.
				mLc.setUserAgent(userAgent, "");
				Log.d("myMMXtc", "--- AcousticEchoCanceler.isAvailable()="+AcousticEchoCanceler.isAvailable());

				final List<PayloadType> videoCodecs = new ArrayList<PayloadType>();
				final List<PayloadType> audioCodecs = new ArrayList<PayloadType>();
				Log.d("myMMXtc", "--- Supported video codecs:");
				// Every codec is recorded and then disabled, so only those later named in
				// setVideoCodecs or setAudioCodecs end up enabled.
				for (PayloadType pt : mLc.getVideoCodecs()) {
					videoCodecs.add(pt);
					Log.d("myMMXtc", "--- Disable codec "+pt.getMime());
					mLc.enablePayloadType(pt, false);
				}
				Log.d("myMMXtc", "--- Supported audio codecs:");
				for (PayloadType pt : mLc.getAudioCodecs()) {
					audioCodecs.add(pt);
					Log.d("myMMXtc", "--- Disable codec "+pt.getMime());
					mLc.enablePayloadType(pt, false);
				}

				// The lists are copied into the fields that the codec setters iterate.
				supportedVideoCodecs.addAll(videoCodecs);
				supportedAudioCodecs.addAll(audioCodecs);

				Log.i("myMMXtc", "Device info: \n manufacturer " + Build.MANUFACTURER + " \n model " + Build.MODEL + " \n version " + Build.VERSION.SDK_INT + " \n versionRelease " + Build.VERSION.RELEASE);

				// Lower the H264 profile level if availableCores <= 4
				if (availableCores <= 4) {
					for (PayloadType pt : supportedVideoCodecs) {
						Log.d("myMMXtc", "Checking codec "+pt.getMime()+" with recvFmtp "+pt.getRecvFmtp()+", enabled="+mLc.isPayloadTypeEnabled(pt));
						if (pt.getMime().equals("H264") && pt.getRecvFmtp().contains("42801F")) {
							if (pt.getRecvFmtp().contains("packetization-mode=1")) {
								pt.setRecvFmtp("profile-level-id=428015;packetization-mode=1");
							}
							else {
								pt.setRecvFmtp("profile-level-id=428015;packetization-mode=0");
							}
							Log.d("myMMXtc", "Changed recvFmtp for payload "+pt.getMime()+" to "+pt.getRecvFmtp()+" due to availableCores="+availableCores);
						}
					}
				}

				// Needs mLc, so it must come after core creation.
				setFrontCameraAsDefault();
			}
		} catch (LinphoneCoreException e) {
			Log.e("myMMXtc", "Caught LinphoneCoreException", e);
		}
	}

		/**
		 * Sets which H264 filters the media streamer factory may use: the MediaCodec decoder and
		 * encoder are disabled and the OpenH264 ones enabled.
		 */
		public void configH264HardwareAcell()
		{
			int version = Build.VERSION.SDK_INT;
			if( version >= Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				Log.i("myMMXtc", " Openh264 disabled, using MediaCodec instead");
				mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Dec", false);
				mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Enc", false);
				mLc.getMSFactory().enableFilterFromName("MSOpenH264Dec", true);
				mLc.getMSFactory().enableFilterFromName("MSOpenH264Enc", true);
			}
			else
			{
				Log.i("myMMXtc", " Openh264 enabled");
				mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Dec", false);
				mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Enc", false);
				mLc.getMSFactory().enableFilterFromName("MSOpenH264Dec", true);
				mLc.getMSFactory().enableFilterFromName("MSOpenH264Enc", true);

			}
		}

	/**
	 * Iterates the Core. Should be called often (for ex by a timer)
	 */
	public void iterateCore() {
		// Does nothing after stop, so a timer that outlives the core is harmless.
		if (mLc != null) {
			mLc.iterate();
		}
	}

	/**
	 * Picks the first front-facing camera and hands its id to the core; with no front camera, or
	 * no cameras at all, id 0 is used.
	 */
	private void setFrontCameraAsDefault() {
		AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
		int id = 0;
		for (AndroidCamera androidCamera : cameras) {
			if (androidCamera.frontFacing) {
				id = androidCamera.id;
				break;
			}
		}
		mLc.setVideoDevice(id);
	}

	/**
	 * Disables registration on the core's default proxy config inside an edit/done pair, which is
	 * how the core applies the change, and drops proxyCfg so the next register builds a fresh
	 * config.
	 */
	public void stopSipRegister() {
		if (mLc != null) {
			LinphoneProxyConfig proxyCfg = mLc.getDefaultProxyConfig();
			if (proxyCfg != null) {
				proxyCfg.edit();
				proxyCfg.enableRegister(false);
				proxyCfg.done();
			}
			this.proxyCfg = null;
		}
	}

	/**
	 * Stops linphone
	 */
	public void stop() {
		hangup();
		Core.getInstance().close();

		stopSipRegister();

		if (mLc != null) {
			mLc.destroy();
			mLc = null;
			lcFactory = null;
		}
	}

	/**
	 * Runs after each successful registration through the listener, pulling the media port range
	 * and the audio flag from the stored Settings.
	 */
	private void configureFromSettings() {
		Settings settings = Core.getInstance().getSettings();

		setMediaPortRange(settings.getMediaPortIntervalMin(), settings.getMediaPortIntervalMax());
		setUseAudio(settings.isUseAudio());
	}

	/**
	 * Setups the sip credentials
	 */
	public void setSipCredentials(String domain, String route, String sipAddress) {
		// Only a new, different address with an existing config disables registration and drops
		// the config so register rebuilds it; with the same address the old config stays, so a
		// changed domain alone is not applied. sipAddress must be non-null whenever a config and a
		// stored address exist.
		if (proxyCfg != null && sipCredentialsSipAddress != null && !sipAddress.equals(sipCredentialsSipAddress)) {
			// Sip user has been changed, got to unregister current user
			Log.d("myMMXtc", "Updating sip credentials");
			proxyCfg.edit();
			proxyCfg.enableRegister(false);
			proxyCfg.done();
			proxyCfg = null;
		}
		this.sipCredentialsDomain = domain;
		this.sipCredentialsRoute = route;
		this.sipCredentialsSipAddress = sipAddress;
	}

	/**
	 * Sets the usingWifi parameter
	 */
	public void setUsingWifi(boolean usingWifi) {
		this.usingWifi = usingWifi;
	}

	/**
	 * Sets stun server
	 */
	public void setStunServer(String server) {
		// The server is stored even without a core; with one, it is passed on at once and read
		// back for the log.
		Log.d("myMMXtc", "setStunServer "+server);
		stunServer = server;
		if (mLc != null) {
			mLc.setStunServer(server);
			Log.d("myMMXtc", "getStunServer="+mLc.getStunServer());
		}
	}

	/**
	 * Returns the core's current policy, or a new one when none is set; changes reach the core
	 * only after it is passed back to setNatPolicy on the core.
	 */
	private LinphoneNatPolicy getNatPolicy() {
		LinphoneNatPolicy nat = mLc.getNatPolicy();
		if (nat == null) {
			nat = mLc.createNatPolicy();
		}
		return nat;
	}

	/**
	 * Sets use stun
	 */
	public void setUseStun(boolean enabled) {
		Log.d("myMMXtc", "setUseStun "+enabled);
		useStun = enabled;
		if (mLc != null) {
			LinphoneNatPolicy nat = getNatPolicy();
			nat.enableStun(enabled);
			nat.enableIce(false);
			mLc.setNatPolicy(nat);
			// Cycling reachability off and on makes the core restart its network handling with the
			// new policy.
			mLc.setNetworkReachable(false);
			mLc.setNetworkReachable(true);
		}
	}

	public void setStaticPicture(final String filename) {
		if (mLc != null) {
			mLc.setStaticPicture(filename);
		}
	}

	public void setEncryptionPolicy(final int policy) {
		mediaEncryptionPolicy = policy;
	}

	/**
	 * The core-wide encryption is SRTP in every case; the call parameters and the mandatory flag
	 * carry the policy: 0 offers no encryption and doesn't require it, 1 offers SRTP and requires
	 * it, any other value offers SRTP without requiring it. The same cp object is returned.
	 */
	private LinphoneCallParams applyEncryptionPolicy(LinphoneCallParams cp, LinphoneCallParams remoteParams, boolean incoming) {
		switch (mediaEncryptionPolicy) {
		case 0:
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Unencrypted");
			mLc.setMediaEncryption(MediaEncryption.SRTP);
			cp.setMediaEnctyption(MediaEncryption.None);
			mLc.setMediaEncryptionMandatory(false);
			break;
		case 1:
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Encrypted");
			mLc.setMediaEncryption(MediaEncryption.SRTP);
			cp.setMediaEnctyption(MediaEncryption.SRTP);
			mLc.setMediaEncryptionMandatory(true);
			break;
		default:
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Preferred encryption");
			mLc.setMediaEncryption(MediaEncryption.SRTP);
			cp.setMediaEnctyption(MediaEncryption.SRTP);
			mLc.setMediaEncryptionMandatory(false);
			break;
		}

		return cp;
	}

	/**
	 * Sets min and max port numbers for media
	 */
	public void setMediaPortRange(int min, int max) {
		Log.d("myMMXtc", "setMediaPortRange minPort="+min + " maxPort=" +max);
		mLc.setVideoPortRange(8000, 8099);
		mLc.setAudioPortRange(8100, 8199);
		mLc.setTextPortRange(8200, 8299);
	}
	/**
	 * Sets properties used for route
	 */
	public void setRoute(String route) {
		try {
			// A null or empty route clears both the stored value and the default config's route;
			// register applies its own route choice again on every call.
			if (route != null && !route.isEmpty()) {
				configuredRoute = route;
				if (mLc != null) {
					if (mLc.getDefaultProxyConfig() != null) {
						mLc.getDefaultProxyConfig().setRoute(route);
					}
				}
			}
			else {
				configuredRoute = "";
				if (mLc != null) {
					if (mLc.getDefaultProxyConfig() != null) {
						mLc.getDefaultProxyConfig().setRoute("");
					}
				}
			}
		} catch (LinphoneCoreException e) {
			Log.w("myMMXtc", "Caught exception setting route to "+route+" failed:", e);
		}
	}

	/**
	 * Sets preferred protocol
	 */
	public void setProtocol(Core.NetworkProtocol protocol) {
		// The chosen transport gets a random local port from 1024 to 65534 and the other gets 0,
		// which disables it; Math.random 0.5 gives 32255 + 1024 = 33279. Any protocol other than
		// Udp selects TCP.
		Transports t = new Transports();
		switch (protocol) {
		case Udp:
			t.udp = (int)(Math.random() * (65535.0 - 1024.0)) + 1024;
			t.tcp = 0;
			break;
		default:
			t.udp = 0;
			t.tcp = (int)(Math.random() * (65535.0 - 1024.0)) + 1024;
		}
		mLc.setSignalingTransportPorts(t);
	}

	/**
	 * Sets max bitrates for use on wifi and mobile networks
	 */
	public void setBitrates(int bitrateWIFI, int bitrateMOBILE) {
		// 320x240 is kept when none of the size rules below apply.
		VideoSize videoSize = new VideoSize(320, 240);

		// A bitrate of zero or below becomes 2000 in both directions. A size of 1280x720 needs
		// more than 1500 and more than four cores, 640x480 needs at least four cores: Wi-Fi with 0
		// on eight cores gives 2000 and 720p, 2000 on exactly four cores gives 640x480, and two
		// cores always stay at 320x240.
		if (usingWifi) {
			if (bitrateWIFI > 0) {
				mLc.setUploadBandwidth(bitrateWIFI);
				mLc.setDownloadBandwidth(bitrateWIFI);
			}
			else {
				mLc.setUploadBandwidth(2000);
				mLc.setDownloadBandwidth(2000);
				bitrateWIFI = 2000;
			}
			if (bitrateWIFI > 1500 && availableCores > 4) {
				videoSize.width = 1280;
				videoSize.height = 720;
			}
			else if (availableCores >= 4) {
				videoSize.width = 640;
				videoSize.height = 480;
			}
		}
		else {
			if (bitrateMOBILE > 0) {
				mLc.setUploadBandwidth(bitrateMOBILE);
				mLc.setDownloadBandwidth(bitrateMOBILE);
			}
			else {
				mLc.setUploadBandwidth(2000);
				mLc.setDownloadBandwidth(2000);
				bitrateMOBILE = 2000;
			}
			if (bitrateMOBILE > 1500 && availableCores > 4) {
				videoSize.width = 1280;
				videoSize.height = 720;
			}
			else if (availableCores >= 4) {
				videoSize.width = 640;
				videoSize.height = 480;
			}
		}

		mLc.setPreferredVideoSize(videoSize);
		Log.d("myMMXtc", "############### setPreferredVideoSize="+videoSize+", usingWifi="+usingWifi+", bitrate="+(!usingWifi?bitrateMOBILE:bitrateWIFI));
	}

	/**
	 * Sets useAudio
	 */
	public void setUseAudio(boolean useAudio) {
		this.useAudio = useAudio;
	}

	/**
	 * Sets supported video codecs
	 */
	public void setVideoCodecs(List<String> codecNames) {
		// Returning early keeps the codec states and enabledVideoCodecs from the previous run;
		// codecNames must not be null.
		if (!useVideoInCall || supportedVideoCodecs.size() == 0) {
			return;
		}
		List<PayloadType> enabled = new ArrayList<PayloadType>();
		Log.d("myMMXtc", "setVideoCodecs size="+codecNames.size());
		int enabledCount = 0;
		for (PayloadType pt : supportedVideoCodecs) {
			if (pt == null) {
				continue;
			}
			Log.d("myMMXtc", pt.getMime()+"@"+mLc.getPayloadTypeNumber(pt));
			boolean enable = false;

			Iterator<String> codecIterator = codecNames.iterator();
			while (codecIterator.hasNext()) {
				String name = codecIterator.next();
				// A codec is enabled when any name starts with its MIME type, ignoring case:
				// "h264/90000" enables H264 and "vp8" enables VP8, while "h26" matches nothing.
				if (name.toLowerCase().startsWith(pt.getMime().toLowerCase())) {
					enable = true;
					break;
				}
			}
			try {
				Log.d("myMMXtc", "enablePayloadType "+pt.getMime()+"@"+mLc.getPayloadTypeNumber(pt)+" "+enable);
				if (enable) {
					enabledCount++;
				}
				// Every listed codec is explicitly set to enabled or disabled, so earlier choices
				// are fully replaced.
				mLc.enablePayloadType(pt, enable);
				enabled.add(pt);
			} catch (LinphoneCoreException e) {
				Log.w("myMMXtc", "setVideoCodecs: Caught exception setting payload enabled state", e);
			}
		}
		PayloadType[] enabledPayloadTypes = new PayloadType[enabled.size()];
		int i = 0;
		Iterator<PayloadType> ptIterator = enabled.iterator();
		while (ptIterator.hasNext()) {
			enabledPayloadTypes[i] = ptIterator.next();
			i++;
		}
		// Read in callState when the state reaches Connected, to detect a SafeText-only call.
		enabledVideoCodecs = enabledCount;
	}

	/**
	 * Sets supported audio codecs
	 */
	public void setAudioCodecs(List<String> codecNames) {
		// Same early return as setVideoCodecs; enabledAudioCodecs keeps its previous value.
		if (!useAudioInCall || supportedAudioCodecs.size() == 0) {
			return;
		}
		List<PayloadType> enabled = new ArrayList<PayloadType>();
		Log.d("myMMXtc", "setAudioCodecs size="+codecNames.size());
		int enabledCount = 0;
		for (PayloadType pt : supportedAudioCodecs) {
			if (pt == null) {
				continue;
			}
			Log.d("myMMXtc", pt.getMime()+"@"+mLc.getPayloadTypeNumber(pt));
			boolean enable = false;

			Iterator<String> codecIterator = codecNames.iterator();
			while (codecIterator.hasNext()) {
				String name = codecIterator.next();
				Log.d("myMMXtc", "Comparing "+name+" with "+pt.getMime().toLowerCase());
				// A name starting with g7221 enables an L16 entry only when the part after "/"
				// equals its clock rate, so "g7221/16000" enables L16 at 16000 and "g7221" alone
				// enables no L16 entry.
				if (name.startsWith("g7221") && "L16".toLowerCase().equals(pt.getMime().toLowerCase())) {
					if (name.contains("/") && name.split("/")[1].equals(""+pt.getRate())) {
						enable = true;
						break;
					}
				}
				else if (name.startsWith(pt.getMime().toLowerCase())) {
						enable = true;
						break;
				}
			}
			try {
				Log.d("myMMXtc", "enablePayloadType "+pt.getMime()+"@"+mLc.getPayloadTypeNumber(pt)+" "+enable);
				if (enable) {
					enabledCount++;
				}
				mLc.enablePayloadType(pt, enable);
				enabled.add(pt);
			} catch (LinphoneCoreException e) {
				Log.w("myMMXtc", "setAudioCodecs: Caught exception setting payload enabled ", e);
			}
			// Rewritten after each codec, so after the loop it holds the total enabled.
			enabledAudioCodecs = enabledCount;
		}
		PayloadType[] enabledPayloadTypes = new PayloadType[enabled.size()];
		int i = 0;
		Iterator<PayloadType> ptIterator = enabled.iterator();
		while (ptIterator.hasNext()) {
			enabledPayloadTypes[i] = ptIterator.next();
			i++;
		}
	}

	/**
	 * Sets supported text codecs, supports safetext and 4103
	 */
	public void setTextCodecs(List<String> codecNames) {
		Log.d("myMMXtc", "--- setTextCodecs");
		// Matching is exact, not by prefix: "T140" or "t140" turns real-time text on, and SafeText
		// needs exactly "safetext".
		if (codecNames.contains("T140") || codecNames.contains("t140")) {
			Log.d("myMMXtc", "--- enable T140");
			textCodec4013Enabled = true;
		}
		else {
			Log.d("myMMXtc", "--- disable T140");
			textCodec4013Enabled = false;
		}
		if (codecNames.contains("safetext")) {
			Log.d("myMMXtc", "--- enable SafeText");
			// SafeText is registered with Core when listed and removed otherwise, so Core's codec
			// list follows this call.
			Core.getInstance().addCodec("SafeText", 2);
			textCodecSafeTextEnabled = true;
		}
		else {
			Log.d("myMMXtc", "--- disable SafeText");
			Core.getInstance().removeCodec("SafeText");
			textCodecSafeTextEnabled = false;
		}
	}

	/**
	 * Returns true if 4103 is enabled
	 */
	public boolean isTextCodec4013Enabled() {
		return textCodec4013Enabled;
	}

	/**
	 * Returns true if SafeText is enabled
	 */
	public boolean isTextCodecSafeTextEnabled() {
		return textCodecSafeTextEnabled;
	}

	/**
	 * Sets useVideoInCall
	 */
	public void setUseVideoInCall(boolean enabled) {
		Log.d("myMMXtc", "setUseVideoInCalll "+enabled);
		useVideoInCall = enabled;
	}


	/**
	 * Sets useAudioInCall
	 */
	public void setUseAudioInCall(boolean enabled) {
		Log.d("myMMXtc", "setUseAudioInCall "+enabled);
		useAudioInCall = enabled;
	}

	/**
	 * Sets nat policy
	 */
	public void setNatPolicy(boolean enableStun) {
		// Applied before each outgoing call and on each incoming invite, so the current STUN
		// setting takes effect per call; ICE is always off and mLc must be non-null.
		LinphoneNatPolicy nat = getNatPolicy();

		nat.enableStun(enableStun);
		nat.enableIce(false);
		mLc.setNatPolicy(nat);
	}

	/**
	 * Sends register, setups proxycfg if needed
	 */
	public void register(int expires) {

		try {
			Log.d("myMMXtc", "About to send register");

			// A config is built once from the stored credentials; its route is configuredRoute
			// when non-empty, otherwise the credentials route.
			if (proxyCfg == null) {
				Log.d("myMMXtc", "Create new proxyConfig sipCredentialsSipAddress="+sipCredentialsSipAddress+", sipCredentialsDomain="+sipCredentialsDomain);
				proxyCfg = mLc.createProxyConfig(sipCredentialsSipAddress, sipCredentialsDomain,
						(!configuredRoute.isEmpty())?configuredRoute:sipCredentialsRoute, true);
				String userDisplayName = Core.getInstance().getDisplayAddress();
				// A display name is set only when it is non-blank and not a literal pair of double
				// quotes.
				if (userDisplayName != null && !userDisplayName.trim().isEmpty() && !userDisplayName.equals("\"\"")) {
					LinphoneAddress sipAddress = lcFactory.createLinphoneAddress(sipCredentialsSipAddress);
					sipAddress.setDisplayName(userDisplayName);
					proxyCfg.setAddress(sipAddress);
				}
				mLc.addProxyConfig(proxyCfg);
				mLc.setDefaultProxyConfig(proxyCfg);
			}
			// Every register call edits the default config, which is proxyCfg once it has been set
			// as default, and the changes apply at done.
			mLc.getDefaultProxyConfig().edit();
			mLc.getDefaultProxyConfig().setExpires(expires);
			// Here configuredRoute must also be longer than eight characters: "sip:a.se" has eight
			// and falls back to the credentials route, while "sip:proxy.se" is used.
			mLc.getDefaultProxyConfig().setRoute(((!configuredRoute.isEmpty()) && configuredRoute.length() > 8)?configuredRoute:sipCredentialsRoute);

			mLc.getDefaultProxyConfig().enablePublish(false);
			// Switching registration off before on makes done send a fresh REGISTER with the new
			// expiry even when registration was already enabled.
			if (mLc.getDefaultProxyConfig().registerEnabled()) {
				mLc.getDefaultProxyConfig().enableRegister(false);
			}
			mLc.getDefaultProxyConfig().enableRegister(true);
			mLc.getDefaultProxyConfig().done();
		}
		catch (Exception e) {
			Log.d("myMMXtc", "Caught exception sending register:", e);
		}
	}

	/**
	 * Send refresh registers and updates
	 */
	public void refreshRegisters() {
		if (mLc != null) {
			Log.d("myMMXtc", "############### refreshRegisters");
			mLc.refreshRegisters();
		}
	}

	private void setCall(LinphoneCall newCall) {
		call = newCall;
	}

	/**
	 * Places a call to specified url
	 */
	public void call(String url) {
		// A mail number of 0 adds no media-mail header.
		call(url, 0);
	}

	/**
	 * Places a call to specified url
	 */
	public void call(String url, int mailNumber) {
		if (mLc != null) {
			try {
				// The NAT policy is refreshed from settings before each invite.
				setNatPolicy(Core.getInstance().getSettings().getUseStun());

				LinphoneAddress lAddress;
				// interpretUrl accepts a full SIP URI or a shorter form that the core completes.
				lAddress = mLc.interpretUrl(url);

				// Passing null gives default parameters for a new outgoing call.
				LinphoneCallParams params = mLc.createCallParams(null);

				// SafeText is offered through two headers; the callee's callState accepts either
				// one set to "1".
				if (isTextCodecSafeTextEnabled()) {
					params.addCustomHeader("P-MMX-Text-Offer", "1");
					params.addCustomHeader("P-Safe-Text", "1");
				}
				Log.d("myMMXtc", "############# 4103 enabled "+textCodec4013Enabled);
				// Real-time text follows textCodec4013Enabled, which setTextCodecs sets.
				params.enableRealTimeText(textCodec4013Enabled); // Enables 4103 text codec
				
				if (useVideoInCall) {
					params.setVideoEnabled(true);
				}
				else {
					params.setVideoEnabled(false);
				}
				if (useAudio && useAudioInCall) {
					params.setAudioEnabled(true);
				}
				else {
					params.setAudioEnabled(false);
				}
				// Encryption is applied last, after the media choices.
				params = applyEncryptionPolicy(params, null, false);
				
				if (Core.getInstance().getExternalIP() != null) {
					params.addCustomHeader("Call-Info", "<sip:"+ Core.getInstance().getExternalIP() +">;purpose=trs-user-ip");
				}

				if (mailNumber > 0) {
					params.addCustomHeader("Call-Info", "<sip:0.0.0.0>;mn="+mailNumber+";purpose=mmx_media_mail");
				}

				// The call field is overwritten even when the invite fails, leaving it null.
				call = mLc.inviteAddressWithParams(lAddress, params);

				if (call == null) {
					Log.d("myMMXtc", "Could not place call to: " + url);
					return;
				}

			} catch (LinphoneCoreException e) {
				Log.e("myMMXtc", "Caught LinphoneCoreException during invite", e);
			}
		}
	}

	/**
	 * Answers an incoming call
	 */
	public void answer() {
		// Needs the call stored at IncomingReceived; the text modes were also decided there.
		if (call != null) {
			try {
				// The answer starts from the call's current parameters and adds the SafeText
				// headers only when the caller offered SafeText.
				LinphoneCallParams params = call.getCurrentParams();
				LinphoneCallParams remoteParams = call.getRemoteParams();

				if (callUsingSafeText) {
					params.addCustomHeader("P-MMX-Text-Offer", "1");
					params.addCustomHeader("P-Safe-Text", "1");
				}
				params.setVideoEnabled(useVideoInCall);
				params.setAudioEnabled(useAudio && useAudioInCall);
				Log.d("myMMXtc", "---- Answer: callUsing4103="+callUsing4103);
				params.enableRealTimeText(callUsing4103);
				if (Core.getInstance().getExternalIP() != null) {
					params.addCustomHeader("Call-Info", "<sip:"+ Core.getInstance().getExternalIP() +">;purpose=trs-user-ip");
				}
				// Encryption is applied after the media choices, as in the outgoing path.
				params = applyEncryptionPolicy(params, remoteParams, true);

				mLc.acceptCallWithParams(call, params);

			} catch (LinphoneCoreException e) {
				Log.e("myMMXtc", "LinphoneCoreException answering call", e);
			}
		}
	}

	/**
	 * Declines an incoming call
	 */
	public void decline() {
		if (call != null) {
			// Call state is cleared later, when the core reports CallReleased.
			mLc.declineCall(call, Reason.Declined);
		}
	}

	/**
	 * Returns true if call has video
	 */
	public boolean callHasVideo() {
		// Uses the core's current call rather than the call field.
		boolean hasVideo = false;
		if (mLc != null) {
			if (mLc.getCurrentCall() != null) {
				// With no negotiated video codec, the remote offer's codec is used as a fallback,
				// and only when local video is allowed; with useVideoInCall false and nothing
				// negotiated the result is false.
				PayloadType pt = mLc.getCurrentCall().getCurrentParams().getUsedVideoCodec();
				if (pt == null) {
					if (useVideoInCall) {
						pt = mLc.getCurrentCall().getRemoteParams().getUsedVideoCodec();
					}
				}
				Log.d("myMMXtc", "########### Call using video codec " + ((pt==null)?"none":pt.getMime()));
				hasVideo = (pt != null);
			}
		}
		return hasVideo;
	}

	/**
	 * Returns true if call has audio
	 */
	public boolean callHasAudio() {
		boolean hasAudio = false;
		// Works on the call field, with the same fallback rule as callHasVideo using
		// useAudioInCall.
		if (call != null) {
			PayloadType pt = call.getCurrentParams().getUsedAudioCodec();
			if (pt == null) {
				if (useAudioInCall) {
					pt = call.getRemoteParams().getUsedAudioCodec();
				}
			}
			Log.d("myMMXtc", "########### Call using audio codec " + ((pt==null)?"none":pt.getMime()));
			hasAudio = (pt != null);
		}
		return hasAudio;
	}


	/**
	 * Returns true if call has text
	 */
	public boolean callHasText() {
		// True when either text mode was negotiated and a call is present.
		return (call != null && (callUsingSafeText || callUsing4103));
	}

	/**
	 * Set video window
	 */
	public void setVideoWindow(AndroidVideoWindowImpl androidVideoWindow) {
		// In any state other than StreamsRunning the surface is only stored.
		callVideoSurface = androidVideoWindow;
		if (call != null) {
			if (call.getState().equals(LinphoneCall.State.StreamsRunning)) {
				mLc.setVideoWindow(callVideoSurface);
			}
		}
	}

	/**
	 * Set capture window
	 */
	public void setVideoPreviewWindow(SurfaceView surface) {
		callCaptureSurface = surface;
		if (call != null) {
			if (call.getState().equals(LinphoneCall.State.StreamsRunning)) {
				mLc.setPreviewWindow(callCaptureSurface);
			}
		}
	}

	/**
	 * Set device rotation and update
	 */
	public void setDeviceRotation(int rotation) {
		// mLc must be non-null; updateCall with null parameters renegotiates with the current ones
		// so the new orientation is used.
		mLc.setDeviceRotation(rotation);
		if (call != null) {
			mLc.updateCall(call, null);
		}
	}

	/**
	 * Enable/disable microphone
	 */
	public void muteMic(boolean muted) {
		// Only works during a call.
		if (mLc != null && call != null) {
			mLc.muteMic(muted);
		}
	}

	/**
	 * Enable/disable camera (video only)
	 */
	public void muteCamera(boolean muted) {
		if (call != null) {
			// The camera is turned on when muted is false.
			call.enableCamera(!muted);
		}
	}

	/**
	 * Get current camera device id
	 */
	public int getCameraDeviceId() {
		return currentVideoDevice;
	}

	/**
	 * Set new camera device id (video only)
	 */
	public void setCameraDevice(int cameraId) {
		// The id is stored only when a core exists; during a call, updateCall renegotiates so
		// capture switches to the new camera.
		if (mLc != null) {
			currentVideoDevice = cameraId;
			Log.d("myMMXtc", "############ setCameraDevice "+currentVideoDevice);
			mLc.setVideoDevice(cameraId);
			if (mLc.getCurrentCall() != null) {
				mLc.updateCall(mLc.getCurrentCall(), null);
			}
		}
	}

	/**
	 * Send DTMF tone
	 */
	public void sendDtmf(char code) {
		if (mLc != null) {
			mLc.sendDtmf(code);
		}
	}

	/**
	 * Enable/disable echo cancellation
	 */
	public void setEchoCancellation(boolean enable) {
		Log.d("myMMXtc", "################# setEchoCancellation("+enable+")");
		mLc.enableEchoCancellation(enable);
	}

	/**
	 * Control if 4103 is being used
	 */
	public boolean isCallUsing4103() {
		return callUsing4103;
	}

	/**
	 * Send Content-type info with body
	 */
	public void sendInfoMessage(String content) {
		// Nothing is sent without a current call or without a core.
		if (mLc != null && mLc.getCurrentCall() == null) {
			Log.d("myMMXtc", "sendInfoMessage: no active call");
			return;
		}

		if (mLc != null) {
			Log.d("myMMXtc", "##### sendInfoMessage contentBody="+content);
			LinphoneInfoMessage infoMessage = mLc.createInfoMessage();
			// The body goes out with content type application/pidf+xml.
			LinphoneContent infoContent = lcFactory.createLinphoneContent("application", "pidf+xml", content);
			infoMessage.setContent(infoContent);

			mLc.getCurrentCall().sendInfoMessage(infoMessage);
		}
	}

	/**
	 * Send text over current call, as 4103 if in use, otherwise as SafeText
	 */
	public void sendText(String text) {
		// With 4103 negotiated each char of the string goes out on its own through send4103;
		// otherwise the whole string is sent as one SafeText message with sequence number -1.
		if (isCallUsing4103()) {

			for (int i = 0; i < text.length(); i++) {

				String thisLetter = ""+text.charAt(i);
				String toSend = "";
				try {
					byte[] bytes = thisLetter.getBytes("UTF-32BE");
					int charLen = bytes.length;

					for (int j = 0; j < charLen; ++j) {
						String hexByte = Integer.toHexString(bytes[j] & 0xFF);
						if (hexByte.length() == 1) {
							toSend += "0";
						}
						toSend += hexByte;
					}

					send4103(text.charAt(i));
				} catch (UnsupportedEncodingException e) {

				}

			}
		}
		else {
			sendSafeText(text, -1);
		}
	}

	/**
	 * Send text over current call as SafeText
	 */
	private void sendSafeText(String text, int textNr) {
		// Nothing is sent without a current call; the text goes as one chat message in the current
		// call's chat room.
		if (mLc.getCurrentCall() == null) {
			Log.d("myMMXtc", "sendSafeText: no active call");
			return;
		}

		LinphoneChatMessage lcMsg = mLc.getCurrentCall().getChatRoom().createLinphoneChatMessage(text);
		mLc.getCurrentCall().getChatRoom().sendChatMessage(lcMsg);

	}

	/**
	 * Send character using 4103
	 */
	private void send4103(char character) {
		if (mLc.getCurrentCall() == null) {
			Log.d("myMMXtc", "send4103: no active call");
			return;
		}
		Log.d("myMMXtc", "send4103: character="+character);
		// The message is created empty and putChar pushes a single character into the call's
		// real-time text stream; a failure is only logged.
		LinphoneChatMessage lcMsg = mLc.getCurrentCall().getChatRoom().createLinphoneChatMessage("");
		try {
			lcMsg.putChar(character);
		} catch (LinphoneCoreException e) {
			Log.d("myMMXtc", "Caught exception sending 4103 text:", e);
		}
	}

	/**
	 * Get media stats, streamType 0 is video and 1 is audio
	 */
	public InCallStats getCallStats(int streamType) {
		// An empty InCallStats comes back when Core is missing, when Core reports it can call, or
		// when the stored call isn't streaming.
		final InCallStats stats = new InCallStats();

		if (Core.getInstance() == null || Core.getInstance().canCall()) {
			Log.w("myMMXtc", "getCallStats: No call active");
			return stats;
		}

		if (call == null ||
				call.getCurrentParams() == null ||
				call.getState() == null ||
				!call.getState().equals(LinphoneCall.State.StreamsRunning)) {
			Log.w("myMMXtc", "getCallStats: No call active");
			return stats;
		}

		LinphoneCallStats s = null;
		// Stream type 0 reads video and 1 reads audio; any other value leaves s null and returns
		// the empty stats.
		switch (streamType) {
		case 0:
		{
			s = call.getVideoStats();
			if (s != null && call.getCurrentParams().getUsedVideoCodec() != null) {
				stats.codec = call.getCurrentParams().getUsedVideoCodec().getMime();
			}
			break;
		}
		case 1:
		{
			s = call.getAudioStats();
			if (s != null && call.getCurrentParams().getUsedAudioCodec() != null) {
				stats.codec = call.getCurrentParams().getUsedAudioCodec().getMime();
			}
			break;
		}
		default:
			break;
		}

		// Bandwidths and loss rate are copied as the core reports them.
		if (s != null) {
			stats.recvKbs = s.getDownloadBandwidth();
			stats.sendKbs = s.getUploadBandwidth();
			stats.packetLossPrc = s.getReceiverLossRate();
		}

		return stats;
	}

	/**
	 * Get current video size
	 */
	VideoSize getCallVideoSize(boolean outgoing) {
		// Returns null without a call; otherwise the sent or received size from the current
		// parameters.
		VideoSize size = null;
		if (call != null) {
			if (outgoing) {
				size = call.getCurrentParams().getSentVideoSize();
			}
			else {
				size = call.getCurrentParams().getReceivedVideoSize();
			}
		}
		return size;
	}

	/**
	 * Get video fps
	 */
	public int getCallFps(boolean outgoing) {
		// Framerates are truncated, so 29.97 becomes 29; 0 without a call.
		int fps = 0;
		if (call != null) {
			if (outgoing) {
				fps = (int)(call.getCurrentParams().getSentFramerate());
			}
			else {
				fps = (int)(call.getCurrentParams().getReceivedFramerate());
			}
		}
		return fps;
	}

	/**
	 * Returns true if call is active
	 */
	public boolean isInCall() {
		// True from placing or receiving an invite until callEnded.
		return call != null;
	}

	/**
	 * Terminates any ongoing call
	 */
	public void hangup() {
		// State is cleared at once instead of waiting for CallReleased, which calls callEnded
		// again when it arrives.
		if (mLc != null) {
			mLc.terminateAllCalls();
			callEnded();
		}
	}

	/* Callback methods */

	private void callEnded() {
		// Resets per-call state, puts the camera back to id 1 in the core and cancels the
		// notification; needs a non-null mLc.
		call = null;
		previousCallState = null;
		callUsingSafeText = false;
		callVideoSurface = null;
		callCaptureSurface = null;
		currentVideoDevice = 1;
		mLc.setVideoDevice(currentVideoDevice);
		receivedIsComposingReceived = false;
		MmxNotificationManager.cancelNotification(myMMXtcApplication.getContext());
	}

	public void setNetworkReachable(boolean connected) {
		if (mLc != null) {
			mLc.setNetworkReachable(connected);
		}
	}

	/**
	 * The core invokes these callbacks from within iterate, so they run on whatever thread calls
	 * iterateCore.
	 */
	private LinphoneCoreListener coreListener = new LinphoneCoreListener() {

		@Override
		public void show(LinphoneCore lc) {
			Log.d("myMMXtc", "############## show");
		}

		@Override
		public void globalState(LinphoneCore lc, final GlobalState state, final String message) {
			Log.d("myMMXtc", "############# globalState="+state+", message="+message);
		}

		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, final RegistrationState cstate, final String smessage) {
			Log.d("myMMXtc", "############# registrationState="+cstate+", message="+smessage);

			// Success stores 200, reports the granted expiry and then applies the stored port and
			// audio settings.
			if (cstate.equals(RegistrationState.RegistrationOk)) {
				setLastSipRegistretionCode(200);
				Core.getInstance().onRegistrationSuccess(cfg.getExpires());
				configureFromSettings();  // Applies the stored settings to the core
			}
			else if (cstate.equals(RegistrationState.RegistrationProgress)) {
				setLastSipRegistretionCode(100);  // None existing code for progress, use 100
			}
			else if (cstate.equals(RegistrationState.RegistrationCleared)) {
				// ignored here
			}
			else if (cstate.equals(RegistrationState.RegistrationNone)) {
				setLastSipRegistretionCode(-1);
			}
			else if (cstate.equals(RegistrationState.RegistrationFailed)) {
				// BadCredentials and NotFound store and report 404; Unauthorized stores -1 and
				// reports 401; IOError stores and reports -1; any other reason stores -1 and
				// reports 401.
				if (cfg.getError().equals(Reason.BadCredentials)) {
					setLastSipRegistretionCode(404);
					Core.getInstance().onRegistrationFailure(404);
				}
				else if (cfg.getError().equals(Reason.NotFound)) {
					setLastSipRegistretionCode(404);
					Core.getInstance().onRegistrationFailure(404);
				}
				else if (cfg.getError().equals(Reason.Unauthorized)) {
					setLastSipRegistretionCode(-1);
					Core.getInstance().onRegistrationFailure(401);
				}
				else if (cfg.getError().equals(Reason.IOError)) {
					setLastSipRegistretionCode(-1);
					Core.getInstance().onRegistrationFailure(-1);
				}
				else {
					setLastSipRegistretionCode(-1);
					Core.getInstance().onRegistrationFailure(401);
				}
			}
			else {
				// Any other state stores and reports -1; RegistrationCleared leaves the stored
				// code unchanged.
				setLastSipRegistretionCode(-1);
				Core.getInstance().onRegistrationFailure(-1);
			}
		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, final LinphoneCall.State cstate, final String message) {
			Log.d("myMMXtc", "############# callState="+cstate+", message="+message);

			if (cstate.equals(State.StreamsRunning)) {
				// SafeText is switched on only when enabled locally and the remote sent either
				// header as "1"; 4103 needs T140 enabled locally and a text rtpmap attribute in
				// the remote SDP.
				if (isTextCodecSafeTextEnabled()) {
					String mmxTextOffer = call.getRemoteParams().getCustomHeader("P-MMX-Text-Offer");
					String p_safe_text = call.getRemoteParams().getCustomHeader("P-Safe-Text");
					if ((mmxTextOffer != null && mmxTextOffer.equals("1")) || (p_safe_text != null && p_safe_text.equals("1"))) {
						callUsingSafeText = true;
					}
				}

				callUsing4103 = textCodec4013Enabled && (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap") != null);

				Log.d("myMMXtc", "############### callUsingSafeText="+callUsingSafeText+", callUsing4103="+callUsing4103+
						", remoteCan4103="+(call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap") != null)+
						", textCodec4013Enabled="+textCodec4013Enabled);

				// This fires on every entry into StreamsRunning, including those that follow a
				// call update.
				Core.getInstance().onOutgoingCallAnswered(0, 0, 0);
			}
			else if (cstate.equals(State.Connected)) {
				// A SafeText-only call is recognised when the remote SDP carries no rtpmap in any
				// stream and, locally, no audio or video codec and no T140 are enabled.
				boolean remoteCanVideo = (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Video, "rtpmap") != null);
				boolean remoteCanAudio = (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Audio, "rtpmap") != null);
				boolean remoteCanText = (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap") != null);
				if (!remoteCanVideo && !remoteCanAudio && !remoteCanText &&
						enabledAudioCodecs == 0 && enabledVideoCodecs == 0 && !textCodec4013Enabled) {
					// Call where only SafeText remained to negotiate, State.Connected is then last state
					Log.d("myMMXtc", "############### SafeText only call, will not receive StreamsRunning state.");
					callUsingSafeText = true;
					Core.getInstance().onOutgoingCallAnsweredSafeTextOnly();
				}
			}
			else if (cstate.equals(State.CallEnd)) {
				// A "Call declined." message maps to 408; otherwise a Declined reason maps to 486,
				// and every other end is reported as a closed call.
				if (message.equalsIgnoreCase("Call declined.")) {
					Core.getInstance().onOutgoingCallDeclined(408);
				}
				else {
					if (call != null && call.getReason() != null && call.getReason().equals(Reason.Declined)) {
						Core.getInstance().onOutgoingCallDeclined(486);
					}
					else {
						Core.getInstance().onCallClosed();
					}
				}
			}
			else if (cstate.equals(State.CallReleased)) {
				// Released is the last state, so per-call state is cleared here.
				callEnded();
			}
			else if (cstate.equals(State.OutgoingProgress)) {
				Core.getInstance().onOutgoingCallProceeding();
			}
			else if (cstate.equals(State.OutgoingRinging)) {
				Core.getInstance().onOutgoingCallRinging();
			}
			else if (cstate.equals(State.CallUpdatedByRemote) || cstate.equals(State.CallUpdating)) {
				// nothing to do
			}
			else if (cstate.equals(State.IncomingReceived)) {
				callVideoSurface = null;
				callCaptureSurface = null;
				Log.d("myMMXtc", "############### Invite video="+call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Video, "rtpmap")+
						", audio="+call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Audio, "rtpmap")+
						", text="+call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap"));
				boolean slowStartInvite = false;
				// With no rtpmap in any of the three streams, the invite is treated as slow start,
				// and 4103 is then assumed whenever T140 is enabled locally.
				if (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Video, "rtpmap") == null &&
						call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Audio, "rtpmap") == null &&
						call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap") == null) {
					// Slow start invite
					Log.d("myMMXtc", "############### SlowStart invite");
					slowStartInvite = true;
				}

				// Stored before Core is told, so answer and decline find the call.
				setCall(call);

				if (isTextCodecSafeTextEnabled()) {
					String mmxTextOffer = call.getRemoteParams().getCustomHeader("P-MMX-Text-Offer");
					String p_safe_text = call.getRemoteParams().getCustomHeader("P-Safe-Text");
					if ((mmxTextOffer != null && mmxTextOffer.equals("1")) || (p_safe_text != null && p_safe_text.equals("1"))) {
						callUsingSafeText = true;
					}
				}

				call.getRemoteParams().realTimeTextEnabled();
				callUsing4103 = isTextCodec4013Enabled() && (call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text, "rtpmap") != null || slowStartInvite);

				Log.d("myMMXtc", "#################### remoteAddress="+call.getRemoteAddress().asString()+
						", displayName="+call.getRemoteAddress().getDisplayName()+
						", URI="+call.getRemoteAddress().asStringUriOnly()+
						", callUsingSafeText="+callUsingSafeText+", callUsing4103="+callUsing4103);

				String remoteURI = call.getRemoteAddress().asStringUriOnly();
				if (remoteURI != null && !remoteURI.contains("<") && !remoteURI.contains(">")) {
					remoteURI = "<"+remoteURI+">";
				}

				// Set nat policy for this call
				setNatPolicy(Core.getInstance().getSettings().getUseStun());
				Log.d("myMMXtc", "------------- Stun enabled="+mLc.getNatPolicy().stunEnabled()+", ice enabled="+mLc.getNatPolicy().iceEnabled());

				// Core receives the full remote address string.
				Core.getInstance().onIncomingCall(call.getRemoteAddress().asString(), 0, 0, 0);
			}
			else if (cstate.equals(State.Error)) {

				Log.d("myMMXtc", "############# Ending call, message="+message);

				// Reason phrases are compared ignoring case: Not Found 404, Busy here 486, No
				// Answer 408, Temporarily Unavailable 480, Address Incomplete 484, Not Implemented
				// 501 and Service Unavailable 503.
				if (message.equalsIgnoreCase("NOT FOUND")) {
					Core.getInstance().onOutgoingCallDeclined(404);
				}
				else if (message.equalsIgnoreCase("Busy here")) {
					Core.getInstance().onOutgoingCallDeclined(486);
				}
				else if (message.equalsIgnoreCase("NO ANSWER")) {
					Core.getInstance().onOutgoingCallDeclined(408);
				}
				else if (message.equalsIgnoreCase("Temporarily Unavailable")) {
					Core.getInstance().onOutgoingCallDeclined(480);
				}
				else if (message.equalsIgnoreCase("Address Incomplete")) {
					Core.getInstance().onOutgoingCallDeclined(484);
				}
				else if (message.equalsIgnoreCase("Not Implemented")) {
					Core.getInstance().onOutgoingCallDeclined(501);
				}
				else if (message.equalsIgnoreCase("Service Unavailable")) {
					Core.getInstance().onOutgoingCallDeclined(503);
				}
				else if (message.equalsIgnoreCase("Request timeout")) {
					// A timeout after OutgoingRinging is reported as 408 and any other timeout as
					// -1.
					if (previousCallState != null && previousCallState.equals(State.OutgoingRinging)) {
						Core.getInstance().onOutgoingCallDeclined(408);
					}
					else {
						Core.getInstance().onOutgoingCallDeclined(-1);
					}
				}
				else {
					// Unknown errors report -1 for outgoing calls and a closed call for incoming
					// ones.
					if (call.getDirection() == CallDirection.Outgoing) {
						Core.getInstance().onOutgoingCallDeclined(-1);
					}
					else {
						Core.getInstance().onCallClosed();
					}
				}


			}

			// Updated after handling, so the Error branch sees the state that came before the
			// error.
			previousCallState = cstate;
		}

		@Override
		public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
			Log.d("myMMXtc", "############## callStatsUpdated stats="+(stats!=null?stats.toString():""));
		}

		@Override
		public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
			Log.d("myMMXtc", "############# callEncryptionChanged encrypted="+encrypted);
		}

		@Override
		public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {

		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {

		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {

		}

		@Override
		public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {

		}

		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
			// A message following an isComposing event is dropped once, and the flag is cleared.
			if (receivedIsComposingReceived) {
				receivedIsComposingReceived = false;
				return;
			}

			int sequenceNbr = -1;
			try {
				// Try safe text and mmx text offer header
				String seq_nbr = message.getCustomHeader("P-Safe-Text");
				if (seq_nbr != null && !seq_nbr.isEmpty()) {
					sequenceNbr = Integer.parseInt(seq_nbr);
				}
				else {
					sequenceNbr = -1;
				}
				if (sequenceNbr == -1) {
					seq_nbr = message.getCustomHeader("P-MMX-Text-Offer");
					if (seq_nbr != null && !seq_nbr.isEmpty()) {
						sequenceNbr = Integer.parseInt(seq_nbr);
					}
				}
			}
			catch (Exception e) {
				Log.d("myMMXtc", "Caught exception getting safe-text header: "+e.getMessage());
			}

			Log.d("myMMXtc", "messageReceived messageNr="+sequenceNbr+", text="+message.getText());
			Core.getInstance().onReceivedSafeText(message.getText(), sequenceNbr);
		}

		@Override
		public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
			// One real-time text character is read from the chat room and forwarded as its code
			// after the two mappings.
			receivedIsComposingReceived = true;
			int rtt_c = (int)cr.getChar();
			if (rtt_c == 8232) {  // Line separator becomes a newline
				rtt_c = 10;
			}
			else if (rtt_c == 15712189) {  // 0xEFBFBD (UTF-8 replacement character) becomes an apostrophe
				rtt_c = 39;
			}
			Core.getInstance().onReceivedText(rtt_c);
		}

		@Override
		public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {

		}

		@Override
		public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {

		}

		@Override
		public void displayStatus(LinphoneCore lc, final String message) {
			Log.d("myMMXtc", "############## displayStatus message="+message);

			String sipErrorResponse = null;

			// A status such as "Registration on sip:host failed: Not found" yields "Not found" and
			// reports 404; "io error" reports -1; any other text, or a differently cased phrase,
			// changes nothing.
			Pattern pattern = Pattern.compile("Registration on.*failed:(.*)");
			Matcher matcher = pattern.matcher(message);
			if (matcher.find()) {
				sipErrorResponse = matcher.group(1).trim();
			}

			if (sipErrorResponse != null && !sipErrorResponse.isEmpty()) {
				if (sipErrorResponse.equals("Not found")) {
					setLastSipRegistretionCode(404);

					Core.getInstance().onRegistrationFailure(404);
				}
				else if (sipErrorResponse.equals("io error")) {
					setLastSipRegistretionCode(-1);

					Core.getInstance().onRegistrationFailure(-1);  // Connection failure
				}
			}

		}

		@Override
		public void displayMessage(LinphoneCore lc, final String message) {
			Log.d("myMMXtc", "############## displayMessage message="+message);

		}

		@Override
		public void displayWarning(LinphoneCore lc, final String message) {
			Log.d("myMMXtc", "############## displayWarning message="+message);

		}

		@Override
		public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {

		}

		@Override
		public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {

		}

		@Override
		public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {

			return 0;
		}

		@Override
		public void configuringStatus(LinphoneCore lc, RemoteProvisioningState state, String message) {

		}

		@Override
		public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus state, int delay_ms, Object data) {
			Log.d("myMMXtc", "############# ecCalibrationStatus status="+state+", delay_ms="+delay_ms);
		}

		@Override
		public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, AuthMethod method) {

		}

		@Override
		public void authInfoRequested(LinphoneCore lc, String realm, String username, String Domain) {

		}

		@Override
		public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {

		}

		@Override
		public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {

		}

		@Override
		public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent evt, SubscriptionState state) {

		}

		@Override
		public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {

		}

		@Override
		public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {

		}

		@Override
		public void transferState(LinphoneCore lc, LinphoneCall call, final State state) {

		}

		@Override
		public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
			// Only logs the body of an incoming INFO.
			Log.d("myMMXtc", "############## infoReceived data="+(info.getContent()!=null?info.getContent().getDataAsString():""));
		}

		@Override
		public void networkReachableChanged(LinphoneCore lc, boolean enable) {
			Log.d("myMMXtc", "############# networkReachableChanged enable="+enable);
		}

		@Override
		public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {

		}
	};

	/**
	 * False without a core or default proxy config.
	 */
	public boolean isSipRegistered() {
		boolean reg = false;
		if (mLc != null && mLc.getDefaultProxyConfig() != null) {
			reg = mLc.getDefaultProxyConfig().isRegistered();
		}
		return reg;
	}

	public int getLastSipRegistretionCode() {
		return lastSipRegistretionCode;
	}

	/**
	 * Public, and also called by the listener for every registration outcome it maps.
	 */
	public void setLastSipRegistretionCode(int lastSipRegistretionCode) {
		this.lastSipRegistretionCode = lastSipRegistretionCode;
	}
}

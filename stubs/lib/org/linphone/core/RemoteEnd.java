// Part of the stand-in for the Linphone engine (own code, not the engine's API): the far side of
// the network, for a host or a test. Each method acts on the live core (the last one made and not
// destroyed), only queues, and returns; the core's next iterate() delivers it, and the app then
// gets the callbacks a real engine would give. sent() lists what the app made the engine send.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

public class RemoteEnd {
	private static LinphoneCore live;
	private static final List<String> sent = new ArrayList<String>();

	/** The far side's media and SIP headers, as in an INVITE, a 200 OK or an ACK. */
	public static class Sdp {
		final Map<LinphoneCore.StreamType, List<String>> streams = new EnumMap<LinphoneCore.StreamType, List<String>>(LinphoneCore.StreamType.class);
		private final List<String[]> headers = new ArrayList<String[]>();

		/** Adds an audio stream with these rtpmaps, e.g. "PCMU/8000". */
		public Sdp audio(String... rtpmaps) {
			streams.put(LinphoneCore.StreamType.Audio, Arrays.asList(rtpmaps));
			return this;
		}

		/** Adds a video stream, e.g. "VP8/90000". */
		public Sdp video(String... rtpmaps) {
			streams.put(LinphoneCore.StreamType.Video, Arrays.asList(rtpmaps));
			return this;
		}

		/** Adds a real-time text stream, e.g. "t140/1000". */
		public Sdp text(String... rtpmaps) {
			streams.put(LinphoneCore.StreamType.Text, Arrays.asList(rtpmaps));
			return this;
		}

		public Sdp header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}

		/** As the app reads it: the headers, and each stream's first rtpmap. */
		LinphoneCallParams params() {
			LinphoneCallParams p = new LinphoneCallParams();
			p.audio = streams.containsKey(LinphoneCore.StreamType.Audio);
			p.video = streams.containsKey(LinphoneCore.StreamType.Video);
			p.rtt = streams.containsKey(LinphoneCore.StreamType.Text);
			for (Map.Entry<LinphoneCore.StreamType, List<String>> stream : streams.entrySet()) {
				if (!stream.getValue().isEmpty()) {
					p.rtpmaps.put(stream.getKey(), stream.getValue().get(0));
				}
			}
			p.headers.addAll(headers);
			return p;
		}
	}

	static synchronized void attach(LinphoneCore lc) {
		live = lc;
		synchronized (sent) {
			sent.clear();
		}
	}

	static synchronized void detach(LinphoneCore lc) {
		if (live == lc) {
			live = null;
		}
	}

	private static synchronized LinphoneCore live() {
		if (live == null) {
			throw new IllegalStateException("No live core");
		}
		return live;
	}

	static void record(String what) {
		synchronized (sent) {
			sent.add(what);
		}
		String tag = LinphoneCoreFactory.instance().debugTag;
		if (tag != null) {
			Log.d(tag, "sent: " + what);
		}
	}

	/**
	 * What the app made the engine send since the live core was made: "REGISTER identity",
	 * "UNREGISTER identity", "INVITE uri audio=.. video=.. text=.. encryption=.. Header: value..",
	 * "ACCEPT audio=..", "DECLINE reason", "CANCEL", "BYE", "486 from", "MESSAGE text",
	 * "RTT c" (one per character), "INFO type/subtype body", "DTMF d".
	 */
	public static List<String> sent() {
		synchronized (sent) {
			return new ArrayList<String>(sent);
		}
	}

	/** The registrar accepts the next REGISTER, whatever the addresses. */
	public static void registrarAccept() {
		registrarNext(null, null);
	}

	/** The registrar refuses the next REGISTER with reason (non-null) and phrase. */
	public static void registrarReject(Reason reason, String phrase) {
		registrarNext(reason, phrase);
	}

	private static void registrarNext(Reason reason, String phrase) {
		LinphoneCore lc = live();
		synchronized (lc.inbox) {
			lc.registrarSet = true;
			lc.registrarReason = reason;
			lc.registrarPhrase = phrase;
		}
	}

	/** An INVITE from "from" (e.g. "\"Alice\" <sip:alice@host>"); a null offer is an INVITE without SDP. */
	public static void incomingCall(String from, final Sdp offer) {
		final LinphoneAddress address = LinphoneAddress.parse(from);
		if (address == null) {
			throw new IllegalArgumentException("Not a SIP address: " + from);
		}
		final LinphoneCore lc = live();
		lc.post(() -> lc.incomingCall(address, offer));
	}

	/** 180 Ringing to the app's INVITE. */
	public static void ringing() {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call != null && call.state == LinphoneCall.State.OutgoingProgress) {
				lc.callState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
			}
		});
	}

	/** 200 OK to the app's INVITE, or the ACK with SDP for an accepted INVITE that had none. */
	public static void answer(final Sdp sdp) {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call == null) {
				return;
			}
			boolean early = call.state == LinphoneCall.State.OutgoingProgress || call.state == LinphoneCall.State.OutgoingRinging;
			if (!early && !(call.direction == null && call.state == LinphoneCall.State.Connected)) {
				return;
			}
			call.remoteSdp = (sdp != null) ? sdp : new Sdp();
			boolean running = call.negotiate();
			if (early) {
				lc.callState(call, LinphoneCall.State.Connected, "Connected");
			}
			if (running && call.state == LinphoneCall.State.Connected) {
				lc.callState(call, LinphoneCall.State.StreamsRunning, early ? "Streams running" : "Connected (streams running)");
			}
		});
	}

	/** A final error to the app's INVITE: Declined ends the call, any other reason is an Error with phrase (e.g. "Not Found", "Busy Here"). */
	public static void reject(final Reason reason, final String phrase) {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call == null || (call.state != LinphoneCall.State.OutgoingProgress && call.state != LinphoneCall.State.OutgoingRinging)) {
				return;
			}
			call.reason = reason;
			if (reason == Reason.Declined) {
				lc.callState(call, LinphoneCall.State.CallEnd, "Call declined.");
			}
			else {
				lc.callState(call, LinphoneCall.State.Error, phrase);
			}
		});
	}

	/** BYE, or CANCEL of a call still ringing. */
	public static void hangUp() {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call != null) {
				lc.callState(call, LinphoneCall.State.CallEnd, "Call ended");
			}
		});
	}

	/** A SIP MESSAGE, in the call's chat room if there is a call; headers may be null. */
	public static void message(final String text, final Map<String, String> headers) {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			LinphoneChatRoom room = (call != null) ? call.room : new LinphoneChatRoom(null);
			lc.listener.messageReceived(lc, room, new LinphoneChatMessage(room, text, headers));
		});
	}

	/** Real-time text characters on the call's text stream; dropped if none runs. */
	public static void rtt(final String chars) {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call == null || !call.textRunning()) {
				return;
			}
			for (int i = 0; i < chars.length(); i += Character.charCount(chars.codePointAt(i))) {
				call.room.receive(lc, chars.codePointAt(i));
			}
		});
	}

	/** A SIP INFO within the call. */
	public static void info(final String type, final String subtype, final String body) {
		final LinphoneCore lc = live();
		lc.post(() -> {
			LinphoneCall call = lc.liveCall();
			if (call != null) {
				LinphoneInfoMessage info = new LinphoneInfoMessage();
				info.setContent(new LinphoneContent(type, subtype, body));
				lc.listener.infoReceived(lc, call, info);
			}
		});
	}
}

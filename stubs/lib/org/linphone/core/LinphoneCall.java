// Stands in for the Linphone engine (own code, written from the app's calls): one call, its
// state, and the media both sides agreed on.
package org.linphone.core;

import java.util.List;

public class LinphoneCall {
	public enum State {
		OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, CallUpdatedByRemote, CallUpdating,
		IncomingReceived, Error, CallEnd, CallReleased
	}

	final LinphoneCore core;
	final CallDirection direction;
	final LinphoneAddress remoteAddress;
	final LinphoneChatRoom room = new LinphoneChatRoom(this);
	State state;
	Reason reason;
	/** What this side offers or accepts with, what was agreed, and the far side's SDP. */
	LinphoneCallParams local;
	LinphoneCallParams current;
	RemoteEnd.Sdp remoteSdp = new RemoteEnd.Sdp();
	private boolean camera = true;

	LinphoneCall(LinphoneCore core, CallDirection direction, LinphoneAddress remoteAddress, LinphoneCallParams local) {
		this.core = core;
		this.direction = direction;
		this.remoteAddress = remoteAddress;
		this.local = local;
		this.current = new LinphoneCallParams(local);
	}

	boolean isLive() {
		return state != State.CallEnd && state != State.Error && state != State.CallReleased;
	}

	boolean textRunning() {
		return current.rtt && (state == State.Connected || state == State.StreamsRunning);
	}

	/**
	 * Agrees on the media of the local params and the far side's SDP: a stream runs when both
	 * sides have it, audio and video on the first enabled local codec the far side lists. Returns
	 * true if any stream runs.
	 */
	boolean negotiate() {
		current = new LinphoneCallParams(local);
		current.usedAudio = local.audio ? pick(core.audioCodecs, remoteSdp.streams.get(LinphoneCore.StreamType.Audio)) : null;
		current.usedVideo = (local.video && core.videoEnabled) ? pick(core.videoCodecs, remoteSdp.streams.get(LinphoneCore.StreamType.Video)) : null;
		current.rtt = local.rtt && remoteSdp.streams.containsKey(LinphoneCore.StreamType.Text);
		return current.usedAudio != null || current.usedVideo != null || current.rtt;
	}

	private static PayloadType pick(PayloadType[] table, List<String> offered) {
		if (offered == null) {
			return null;
		}
		for (PayloadType pt : table) {
			for (String rtpmap : offered) {
				String[] parts = rtpmap.split("/");
				if (pt.enabled && parts[0].equalsIgnoreCase(pt.mime) && (parts.length < 2 || parts[1].equals("" + pt.rate))) {
					return pt;
				}
			}
		}
		return null;
	}

	public State getState() {
		return state;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public Reason getReason() {
		return reason;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public LinphoneCallParams getCurrentParams() {
		return new LinphoneCallParams(current);
	}

	public LinphoneCallParams getRemoteParams() {
		return remoteSdp.params();
	}

	public LinphoneChatRoom getChatRoom() {
		return room;
	}

	public void enableCamera(boolean enable) {
		camera = enable;
	}

	public LinphoneCallStats getVideoStats() {
		return (current.usedVideo != null) ? new LinphoneCallStats() : null;
	}

	public LinphoneCallStats getAudioStats() {
		return (current.usedAudio != null) ? new LinphoneCallStats() : null;
	}

	public void sendInfoMessage(LinphoneInfoMessage info) {
		LinphoneContent c = info.getContent();
		if (isLive() && c != null) {
			RemoteEnd.record("INFO " + c.type + "/" + c.subType + " " + c.data);
		}
	}
}

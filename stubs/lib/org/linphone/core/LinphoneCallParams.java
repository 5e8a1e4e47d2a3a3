// Stands in for the Linphone engine (own code, written from the app's calls): the media and
// headers of one side of a call, as offered or as negotiated.
package org.linphone.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LinphoneCallParams {
	boolean audio;
	boolean video;
	boolean rtt;
	LinphoneCore.MediaEncryption encryption = LinphoneCore.MediaEncryption.None;
	final List<String[]> headers = new ArrayList<String[]>();
	final Map<LinphoneCore.StreamType, String> rtpmaps = new EnumMap<LinphoneCore.StreamType, String>(LinphoneCore.StreamType.class);
	PayloadType usedAudio;
	PayloadType usedVideo;

	LinphoneCallParams() {
	}

	LinphoneCallParams(LinphoneCallParams from) {
		audio = from.audio;
		video = from.video;
		rtt = from.rtt;
		encryption = from.encryption;
		headers.addAll(from.headers);
		rtpmaps.putAll(from.rtpmaps);
		usedAudio = from.usedAudio;
		usedVideo = from.usedVideo;
	}

	public void setMediaEnctyption(LinphoneCore.MediaEncryption encryption) {
		this.encryption = encryption;
	}

	public void addCustomHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public String getCustomHeader(String name) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				return header[1];
			}
		}
		return null;
	}

	public String getCustomSdpMediaAttribute(LinphoneCore.StreamType type, String name) {
		return "rtpmap".equals(name) ? rtpmaps.get(type) : null;
	}

	public void enableRealTimeText(boolean enable) {
		rtt = enable;
	}

	public boolean realTimeTextEnabled() {
		return rtt;
	}

	public void setVideoEnabled(boolean enable) {
		video = enable;
	}

	public void setAudioEnabled(boolean enable) {
		audio = enable;
	}

	public PayloadType getUsedVideoCodec() {
		return usedVideo;
	}

	public PayloadType getUsedAudioCodec() {
		return usedAudio;
	}

	// No frames flow in this stand-in: a running video stream has size 0x0 and 0 fps.
	public VideoSize getSentVideoSize() {
		return (usedVideo != null) ? new VideoSize(0, 0) : null;
	}

	public VideoSize getReceivedVideoSize() {
		return (usedVideo != null) ? new VideoSize(0, 0) : null;
	}

	public float getSentFramerate() {
		return 0f;
	}

	public float getReceivedFramerate() {
		return 0f;
	}

	/** How the params go out in a record of RemoteEnd.sent(). */
	String describe() {
		String s = " audio=" + audio + " video=" + video + " text=" + rtt + " encryption=" + encryption;
		for (String[] header : headers) {
			s += " " + header[0] + ": " + header[1];
		}
		return s;
	}
}

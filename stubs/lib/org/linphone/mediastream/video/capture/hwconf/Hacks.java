// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// device-specific audio workarounds. This stand-in knows of no device that needs one.
package org.linphone.mediastream.video.capture.hwconf;

public class Hacks {
	public static boolean needGalaxySAudioHack() {
		return false;
	}
}

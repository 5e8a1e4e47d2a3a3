// Stands in for the Linphone engine (own code, written from the app's calls): the numbers of one
// running stream. No RTP flows in this stand-in, so they are all zero.
package org.linphone.core;

public class LinphoneCallStats {
	public float getDownloadBandwidth() {
		return 0f;
	}

	public float getUploadBandwidth() {
		return 0f;
	}

	public float getReceiverLossRate() {
		return 0f;
	}
}

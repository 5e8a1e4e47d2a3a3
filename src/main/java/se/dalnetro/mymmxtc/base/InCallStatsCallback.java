package se.dalnetro.mymmxtc.base;

public abstract class InCallStatsCallback {

	/**
	 * Delivers video, audio and text stats together with the sent and received video sizes.
	 */
	public abstract void onStats(InCallStats videoStats, InCallStats audioStats, InCallStats textStats, String videoSendSize, String videoRecvSize);
	
}

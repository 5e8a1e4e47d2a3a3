package se.dalnetro.mymmxtc.base;

public abstract class InCallStatsCallback {

	/**
	 * Delivers audio, video and text stats together with the current codec names.
	 */
	public abstract void onStats(InCallStats audioStats, InCallStats videoStats, InCallStats textStats, String audioCodec, String videoCodec);
	
}

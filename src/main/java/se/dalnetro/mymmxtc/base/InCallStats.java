/*
 * Plain mutable record of one media stream's call statistics; InCallStatsCallback.onStats receives
 * one each for video, audio and text.
 */
package se.dalnetro.mymmxtc.base;

public class InCallStats {
	
	public long packetSent;
	public float packetLossPrc;
	public long cumPacketLoss;
	public long packetDupRecv;
	public long packetRecv;
	public long hwRecv;
	public long discarded;
	public long sent;
	public long recv;
	public float sendKbs;
	public float recvKbs;
	public long packetDupSent;
	public long outoftime;
	public long sentRtcpPackets;
	public long bad;
	public String codec;
	
}

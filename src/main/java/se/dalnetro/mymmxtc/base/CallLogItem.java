/*
 * Holds the record of one call: its direction, the other party's addresses, start and stop times,
 * any chat text, and whether it was answered or cleared. The two address setters reduce SIP
 * header-style strings. A quoted display name is used first; otherwise the text inside angle
 * brackets is used, and for the display address any sip: or sips: prefix is also cut away.
 */
package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.Serializable;

public class CallLogItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final int DIRECTION_OUTGOING = 0;
	public static final int DIRECTION_INCOMING = 1;
	/**
	 * MISSED_CALL shares the direction field with the two directions, so a missed call no longer
	 * reads as incoming.
	 */
	public static final int MISSED_CALL = 2;
	private int direction = DIRECTION_OUTGOING;
	private String displayAddress = "";
	private String sipAddress = "";
	private long startTime = 0;
	private long stopTime = 0;
	private long duration = 0;
	private StringBuffer incomingText = new StringBuffer();
	private StringBuffer outgoingText = new StringBuffer();
	private boolean answered = false;
	private boolean cleared = false;
	
	public CallLogItem(int dir, String display, String sip) {
		setDirection(dir);
		setDisplayAddress(display);
		setSipAddress(sip);
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getDisplayAddress() {
		return displayAddress;
	}

	public void setDisplayAddress(String displayAddress) {
		Log.d("myMMXtc", "setDisplayAddress, input=" + displayAddress);
		// Example: "Desk" <sip:desk@host> gives Desk.
		int ind = displayAddress.indexOf('"');
		if (ind >= 0) {
			// Use a quoted display name if there is one.
			String quoted = displayAddress.substring(ind + 1);
			int ind2 = quoted.indexOf('"');
			// An empty quoted name (ind2 == 0) or a missing closing quote falls through to the
			// bracket rule.
			if (ind2 > 0) {
				this.displayAddress = quoted.substring(0, ind2);
				Log.d("myMMXtc", "setDisplayAddress, result=" + this.displayAddress);
				return;
			}
		}
		ind = displayAddress.indexOf('<');
		if (ind >= 0) {
			String bracketed = displayAddress.substring(ind + 1);
			// <sip:desk@host> yields sip:desk@host here, and desk@host after the prefix step
			// below.
			this.displayAddress = bracketed.substring(0, bracketed.indexOf('>'));
		} else {
			this.displayAddress = displayAddress;
		}
		if (this.displayAddress.contains("sip:")) {
			// "sips:" does not contain "sip:", so each prefix is caught only by its own branch.
			this.displayAddress = this.displayAddress.split("sip:")[1];
		} else if (this.displayAddress.contains("sips:")) {
			this.displayAddress = this.displayAddress.split("sips:")[1];
		}
		Log.d("myMMXtc", "setDisplayAddress, result=" + this.displayAddress);
	}

	public String getSipAddress() {
		return sipAddress;
	}

	/**
	 * Unlike the display address, the sip: prefix is kept, so <sip:desk@host> gives sip:desk@host.
	 */
	public void setSipAddress(String sipAddress) {
		int ind = sipAddress.indexOf('<');
		if (ind >= 0) {
			sipAddress = sipAddress.substring(ind + 1);
			this.sipAddress = sipAddress.substring(0, sipAddress.indexOf('>'));
		} else {
			this.sipAddress = sipAddress;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
		// Duration comes from the start time already stored, so setStartTime must come first; a
		// start of 1000 and a stop of 61000 give 60000.
		setDuration(stopTime - this.startTime);
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public StringBuffer getIncomingText() {
		return incomingText;
	}

	public void setIncomingText(String text) {
		this.incomingText = new StringBuffer(text);
	}

	public StringBuffer getOutgoingText() {
		return outgoingText;
	}

	public void setOutgoingText(String text) {
		this.outgoingText = new StringBuffer(text);
	}
	
	/**
	 * True when either side of the chat has at least one character.
	 */
	public boolean hasText() {
		return ((incomingText != null) && (incomingText.length() > 0)) ||
			   ((outgoingText != null) && (outgoingText.length() > 0));
	}
	
	public boolean isAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public boolean isCleared() {
		return cleared;
	}

	/**
	 * Clearing works one way only, because no method sets cleared back to false.
	 */
	public void clear() {
		cleared = true;
	}
}

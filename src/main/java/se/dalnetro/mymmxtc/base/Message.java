/*
 * Holds one message exactly as it was given to the constructor. The read flag is the only value
 * that can change afterwards, through setRead. getId returns the messageId argument, and the
 * remaining getters return their fields unchanged.
 */
package se.dalnetro.mymmxtc.base;

import java.util.Date;

/**
 * A text or media message from the server. A media message has a mediaUrl.
 */
public class Message {
	
	private boolean isRead;
	private String sender;
	private String text;
	private String messageId;
	private String mediaUrl;
	private String mediaAddress;
	private Date timestamp;
	
	public Message(boolean isRead, String sender, String text, String messageId, String mediaUrl, String mediaAddress, Date timestamp) {
		this.isRead = isRead;
		this.sender = sender;
		this.text = text;
		this.messageId = messageId;
		this.mediaUrl = mediaUrl;
		this.mediaAddress = mediaAddress;
		this.timestamp = timestamp;
	}

	public String getId() {
		return messageId;
	}

	public boolean isRead() {
		return isRead;
	}

	/**
	 * This is the only mutator. The sender, text, media fields and timestamp stay as the
	 * constructor set them.
	 */
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getSender() {
		return sender;
	}

	public String getText() {
		return text;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getMediaAddress() {
		return mediaAddress;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}

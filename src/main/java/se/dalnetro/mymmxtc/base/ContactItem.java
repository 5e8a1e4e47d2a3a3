/*
 * A plain mutable holder for one contact's fields, with no checks in any setter. A new object
 * starts with id -1, favorite off and a call count of zero. Every other field starts as null until
 * its setter runs.
 */
package se.dalnetro.mymmxtc.base;

/**
 * One contact. Id -1 is an unsaved contact, -8 a new one waiting for the server's id and -100 a
 * service contact.
 */
public class ContactItem {
	
	/**
	 * The default of -1 lasts until setId replaces it, so a contact built with the no-argument
	 * constructor counts as unsaved.
	 */
	private int id = -1;
	private String displayName;
	private String sipAddress;
	private String imageUrl;
	private String quickDial;
	private String info;
	private boolean favorite = false;
	/**
	 * Only setCallCounter changes this value; nothing in this class increments it.
	 */
	private int callCounter = 0;
	
	public ContactItem() { }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getQuickDial() {
		return quickDial;
	}

	public void setQuickDial(String quickDial) {
		this.quickDial = quickDial;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getCallCounter() {
		return callCounter;
	}

	public void setCallCounter(int callCounter) {
		this.callCounter = callCounter;
	}
}

// Stands in for the Linphone engine (own code, written from the app's calls): a typed message body.
package org.linphone.core;

public class LinphoneContent {
	final String type;
	final String subType;
	final String data;

	LinphoneContent(String type, String subType, String data) {
		this.type = type;
		this.subType = subType;
		this.data = data;
	}

	public String getDataAsString() {
		return data;
	}
}

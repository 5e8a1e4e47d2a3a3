// Stands in for the Linphone engine (own code, written from the app's calls): a SIP address,
// ["Name"] <sip:user@host[:port]> or a bare sip: URI.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
	private static final Pattern NAME_ADDR = Pattern.compile("\\s*(?:\"([^\"]*)\"|([^<\"]*?))\\s*<([^>]*)>\\s*");
	private static final Pattern URI = Pattern.compile("sips?:([^@\\s<>;]+@)?[\\w.\\-]+(:\\d{1,5})?(;[^\\s<>]*)?");

	private final String uri;
	private String displayName;

	private LinphoneAddress(String uri, String displayName) {
		this.uri = uri;
		this.displayName = displayName;
	}

	/** The address in s, or null if s is none. */
	static LinphoneAddress parse(String s) {
		if (s == null) {
			return null;
		}
		String name = null;
		String uri = s.trim();
		Matcher m = NAME_ADDR.matcher(s);
		if (m.matches()) {
			name = (m.group(1) != null) ? m.group(1) : m.group(2);
			uri = m.group(3).trim();
		}
		if (!URI.matcher(uri).matches()) {
			return null;
		}
		return new LinphoneAddress(uri, (name == null || name.isEmpty()) ? null : name);
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String asString() {
		return (displayName != null) ? "\"" + displayName + "\" <" + uri + ">" : uri;
	}

	public String asStringUriOnly() {
		return uri;
	}
}

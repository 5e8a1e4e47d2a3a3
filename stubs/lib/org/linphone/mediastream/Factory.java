// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// the media filters the engine may use. This stand-in runs no media, so it only keeps the choices.
package org.linphone.mediastream;

import java.util.HashMap;
import java.util.Map;

public class Factory {
	private final Map<String, Boolean> filters = new HashMap<String, Boolean>();

	public void enableFilterFromName(String name, boolean enable) {
		filters.put(name, enable);
	}
}

// Stands in for the Linphone engine (own code, written from the app's calls): what the engine
// throws when it cannot do what the app asked.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	LinphoneCoreException(String message) {
		super(message);
	}
}

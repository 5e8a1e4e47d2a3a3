// Stands in for the Linphone engine (own code, written from the app's calls): why a call or a
// registration failed.
package org.linphone.core;

public enum Reason {
	Declined, BadCredentials, NotFound, Unauthorized, IOError
}

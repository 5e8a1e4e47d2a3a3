// Stands in for the Linphone engine (own code, written from the app's calls). An incoming call
// has no direction here, as the app only tests for Outgoing.
package org.linphone.core;

public enum CallDirection {
	Outgoing
}

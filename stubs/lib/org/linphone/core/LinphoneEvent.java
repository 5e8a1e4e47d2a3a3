// Stands in for the Linphone engine (own code, written from the app's calls): the app only names this type in listener
// methods it leaves empty.
package org.linphone.core;

public interface LinphoneEvent {
}

// Stands in for the Linphone engine's media library (own code, written from the app's calls):
// which Android version the device runs.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static final int API05_ECLAIR_20 = 5;

	public static boolean sdkStrictlyBelow(int sdk) {
		return Build.VERSION.SDK_INT < sdk;
	}
}

// Stands in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the stand-ins in
// this folder serve every API the app uses, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

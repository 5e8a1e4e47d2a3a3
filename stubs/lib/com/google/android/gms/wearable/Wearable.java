// Stands in for Google Play services' com.google.android.gms.wearable.Wearable.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api();

    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}

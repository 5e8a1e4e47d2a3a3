// Stands in for Google Play services' com.google.android.gms.common.api.Api: a token naming an API that a
// GoogleApiClient is built with (LocationServices.API, Wearable.API).
package com.google.android.gms.common.api;

public final class Api {
}

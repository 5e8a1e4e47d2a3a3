// Stands in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi. There is no
// fused provider without Play services, so it hands on to the platform android.location.LocationManager of
// the client's context: the newest last known fix of any provider, and updates from GPS for high accuracy,
// else from the network provider, delivered on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        android.location.LocationManager platform = platform(client);
        Location newest = null;
        for (String provider : platform.getAllProviders()) {
            Location fix = platform.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /** A listener has one request at a time: a new one replaces the last. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
        platform(client).requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
        requests.put(listener, forward);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationManager platform = platform(client);
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            platform.removeUpdates(forward);
        }
    }

    private static android.location.LocationManager platform(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (android.location.LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

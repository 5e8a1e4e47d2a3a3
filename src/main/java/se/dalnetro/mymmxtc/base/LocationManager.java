/*
 * Tracks the device location through the Google Play fused location provider and pushes each new
 * fix to registered listeners. Connect starts the client connection. When it succeeds, onConnected
 * reports the last known location and then requests high-accuracy updates every 5 seconds. Each
 * update goes through setCurrentLocation to every listener in registration order.
 * stopLocationUpdates removes the request and disconnects, so updates resume only after Connect is
 * called again, and nothing is requested without fine or coarse location permission.
 */
package se.dalnetro.mymmxtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private final static long UPDATE_INTERVAL = 5 * 1000;  /* 5 secs */
    private final static long FASTEST_INTERVAL = 5 * 1000; /* 5 secs */

    private Context _context;

    private Location _currentLocation;

    private GoogleApiClient _googleApiClient;

    /**
     * Listeners are kept in a plain list, so adding the same one twice makes it receive each
     * location twice; remove drops one occurrence.
     */
    ArrayList<LocationChangedListener> locationChangedListeners = new ArrayList<LocationChangedListener>();

    public LocationManager(Context context) {

        _context = context;
        _googleApiClient = new GoogleApiClient
                .Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Stores the fix and notifies listeners synchronously on the calling thread; the value may be
     * null when the provider has no last known location.
     */
    private void setCurrentLocation(Location location) {
        _currentLocation = location;
        for (LocationChangedListener listener : locationChangedListeners) {
            listener.onLastKnownLocationChanged(_currentLocation);
        }
    }

    public void setLocationChangedListener(LocationChangedListener listener) {
        locationChangedListeners.add(listener);
    }

    public void removeLocationChangedListener(LocationChangedListener listener) {
        locationChangedListeners.remove(listener);
    }

    public void Connect() {
        if (_googleApiClient != null && !_googleApiClient.isConnected()) {
            _googleApiClient.connect();
        }
    }

    public void startLocationUpdates() {

        // Either fine or coarse permission is enough; with neither, the request is skipped
        // silently.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Before the client is connected this does nothing; onConnected calls it again once the
        // connection is up.
        if (_googleApiClient.isConnected())
            LocationServices.FusedLocationApi.
                    requestLocationUpdates(_googleApiClient, createLocationRequest(), this);
    }

    public void stopLocationUpdates() {
        if (_googleApiClient != null && _googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
            // After this disconnect, startLocationUpdates does nothing until Connect runs and
            // onConnected fires again.
            _googleApiClient.disconnect();
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        return locationRequest;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
        setCurrentLocation(location);

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        setCurrentLocation(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

}

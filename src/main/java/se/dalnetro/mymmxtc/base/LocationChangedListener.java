/*
 * Receives each location that LocationManager stores, which may be null.
 */
package se.dalnetro.mymmxtc.base;

import android.location.Location;

public interface LocationChangedListener {
    public void onLastKnownLocationChanged(Location location);
}

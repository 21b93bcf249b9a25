/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: follows
 * the phone's location providers while enabled and keeps the last fix. The compass is a flag; no
 * sensor is read and nothing is drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private Location lastFix = null;
    private boolean compassEnabled = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastFix = location;
        }
    };

    /**
     * The mapView argument is ignored, so nothing here redraws the map on a new fix; the add-on
     * draws the location on it.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        boolean enabled = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, listener);
            enabled = true;
        }
        return enabled;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(listener);
    }

    public Location getLastFix() {
        return lastFix;
    }

    public boolean enableCompass() {
        compassEnabled = true;
        return true;
    }

    public void disableCompass() {
        compassEnabled = false;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}

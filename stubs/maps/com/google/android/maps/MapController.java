/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: keeps
 * the centre and the span of the MapView that owns it. It starts on the whole world.
 */
package com.google.android.maps;

public class MapController {
    private GeoPoint center = new GeoPoint(0, 0);
    private int latitudeSpanE6 = 180000000;
    private int longitudeSpanE6 = 360000000;

    MapController() {
    }

    public void setCenter(GeoPoint point) {
        center = point;
    }

    /**
     * Keeps the exact span; the add-on snaps to discrete zoom levels.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        latitudeSpanE6 = latSpanE6;
        longitudeSpanE6 = lonSpanE6;
    }

    GeoPoint getCenter() {
        return center;
    }

    int getLatitudeSpan() {
        return latitudeSpanE6;
    }

    int getLongitudeSpan() {
        return longitudeSpanE6;
    }
}

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * linear projection of the map's span onto its size, the map's centre in the middle of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    /** Metres in one degree of longitude at the equator. */
    private static final float METERS_PER_DEGREE = 111320f;

    private final GeoPoint center;
    private final int latitudeSpanE6;
    private final int longitudeSpanE6;
    private final int width;
    private final int height;

    Projection(GeoPoint center, int latitudeSpanE6, int longitudeSpanE6, int width, int height) {
        this.center = center;
        this.latitudeSpanE6 = latitudeSpanE6;
        this.longitudeSpanE6 = longitudeSpanE6;
        this.width = width;
        this.height = height;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = width / 2 + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6()) * width / longitudeSpanE6);
        // Latitude maps to y in a straight line here; the add-on's Mercator projection stretches
        // latitudes away from the equator.
        out.y = height / 2 - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6()) * height / latitudeSpanE6);
        return out;
    }

    public float metersToEquatorPixels(float meters) {
        return meters / METERS_PER_DEGREE * 1e6f * width / longitudeSpanE6;
    }
}

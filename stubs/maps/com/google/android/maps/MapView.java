/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a View
 * inflated from the layout that keeps its overlays, satellite flag and controller, and draws its
 * overlays in list order. No tiles are fetched and no map is drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController();
    private boolean satellite = false;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setBuiltInZoomControls(boolean on) {
        // no zoom controls are drawn here
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return controller.getCenter();
    }

    public Projection getProjection() {
        return new Projection(controller.getCenter(), controller.getLatitudeSpan(),
            controller.getLongitudeSpan(), getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each overlay is drawn once with shadow false; the add-on first draws every overlay with
        // shadow true, then again with false.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }
}

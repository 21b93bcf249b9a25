/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: an
 * overlay of items that its subclass creates by index. No markers are drawn here, so populate()
 * keeps nothing: the subclass draws its own items.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /**
     * Unlike the add-on's populate(), this never calls createItem.
     */
    protected final void populate() {
    }

    protected abstract Item createItem(int i);

    public abstract int size();
}

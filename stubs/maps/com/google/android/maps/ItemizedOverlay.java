/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: an
 * overlay of items that its subclass creates by index; populate() reads them all again.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> populated = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected final void populate() {
        populated.clear();
        for (int i = 0; i < size(); i++) {
            populated.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();
}

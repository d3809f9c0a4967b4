/*
 * A map overlay item that carries its own marker drawable and a numeric id, returning the same
 * drawable for every state.
 */
package com.selsatro.infotrafic.data;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomItem extends OverlayItem {
		 
    private Drawable marker = null;
    /**
     * Numeric id given through the five-argument constructor; stays 0 otherwise.
     */
    public long id;

    public CustomItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }
 
    public void setMarker(Drawable marker) {
    }
 
    /**
     * Ignores the state bits; null when built with the three-argument constructor.
     */
    public Drawable getMarker(int stateBitset) {
    	return marker;
    }
 
    public CustomItem(GeoPoint point, String title, String snippet, Drawable _marker, long _id) {
        super(point, title, snippet);
        this.marker = _marker;
        id = _id;       
    }
}

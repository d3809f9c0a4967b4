/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: it only lets the app's own code run.
 * A layer drawn over the map by MapView; the base draws nothing and handles no event.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: it only lets the app's own code run.
 * Moves and zooms its MapView; animateTo moves at once, with no animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Returns the zoom level reached, kept within 1..21. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}

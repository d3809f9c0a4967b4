/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: it only lets the app's own code run.
 * Pixels of the view from and to map points: Web Mercator, 256-pixel tiles (the world is
 * 256 x 2^zoom pixels wide), the map's centre at the view's centre. Taken from the map as it was
 * when MapView.getProjection() was called.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * This is a concrete class with no metersToEquatorPixels, while the real Projection is an
 * interface that also declares that method.
 */
public class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int halfWidth;
	private final int halfHeight;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		worldSize = 256.0 * (1 << zoomLevel);
		centerX = worldX(center.getLongitudeE6());
		centerY = worldY(center.getLatitudeE6());
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 / 360.0 + 0.5) * worldSize;
	}

	private double worldY(int latitudeE6) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/** Writes the point's pixel into out (a new Point when null) and returns it. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.set((int) Math.round(worldX(in.getLongitudeE6()) - centerX + halfWidth),
				(int) Math.round(worldY(in.getLatitudeE6()) - centerY + halfHeight));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double longitude = (centerX + x - halfWidth) / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (centerY + y - halfHeight) / worldSize))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}

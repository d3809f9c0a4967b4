/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: it only lets the app's own code run.
 * Follows the LocationManager's best enabled provider while enabled and draws a dot at the fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private final MapView mapView;
	private final LocationManager locationManager;
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint fix;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setFix(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Listens to the best enabled provider; its last known location is the first fix. */
	public boolean enableMyLocation() {
		// Only the best enabled provider is followed here, while the real overlay registers for
		// updates from both the GPS and the network providers.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			return false;
		}
		locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		enabled = true;
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			setFix(last);
		}
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** Runs the runnable once a fix is known: now if one already is. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (fix != null) {
			runnable.run();
			return true;
		}
		onFirstFix.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		return fix;
	}

	private void setFix(Location location) {
		fix = new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
		List<Runnable> waiting = new ArrayList<Runnable>(onFirstFix);
		onFirstFix.clear();
		for (Runnable runnable : waiting) {
			runnable.run();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// This stub draws only a fixed white-and-blue dot at the fix, while the real overlay also
		// draws a circle showing the fix's accuracy.
		if (!shadow && enabled && fix != null) {
			Point at = mapView.getProjection().toPixels(fix, null);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(at.x, at.y, 9, paint);
			paint.setColor(0xFF1E6FE0);
			canvas.drawCircle(at.x, at.y, 6, paint);
		}
	}
}

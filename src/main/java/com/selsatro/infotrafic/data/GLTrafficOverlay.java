/*
 * Shows one WMS traffic image over the map. draw starts a background download when the zoom
 * changes or when the bounds of the last image no longer cover the screen, and downloadingMap lets
 * only one download run at a time. The task builds a GetMap URL from the visible corners, decodes
 * the image, then swaps the image and its corners together under the overlay lock. draw stretches
 * the image into the screen rectangle of those corners, so it tracks panning until it is replaced.
 * init swaps in another URL template.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class GLTrafficOverlay extends Overlay {

	static float MICRO = (float) 1E-6;

	/**
	 * Corners of mapOverlay; their initial empty rectangle cannot contain the screen, so the first
	 * draw starts a download.
	 */
	protected GeoPoint bottomRight = new GeoPoint(0, 0);
	protected GeoPoint topLeft = new GeoPoint(0, 0);
	/**
	 * Zoom level of the last requested image.
	 */
	protected int zoomLevel;
	protected Paint paint = new Paint();
	/**
	 * Written by the download thread, with the bounds, under the lock that draw holds.
	 */
	Bitmap mapOverlay;
	protected Context context;
	protected BitmapFactory.Options options = null;
	private String baseUrlOld = "https://download.data.selsatro.com/wms/infotrafic?" + //
			"&SERVICE=WMS&LAYERS=pvotronconwebcriter" + "&FORMAT=image/png" //
			+ "&SLD=http://infotrafic.selsatro.com/files/PVOTRONCONWEBCRITER/PVOTRONCONWEBCRITER_640.sld" //
			+ "&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326" //
			+ "&BBOX=%f,%f,%f,%f" + "&WIDTH=%d" + "&HEIGHT=%d";
	/**
	 * The template used for requests, which init may replace. A replacement must keep the four %f
	 * for the box and the two %d for width and height, in this order.
	 */
	private String baseUrl = "https://download.data.selsatro.com/wms/infotrafic?" + //
			"&SERVICE=WMS&LAYERS=pvotronconwebcriter" //
			+ "&FORMAT=image/png" //
			+ "&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326" //
			+ "&BBOX=%f,%f,%f,%f" //
			+ "&WIDTH=%d" //
			+ "&HEIGHT=%d";

	/**
	 * Set by draw and cleared in onPostExecute on the UI thread, whether the download succeeded or
	 * not.
	 */
	boolean downloadingMap = false;

	public GLTrafficOverlay(Context _context) {
		// Partial alpha lets the map show through the traffic image.
		paint.setAlpha(192);
		context = _context;
		paint.setStyle(Paint.Style.STROKE);
		options = new BitmapFactory.Options();
		// ARGB_4444 halves the memory of a screen-sized image compared with ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
	}

	public void init(String _url) {
		baseUrl = _url;
	}

	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			Rect canvasRect = new Rect(0, 0, width, height);
			Rect mapRect = getScreenRect(mapView.getProjection().toPixels(topLeft, null), mapView.getProjection().toPixels(bottomRight, null));

			int currentZoom = mapView.getZoomLevel();
			if (!downloadingMap) {
				// A pan that exposes area outside the last image, or any zoom change, triggers a
				// new request.
				if (currentZoom != zoomLevel || !mapRect.contains(canvasRect)) {
					zoomLevel = currentZoom;
					downloadingMap = true;
					startDownloading(mapView.getProjection(), canvasRect, mapView);
				}
			}

			// Draw map
			if (mapOverlay != null) {
				// Scales the whole image into the screen rectangle its corners now map to.
				canvas.drawBitmap(mapOverlay, canvasRect, mapRect, paint);
			}
		}
	}

	protected Rect getScreenRect(Point topLeftPoint, Point bottomRightPoint) {
		return new Rect(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y);
	}

	private void startDownloading(final Projection projection, final Rect canvasRect, final MapView mapView) {
		new AsyncTask() {
			private GeoPoint newTopLeft = projection.fromPixels(0, 0);
			private GeoPoint newBottomRight = projection.fromPixels(canvasRect.width(), canvasRect.height());

			@Override
			protected Object doInBackground(Object... params) {

				try {
					// Corner order matches the BBOX of the template: minimum latitude, minimum
					// longitude, maximum latitude, maximum longitude for a north-up map.
					String url = String.format(Locale.US, baseUrl, //
							MICRO * newBottomRight.getLatitudeE6(), //
							MICRO * newTopLeft.getLongitudeE6(), //
							MICRO * newTopLeft.getLatitudeE6(), //
							MICRO * newBottomRight.getLongitudeE6(), //
							canvasRect.width(), //
							canvasRect.height());

					Log.d("MapsDemoActivity", "###############################################################");
					Log.d("MapsDemoActivity", url);
					Log.d("MapsDemoActivity", "###############################################################");

					InputStream input = new URL(url).openStream();

					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(input, null, options);
					} finally {
						input.close();
					}
					// The image and its corners change together under the same lock draw holds, so
					// draw never pairs an image with the wrong bounds.
					synchronized (GLTrafficOverlay.this) {
						mapOverlay = bitmap;
						topLeft = newTopLeft;
						bottomRight = newBottomRight;
					}
				} catch (Exception e) {
					// On failure the previous image stays on screen, and onPostExecute still
					// clears the flag so the next draw can retry.
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				downloadingMap = false;
			}
		}.execute();
	}
}

/*
 * Shows a traffic map layer built from two cached bitmaps. When no path image exists, or the
 * latitude span has changed and no touch gesture is in progress, draw starts one background task.
 * That task fetches a WMS image for the visible box, then renders route segments from a
 * content-provider query into an offscreen bitmap. Each bitmap is stored with the geographic
 * corners it was made for, and draw stretches it into the screen rectangle those corners now map
 * to, so it follows panning until the next refresh. The downloading flag keeps the task single and
 * hides the WMS image while it runs.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.selsatro.infotrafic.MapsDemoActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class GLTraffic2Overlay_old extends Overlay {

	/**
	 * Scales E6 integer coordinates back to degrees for the request's BBOX.
	 */
	static float MICRO = (float) 1E-6;

	/**
	 * Corners of wmsBitmap; both start at (0,0), so their screen rectangle is empty until the
	 * first download completes.
	 */
	protected GeoPoint bottomRight = new GeoPoint(0, 0);
	protected GeoPoint topLeft = new GeoPoint(0, 0);
	/**
	 * Corners of the rendered path bitmap, set at the end of drawBitmap.
	 */
	protected GeoPoint pbottomRight = new GeoPoint(0, 0);
	protected GeoPoint ptopLeft = new GeoPoint(0, 0);
	protected int zoomLevel;
	protected Paint paint = new Paint();
	private Bitmap wmsBitmap;

	protected Context context;
	private GeoPoint mapStartPosition;
	private Cursor c = null;
	Path mPath = null;
	
	/**
	 * True from any touch event until ACTION_UP, so a span change during a gesture does not start
	 * a refresh.
	 */
	private boolean action = false;
	ArrayList<Path> paths = null;
	ArrayList<String> colors = null;
	Projection projection = null;

	boolean downloading = false;
	/**
	 * WMS 1.3.0 GetMap template: the four %f take the bounding box and the two %d the pixel width
	 * and height, filled in startDownloading.
	 */
	private String baseUrl = "http://203.0.113.10/maps/gdlyon?" + "LAYERS=pvo_patrimoine_voirie.pvotronconwebcriter" //
			+ "&FORMAT=image/png" //
			+ "&SLD=http://infotrafic.selsatro.com/files/PVOTRONCONWEBCRITER/PVOTRONCONWEBCRITER_640.sld" //
			+ "&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326" //
			+ "&BBOX=%f,%f,%f,%f" //
			+ "&WIDTH=%d" //
			+ "&HEIGHT=%d";

	/**
	 * pathBitmap is replaced by a blank bitmap at the start of each render, and pmap is the image
	 * draw actually shows.
	 */
	private Bitmap pathBitmap = null;
	private Bitmap pmap = null;
	/**
	 * Set only once drawBitmap has finished every row, and it tells draw to hand pathBitmap over
	 * to pmap.
	 */
	private boolean allPaths = false;
	/**
	 * Latitude span at the last render; draw compares it with the current span to detect a zoom.
	 */
	private int latSpan = 0;
	boolean downloadingMap = false;

	public GLTraffic2Overlay_old(Context _context) {
		paint.setAlpha(255);
		context = _context;
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		action = true;
		if (e.getAction() == MotionEvent.ACTION_UP) {
			action = false;
		}
		return super.onTouchEvent(e, mapView);
	}

	protected Rect getScreenRect(Point topLeftPoint, Point bottomRightPoint) {
		return new Rect(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y);
	}

	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			projection = mapView.getProjection();
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			
			Rect canvasRect = new Rect(0, 0, width, height);
			// Screen rectangles the two cached images must be scaled into for the current pan and
			// zoom.
			Rect mapRect = getScreenRect(mapView.getProjection().toPixels(topLeft, null), mapView.getProjection().toPixels(bottomRight, null));
			Rect mapRect2 = getScreenRect(mapView.getProjection().toPixels(ptopLeft, null), mapView.getProjection().toPixels(pbottomRight, null));

			paint.setStyle(Paint.Style.STROKE);
			// Refresh when nothing has been rendered yet, or when the span changed outside a
			// gesture, but never while a task is running.
			if ((pathBitmap == null || (latSpan != mapView.getLatitudeSpan() && !action)) && !downloading) {
				downloading = true;
				startDownloading(projection, mapView, canvas, canvasRect);
			}
			
			
			// Hand over only finished renders, then clear the flag so the handover happens once
			// per render.
			if (pathBitmap != null && allPaths) {
				pmap = pathBitmap;
				allPaths = false;
			}


			// Draw map
			if (wmsBitmap != null && !downloading) {
				// Skipped while a refresh runs, so the old WMS image is hidden until the new one
				// and its bounds are both set.
				canvas.drawBitmap(wmsBitmap, canvasRect, mapRect, paint);
			}

			
			/*
			 * DRAW CACHED PATHS BITMAP
			 */
			if (pmap != null && mapStartPosition != null) {
				canvas.drawBitmap(pmap, canvasRect, mapRect2, paint);
			}

			// Perform the refresh to have it on the screen
			mapView.postInvalidate();
		}

	}

	/**
	 * Renders every segment of the rows for zoomLevel that crosses the visible area into a new
	 * map-sized bitmap, then records the span and corners it was drawn for.
	 */
	private synchronized void drawBitmap(Canvas canvas, MapView mapView) {
		/*
		 * CREATE CANVAS FOR BITMAP
		 */
		Canvas offscreencanvas = new Canvas();
		pathBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		offscreencanvas.setBitmap(pathBitmap);

		// The zoom level is appended as the last URI path segment to pick the rows.
		Uri uri = Uri.parse(GLdatabaseProvider.TRAFFIC_ZL_URI.toString() + "/" + zoomLevel);
		c = context.getContentResolver().query(uri, GLdatabaseHelper.TRAFFIC_PROJECTION, null, null, "");
		c.moveToFirst();

		Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

		// Visible corners: the top-left has the larger latitude and smaller longitude, which the
		// min/max assignments below rely on.
		GeoPoint mTopLeft = projection.fromPixels(0, 0);
		GeoPoint mBottomRight = projection.fromPixels(canvasRect.width(), canvasRect.height());

		/*
		 * DRAW PATHS
		 */
		while (!c.isAfterLast()) {
			allPaths = false;
			boolean affiche = false;
			boolean suite = false;
			// Each row holds comma-separated latitudes and longitudes paired by index, and each
			// consecutive pair forms one segment.
			String[] latitudes = c.getString(c.getColumnIndex("latitude")).split(",");
			String[] longitudes = c.getString(c.getColumnIndex("longitude")).split(",");
			String color = c.getString(c.getColumnIndex("color"));

			int latitudeMax = mTopLeft.getLatitudeE6();
			int latitudeMin = mBottomRight.getLatitudeE6();

			int longitudeMin = mTopLeft.getLongitudeE6();
			int longitudeMax = mBottomRight.getLongitudeE6();

			Path path = new Path();
			for (int i = 0; i < latitudes.length; i++) {
				// The last index has no successor, so n points give n-1 segments.
				if ((i + 1) < latitudes.length) {
					// Degrees become E6 integers, so 45.75 becomes 45750000, matching the GeoPoint
					// bounds.
					boolean result = interesectRect(longitudeMin, latitudeMin, longitudeMax, latitudeMax,
					// get coordinates here
							(int) (MapsDemoActivity.parseFloat(longitudes[i]) * 1E6), (int) (MapsDemoActivity.parseFloat(latitudes[i]) * 1E6),
							// get coordinates here
							(int) (MapsDemoActivity.parseFloat(longitudes[i + 1]) * 1E6),
							(int) (MapsDemoActivity.parseFloat(latitudes[i + 1]) * 1E6));
					if (result) {
						Point startPoint = new Point();
						Point endPoint = new Point();

						projection.toPixels(new GeoPoint((int) (MapsDemoActivity.parseFloat(latitudes[i]) * 1E6),
								(int) (MapsDemoActivity.parseFloat(longitudes[i]) * 1E6)), startPoint);
						projection.toPixels(new GeoPoint((int) (MapsDemoActivity.parseFloat(latitudes[i + 1]) * 1E6),
								(int) (MapsDemoActivity.parseFloat(longitudes[i + 1]) * 1E6)), endPoint);

						// A visible segment that does not follow a visible one starts a contour;
						// one that does is appended with lineTo.
						if (!suite) {
							path.moveTo(startPoint.x, startPoint.y);
						}

						path.lineTo(endPoint.x, endPoint.y);
						affiche = true;
					}
					// Remembers this segment's visibility so the next visible one continues the
					// same contour.
					suite = result;
				}
			}
			// Rows with no visible segment are not stroked.
			if (affiche) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4.0f);
				paint.setAntiAlias(true);

				// The row's color code picks one of three stroke colors, and any other code gets a
				// fourth.
				if (color.contentEquals("V")) {
					paint.setColor(0xFF33FF44);
				} else if (color.contentEquals("O")) {
					paint.setColor(0xFFFF0000);
				} else if (color.contentEquals("R")) {
					paint.setColor(0xFFF67E30);
				} else {
					paint.setColor(0xFF777777);
				}
				offscreencanvas.drawPath(path, paint);
			}
			c.moveToNext();
		}
		c.close();

		// The span and corners are recorded only after all rows are drawn, so they describe this
		// bitmap.
		latSpan = mapView.getLatitudeSpan();
		mapStartPosition = projection.fromPixels(0, 0);
		allPaths = true;
		ptopLeft = mTopLeft;
		pbottomRight = mBottomRight;
	}

	private synchronized void startDownloading(final Projection projection, final MapView mapView, final Canvas canvas, final Rect canvasRect) {
		new AsyncTask() {
			// Corners are captured when the task is created, on the drawing thread, so the request
			// and the recorded bounds match.
			private GeoPoint newTopLeft = projection.fromPixels(0, 0);
			private GeoPoint newBottomRight = projection.fromPixels(canvasRect.width(), canvasRect.height());

			@Override
			protected Object doInBackground(Object... params) {
				try {
					// BBOX order is bottom-right latitude, top-left longitude, top-left latitude,
					// bottom-right longitude. Locale.US keeps a dot as the decimal separator.
					String url = String.format(Locale.US, baseUrl, //
							MICRO * newBottomRight.getLatitudeE6(), //
							MICRO * newTopLeft.getLongitudeE6(), //
							MICRO * newTopLeft.getLatitudeE6(), //
							MICRO * newBottomRight.getLongitudeE6(), //
							canvasRect.width(), //
							canvasRect.height());

					InputStream input = new URL(url).openStream();
					try {
						wmsBitmap = BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}
					drawBitmap(canvas, mapView);
					// New bounds are set only after the image and the paths are ready, so draw
					// never scales a new image to old bounds.
					topLeft = newTopLeft;
					bottomRight = newBottomRight;
				} catch (Exception e) {
					// On failure the old images and bounds stay, and the flag is still cleared so
					// a later draw can retry.
					e.printStackTrace();
				} finally {
					// Cleared under the lock that draw holds, so a draw that read the old bounds
					// still finds the flag set and skips the new image.
					synchronized (GLTraffic2Overlay_old.this) {
						downloading = false;
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Clips the segment's x-range to the rectangle, computes y on the line at both clipped ends,
	 * and reports overlap of that y-range with the rectangle. For a rectangle of 0..10 by 0..10
	 * and a segment from (5,20) to (15,30), x clips to 5..10 and y gives 20..25. The y-range then
	 * clamps to 20..10, so the result is false.
	 */
	private boolean interesectRect(int rectMinX, int rectMinY, int rectMaxX, int rectMaxY, int p1x, int p1y, int p2x, int p2y) {
		int minX = p1x;
		int maxX = p2x;

		if (p1x > p2x) {
			minX = p2x;
			maxX = p1x;
		}
		if (maxX > rectMaxX) {
			maxX = rectMaxX;
		}

		if (minX < rectMinX) {
			minX = rectMinX;
		}

		if (minX > maxX) {
			return false;
		}

		// Find the intersection of the segment's and rectangle's y-projections

		double minY = p1y;
		double maxY = p2y;

		double dx = p2x - p1x;

		// A vertical segment has no slope, so its endpoint y values are kept as the range.
		if (Math.abs(dx) > 0.0000001) {
			double a = (p2y - p1y) / dx;
			double b = p1y - a * p1x;
			minY = a * minX + b;
			maxY = a * maxX + b;
		}

		if (minY > maxY) {
			double tmp = maxY;
			maxY = minY;
			minY = tmp;
		}

		if (maxY > rectMaxY) {
			maxY = rectMaxY;
		}

		if (minY < rectMinY) {
			minY = rectMinY;
		}

		if (minY > maxY) {
			return false;
		}
		return true;
	}
}

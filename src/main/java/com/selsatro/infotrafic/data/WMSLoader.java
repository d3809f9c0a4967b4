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

/**
 * 
 * Classe de chargement du flux WMS gérant l'affichage de la couche
 * 
 */
public class WMSLoader extends Overlay {
	
	protected GeoPoint bottomRight = new GeoPoint(0, 0);
	protected GeoPoint topLeft = new GeoPoint(0, 0);
	protected Paint paint = new Paint();
	protected BitmapFactory.Options options = null;
	protected Context context;
	protected int zoomLevel;
	private String baseUrl="https://download.data.selsatro.com/wms/infotrafic?&SERVICE=WMS&LAYERS=pvoamenagementcyclable&FORMAT=image/png&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";
	static float MICRO=(float) 1E-6;
	
	// Variable qui empêche le lancement de la connexion si une connexion est déjà en cours
	boolean downloadingMap = false;
	
	Bitmap mapOverlay;
	
	/**
	 * Constructeur
	 * 
	 * @param _context
	 */
	public WMSLoader(Context _context) {
		
		/*
		 * Définir le niveau de transparence (192 = 75%, 0= 100%)
		 */
		paint.setAlpha(192);
		
		this.context = _context;

		/* Set paint style */
		paint.setStyle(Paint.Style.STROKE);
		
		options = new BitmapFactory.Options();
		// ARGB_4444 keeps the alpha channel for the transparent PNG and uses half the memory of
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
	}
	
	/**
	 * Init de la couche WMS
	 * 
	 * @param _url
	 */
	public void init(String _url) {
		// The URL goes through String.format. It must hold four %f, for the box, then two %d, for
		// the width and height, in that order.
		this.baseUrl = _url;
	}
	
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		if(!shadow) {
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        
	        final int width = display.getWidth();
	        final int height = display.getHeight();
			
			Rect mapRect = new Rect(0, 0, width, height);
			// These are the last downloaded box's corners in current pixels. The old bitmap stays
			// shifted and scaled under pans and zooms until a new one arrives.
			Rect screenRect = getScreenRect(mapView.getProjection().toPixels(topLeft, null), mapView.getProjection().toPixels(bottomRight, null));
			int currentZoomLevel = mapView.getZoomLevel();
			// Skip the fetch while one is running, or when the zoom is unchanged and the last box
			// still covers the whole screen.
			if (downloadingMap || (currentZoomLevel == zoomLevel && screenRect.contains(mapRect))) {
				
			} else {
				zoomLevel = currentZoomLevel;
				downloadingMap = true;
				Log.d("MapsDemoActivity", "Définition de la taille de la carto (largeur)  : " + mapView.getWidth());
				Log.d("MapsDemoActivity", "Définition de la taille de la carto (hauteur) : " + mapView.getHeight());
				startDownloading(mapView.getProjection(), mapRect, mapView);
			}
			if (null != mapOverlay) {
				// The whole bitmap, fetched at screen size, is stretched into where its box now
				// falls.
				canvas.drawBitmap(mapOverlay, mapRect, screenRect, paint);
			} 
			// This keeps draw being called, so a finished download gets drawn with no other
			// trigger.
			mapView.postInvalidate();
		}
	}

	/**
	 * Définition du rectangle de la couche graphique
	 * 
	 * @param topLeftPx
	 * @param bottomRightPx
	 * @return
	 */
	protected Rect getScreenRect(Point topLeftPx, Point bottomRightPx) {
		return new Rect(topLeftPx.x, topLeftPx.y, bottomRightPx.x, bottomRightPx.y);
	}
	
	/**
	 * Chargement de la carto à partir du protocole WMS
	 * 
	 * @param projection
	 * @param mapRect
	 * @param mapView
	 */
	private void startDownloading(final Projection projection, final Rect mapRect, final MapView mapView) {
		new AsyncTask<Object, Object, Object>() {
			// The corners are taken when the task is created, so the request matches the screen at
			// that moment.
			GeoPoint newTopLeft = projection.fromPixels(0, 0);
			GeoPoint newBottomRight = projection.fromPixels(mapRect.width(), mapRect.height());

			@Override
			protected Object doInBackground(Object... params) {
				try {
					
			        // The default URL uses WMS 1.3.0 with EPSG:4326, where the axis order is
			        // latitude then longitude. The box is therefore min lat, min lon, max lat, max
			        // lon, which here means bottom-right latitude, top-left longitude, top-left
			        // latitude, bottom-right longitude. MICRO turns 45750000 into 45.75.
			        String url = String.format (Locale.US, baseUrl,		// Locale.US is needed for French locale decimal separator
			        		MICRO*newBottomRight.getLatitudeE6(), MICRO*newTopLeft.getLongitudeE6(),
			        		MICRO*newTopLeft.getLatitudeE6(), MICRO*newBottomRight.getLongitudeE6(),
			        		mapRect.width(), mapRect.height());
			        
			        Log.e("MapsDemoActivity", "flux wms: "+url);
			        
					InputStream in = new URL(url).openStream();
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
					
					// The corners change only when the fetch and decode throw nothing, and with
					// mapOverlay under the lock that draw holds, keeping them paired.
					synchronized (WMSLoader.this) {
						mapOverlay = bitmap;
						topLeft = newTopLeft;
						bottomRight = newBottomRight;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// This also runs after a failure, so the next draw retries.
				downloadingMap = false;
			}

		}.execute();

	}
}

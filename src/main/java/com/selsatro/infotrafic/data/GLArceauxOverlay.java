/*
 * Overlays one server-rendered WMS image on the map, fetched for the visible area and stretched
 * over the screen pixels of the geographic corners it was fetched for. draw compares those corners
 * and the zoom level with the current view; when either no longer fits, it starts a background
 * request that builds the URL, decodes the image and swaps image and corners together.
 * downloadingMap keeps at most one request in flight.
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

public class GLArceauxOverlay extends Overlay {

	
	/**
	 * Converts GeoPoint's E6 integers to degrees, e.g. a latitude of 45750000 becomes 45.75.
	 */
	static float MICRO=1e-6f;
	Bitmap mapOverlay;
	// Position du bord droit en bas
	protected GeoPoint bottomRight=new GeoPoint(0,0);
	// Position du bord gauche haut
	protected GeoPoint topLeft=new GeoPoint(0,0);
	// gestion zoom / dézoom
	protected int zoomLevel;
	// pinceau de peinture pour coller l'image sur la carte
	protected Paint paint = new Paint();
	protected BitmapFactory.Options options = null;
	private String baseUrl="https://download.data.selsatro.com/wms/infotrafic?&SERVICE=WMS&LAYERS=pvostationnementvelo_640&FORMAT=image/png&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";
	boolean downloadingMap = false;
	protected Context context; 
	
	public GLArceauxOverlay(Context _context) {
		paint.setAlpha(192);
		this.context = _context;
		paint.setStyle(Paint.Style.STROKE);
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;	
	}
	
	/**
	 * The template must keep four %f then two %d, filled as south latitude, west longitude, north
	 * latitude, east longitude, width, height.
	 */
	public void init(String _url)
	{
		baseUrl=_url;
	}
	
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow == false) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			int width = display.getWidth(); 
			int height = display.getHeight();
			Rect canvasRect = new Rect(0, 0, width, height);
			Rect mapRect = getScreenRect(mapView.getProjection().toPixels(topLeft, null),
				mapView.getProjection().toPixels(bottomRight, null));
			int currentZoom = mapView.getZoomLevel();
			// Both corners start at (0,0), so the first mapRect is empty and the first draw always
			// requests an image; later, any zoom change or any pan that uncovers a screen edge
			// does.
			if(currentZoom!=zoomLevel || !mapRect.contains(canvasRect)) {
				 if (!downloadingMap) {
			        	zoomLevel=currentZoom;
			        	downloadingMap=true;
			        	startDownloading(mapView.getProjection(),canvasRect,mapView);       		
			        }	        	
	        }
	        if(mapOverlay != null)
	        {
	        	// The source rectangle is the display size, which is also the requested image
	        	// size, so the whole image is scaled onto its corners' current projection.
	        	canvas.drawBitmap(mapOverlay, canvasRect, mapRect, paint);
	        }
	        // Requesting a redraw on every pass keeps draw re-running, which is how a finished
	        // download gets shown.
	        mapView.postInvalidate();
		}
	}
	
	protected Rect getScreenRect(Point p1,Point p2)
	{
		
		return new Rect(p1.x,p1.y,p2.x,p2.y);
	}

	private void startDownloading(final Projection projection,final Rect canvasRect,final MapView mapView) {
		 new AsyncTask(){
			 	// These initialisers run when the task is built, on the drawing thread, so the
			 	// corners describe the view at request time even if the user pans meanwhile.
			 	GeoPoint newTopLeft = projection.fromPixels(0,0);
			 	GeoPoint newBottomRight=projection.fromPixels(canvasRect.width(),canvasRect.height());
				@Override
				protected Object doInBackground(Object... params) {
					try{
		                // Locale.US forces a dot decimal separator in the BBOX numbers.
		                String url=String.format(Locale.US,baseUrl,MICRO*newBottomRight.getLatitudeE6(),
		        				MICRO*newTopLeft.getLongitudeE6(),MICRO*newTopLeft.getLatitudeE6(),
		        				MICRO*newBottomRight.getLongitudeE6(),canvasRect.width(),canvasRect.height());
		                
		                Log.e("MapsDemoActivity", "URL WMS : "+url);
		                InputStream input = new URL(url).openStream();
		                Bitmap bitmap;
		                try {
		                	bitmap = BitmapFactory.decodeStream(input,null,options);
		                } finally {
		                	input.close();
		                }
		                // The corners are updated only after a decode, so a failed request keeps
		                // the previous image and bounds together; and with the image under the
		                // lock that draw holds, so no draw sees one without the other.
		                synchronized (GLArceauxOverlay.this) {
		                	GLArceauxOverlay.this.mapOverlay = bitmap;
		                	GLArceauxOverlay.this.topLeft = newTopLeft;
		                	GLArceauxOverlay.this.bottomRight = newBottomRight;
		                }
		            }catch(Exception e){
		            	Log.e("MapsDemoActivity", "Erreur sur la récupération du wms des arceaux");
		                e.printStackTrace();
		            }
					return null;
				}
				@Override
				protected void onPostExecute(Object result) {
					// Cleared whether or not the request succeeded, so a failure is retried on the
					// next draw.
					downloadingMap = false;
				}

			}.execute();
	}

}

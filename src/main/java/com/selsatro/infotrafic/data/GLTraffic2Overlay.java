/*
 * Draws coloured traffic polylines over a MapView by rendering them into screen-sized bitmaps, one
 * per cached map tile. Rows come from a content-provider cursor that is queried again for each
 * zoom level and whenever the traffic content changes. On each draw, the overlay finds which
 * cached tiles cover the four screen corners. It creates neighbouring tiles for any uncovered
 * corner and paints the ready ones. Each tile renders its bitmap in an AsyncTask, and the shared
 * downloading flag lets only one render start at a time. Tiles are then marked ready by a non-zero
 * timestamp.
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
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.selsatro.infotrafic.MapsDemoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fourni les chemins à afficher par le map
 */
public class GLTraffic2Overlay extends Overlay implements LoaderManager.LoaderCallbacks<Cursor> {
	
	static float MICRO = 0.000001F;
	
	protected Paint paint = new Paint();
	/**
	 * Rows used by every tile render; replaced on zoom change, loader completion and content
	 * change, and null until the first of these.
	 */
	private Cursor cursor = null;
	private Cursor crn = null;
	private int latSpan = 0;//on mémorise l'étendue en latitude pour détecter les zooms
	
	
	
	// Projection et niveau de zoom courant
	protected Projection projection = null;
	/**
	 * Zoom level the cache was built for; 0 until draw has seen a stable latitude span, so the
	 * first draw always takes the zoom-change branch.
	 */
	protected int zoomLevel = 0;
	
	/**
	 * Tiles in creation order; draw indexes them by position, so entries are never removed, only
	 * cleared.
	 */
	private ArrayList<PieceOfMap> mapCache = null;

	
	
	/**
	 * Shared by the overlay and all tiles: true while one render task runs, which blocks new
	 * renders and new tile creation in draw.
	 */
	private boolean downloading = false;
	
	private MapView mapView = null;

	/**
	 * Kept in step with mapCache.size() by every add and reset; draw only logs when the two
	 * differ.
	 */
	private int nbelem = 0;//nombre d'éléments du cache
	
	/**
	 * Last canvas size seen by draw; makeBitmap sizes each tile bitmap to it, so a bitmap matches
	 * the screen it was made for.
	 */
	private int mapViewWidth = 0;
	private int mapViewHeight = 0;
	
	protected Context context; 
	
	/**
	 *  Constructeur
	 * @param _context
	 */
	public GLTraffic2Overlay(Context _context) {
		paint.setAlpha(0);
		context = _context;
		paint.setStyle(Paint.Style.STROKE);
		// The loader is run synchronously here, so the constructor blocks until the query returns;
		// its onContentChanged later swaps the overlay cursor.
		GLCursorLoader cl = new GLCursorLoader(_context);
		cl.setUri(GLdatabaseProvider.TRAFFIC_URI);
		cl.setProjection(GLdatabaseHelper.TRAFFIC_PROJECTION);
		cl.setSortOrder("");
		crn = cl.loadInBackground();
	}



	/**
	 * Nettoie le cache
	 */
	public void clean() {
		// Replaces the list without recycling the old bitmaps; nbelem is reset to keep the size
		// check in draw quiet.
		mapCache = new ArrayList<PieceOfMap>();
		nbelem = 0;
		System.gc();
	}
	
	
	
	/**
	 * Both cases are empty, so every touch is handled by the default Overlay behaviour.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return super.onTouchEvent(e, mapView);
	}
	

	/**
	 * Converti deux positions en pixels en rectangle au dessus duquel il faudra afficher une portion de la carte.
	 * @param p1 : coin supérieur gauche
	 * @param p2 : coin inférieur droit
	 * @return le rectangle représentant la portion de carte à afficher
	 */
	protected Rect getScreenRect(Point p1, Point p2) {
		// Assumes p1 is the top-left and p2 the bottom-right pixel; no ordering is enforced.
		return new Rect(p1.x, p1.y, p2.x, p2.y);
	}

	
	/**
	 * refraichi la carte en mettant les marqueurs de chaque portion de carte à jour
	 * @param force vrai si la rafraichissement doit être fait même si le délai entre 2 rafraichissement automatique n'est pas atteint 
	 */
	public void refresh(boolean force) {
		// Zeroing a tile's timestamp marks it stale, so its next getPath call starts a new render.
		long now = (new Date()).getTime();
		Log.d("MapsDemoActivity", "refresh...");
		
		int i = 0;
		try {
			for(i = 0; i < mapCache.size(); i++) {
				// Parsed as force || (older than 180000 ms and autoRefresh), so a forced refresh
				// ignores the autoRefresh setting.
				if( force || ((now - mapCache.get(i).timestamp) > 180000) && MapsDemoActivity.autoRefresh) { // 3 min  == pour rafraichir automatiquement
					
					Log.d("MapsDemoActivity", "refresh...");
					mapCache.get(i).timestamp = 0;
				}
			}			
			mapView.postInvalidate();
		} catch (NullPointerException e) {
			Log.e("MapsDemoActivity", "mapCache n'est pas initialisé.");
		}
		
	}
	
	
	public void refresh() {
		refresh(false);
	}
	
	
	/**
	 * Called on the UI thread for every frame; it both maintains the tile cache and paints it.
	 */
	@Override
	public void draw(Canvas canvas, MapView _mapView, boolean shadow) {
		// Hides the activity progress indicator once the service reports it is idle.
		if(! MapsDemoActivity.mService.isWorking()) {
			MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(false);
		}
		
		if(mapView == null) {
			mapView = _mapView;
		}
		
		// Nothing is drawn in the shadow pass.
		if (!shadow) {
			mapViewHeight = canvas.getHeight();
			mapViewWidth = canvas.getWidth();
			paint.setStyle(Paint.Style.STROKE);
			//On est déjà au bon zoom, ont travail
			if (zoomLevel == mapView.getZoomLevel()) {
				// canvasRect is the whole screen; its four corners decide which tiles must be
				// visible.
				projection = mapView.getProjection();
				Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				int topLeft = -1;
				int topRight = -1;
				int bottomLeft = -1;
				int bottomRight = -1;
				int i;
				if( nbelem != mapCache.size()) {
					Log.e("MapsDemoActivity", "cache size problem...");
				}
				
				// A later tile that also covers a corner overwrites the earlier index, so the last
				// match wins. Tiles covering no corner lose their in-memory bitmap, but they keep
				// their file so they can be reloaded later.
				for (i = 0; i < mapCache.size(); i++) {
					mapCache.get(i).alreadyDisplayed = false;
					Boolean contains = false;
					// Rect.contains excludes the right and bottom edges, so the right and bottom
					// corners are tested one pixel inside.
					if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.top)) {
						topLeft = i;
						contains = true;
					}
					if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.bottom -1)) {
						bottomLeft = i;
						contains = true;
					}
					if (mapCache.get(i).contains(mapView, canvasRect.right -1 , canvasRect.top)) {
						topRight = i;
						contains = true;
					}
					if (mapCache.get(i).contains(mapView, canvasRect.right -1 , canvasRect.bottom -1)) {
						bottomRight = i;
						contains = true;
					}
					if(! contains) {
						mapCache.get(i).cleanCache();
					}
				}
				// With an empty cache, the first tile is exactly the current screen. Returning
				// here leaves the neighbours to later frames.
				if (i == 0) {
					//Le cache est vide
					mapCache.add(new PieceOfMap(projection.fromPixels(canvasRect.left , canvasRect.top), projection.fromPixels(canvasRect.right, canvasRect.bottom), projection));
					nbelem++;
					return;
				}
				// Skipped while a render runs: the new tiles would not start rendering now, and
				// getPath renders them later.
				if (!downloading) {
					// On chope la partie du cache manquante
					if (topLeft == -1) {
						// Each missing corner gets a copy of a known tile's screen rectangle
						// shifted by one canvas width and/or height, trying the other corners in a
						// fixed order. For example, a bottom-left tile at (-100,300)-(380,1100) on
						// a 480x800 screen gives a top-left tile at (-100,-500)-(380,300). The new
						// index is used by the corners handled after it.
						Rect mapRect = null;
						if (bottomLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x, ptopLeft.y - canvasRect.height(), pbotRight.x, pbotRight.y - canvasRect.height());
						} else if (topRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y, pbotRight.x - canvasRect.width(), pbotRight.y);
						} else if (bottomRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y - canvasRect.height(), pbotRight.x - canvasRect.width(),
									pbotRight.y - canvasRect.height());
						}
						if (mapRect != null) {
							mapCache.add(new PieceOfMap(projection.fromPixels(mapRect.left, mapRect.top), projection.fromPixels(mapRect.right,
									mapRect.bottom), projection));
							topLeft = mapCache.size() - 1;
							nbelem++;
						}
					}
					if (topRight == -1) {
						Rect mapRect = null;
						if (bottomLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y - canvasRect.height(), pbotRight.x + canvasRect.width(),
									pbotRight.y - canvasRect.height());
						} else if (topLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y, pbotRight.x + canvasRect.width(), pbotRight.y);
						} else if (bottomRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x, ptopLeft.y + canvasRect.height(), pbotRight.x, pbotRight.y + canvasRect.height());
						}
						if (mapRect != null) {
							mapCache.add(new PieceOfMap(projection.fromPixels(mapRect.left, mapRect.top), projection.fromPixels(mapRect.right,
									mapRect.bottom), projection));
							topRight = mapCache.size() - 1;
							nbelem++;
						}
					}
					if (bottomLeft == -1) {
						Rect mapRect = null;
						if (topLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x, ptopLeft.y + canvasRect.height(), pbotRight.x, pbotRight.y + canvasRect.height());
						} else if (topRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y + canvasRect.height(), pbotRight.x - canvasRect.width(),
									pbotRight.y + canvasRect.height());
						} else if (bottomRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y, pbotRight.x - canvasRect.width(), pbotRight.y);
						}
						if (mapRect != null) {
							mapCache.add(new PieceOfMap(projection.fromPixels(mapRect.left, mapRect.top), projection.fromPixels(mapRect.right,
									mapRect.bottom), projection));
							bottomLeft = mapCache.size() - 1;
							nbelem++;
						}
					}
					if (bottomRight == -1) {
						Rect mapRect = null;
						if (bottomLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y, pbotRight.x + canvasRect.width(), pbotRight.y);
						} else if (topLeft != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y + canvasRect.height(), pbotRight.x + canvasRect.width(),
									pbotRight.y + canvasRect.height());
						} else if (topRight != -1) {
							Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
							Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
							mapRect = new Rect(ptopLeft.x, ptopLeft.y + canvasRect.height(), pbotRight.x, pbotRight.y + canvasRect.height());
						}
						if (mapRect != null) {
							mapCache.add(new PieceOfMap(projection.fromPixels(mapRect.left, mapRect.top), projection.fromPixels(mapRect.right,
									mapRect.bottom), projection));
							bottomRight = mapCache.size() - 1;
							nbelem++;
						}
					}
				}

				//On dessine l'ensemble des portions de carte nécessaires
				int getter = 0;
				// getter tracks the tile being drawn, so a failure marks that tile stale and it is
				// rendered again.
				try {
					// getPath returns true only once per frame for a ready tile, so a tile
					// covering several corners is drawn once. The source is canvasRect because the
					// bitmap was made at screen size.
					if (topLeft != -1 && mapCache.get(topLeft).getPath()) {
						getter = topLeft;
						Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(topLeft).mapTopLeft, null),
								mapView.getProjection().toPixels(mapCache.get(topLeft).mapBottomRight, null));
						canvas.drawBitmap(mapCache.get(topLeft).getBitmap(), canvasRect, mapRect, paint);
					}
					if (topRight != -1 && mapCache.get(topRight).getPath()) {
						getter = topRight;
						Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(topRight).mapTopLeft, null),
								mapView.getProjection().toPixels(mapCache.get(topRight).mapBottomRight, null));
						canvas.drawBitmap(mapCache.get(topRight).getBitmap(), canvasRect, mapRect, paint);
					}
					if (bottomLeft != -1 && mapCache.get(bottomLeft).getPath()) {
						getter = bottomLeft;
						Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapTopLeft, null),
								mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapBottomRight, null));
						canvas.drawBitmap(mapCache.get(bottomLeft).getBitmap(), canvasRect, mapRect, paint);
					}
					if (bottomRight != -1 && mapCache.get(bottomRight).getPath()) {
						getter = bottomRight;
						Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(bottomRight).mapTopLeft, null),
								mapView.getProjection().toPixels(mapCache.get(bottomRight).mapBottomRight, null));
						canvas.drawBitmap(mapCache.get(bottomRight).getBitmap(), canvasRect, mapRect, paint);
					}
				} catch (Exception e) {
					mapCache.get(getter).timestamp = 0;
					e.printStackTrace();
				}

			} else {
				// latSpan holds the last seen latitude span. The new zoom level is applied only once
				// two successive draws report the same span, so the cache is not rebuilt in the
				// middle of a zoom.
				if(latSpan != mapView.getLatitudeSpan()) { //on attend que l'étendue en latitude soit stable avant de changer de niveau de zoom
					// The first draw after a zoom change only records the span; the rebuild
					// happens on the next draw whose span is unchanged.
					latSpan = mapView.getLatitudeSpan();
				} else {
					// All bitmaps are recycled and the list is emptied, so the next draw starts
					// from a single screen-sized tile for the new zoom.
					zoomLevel = mapView.getZoomLevel();
					if(mapCache != null) {
						for (int i = 0; i < mapCache.size(); i++) {
							mapCache.get(i).cleanCache();
						}
						
						
					}
					mapCache = new ArrayList<PieceOfMap>();
					nbelem = 0;
					// The traffic rows are queried for this zoom level by appending it to the zoom
					// URI path.
					Uri uri = Uri.parse(GLdatabaseProvider.TRAFFIC_ZL_URI.toString() + "/" + zoomLevel);
					cursor = context.getContentResolver().query(uri, GLdatabaseHelper.TRAFFIC_PROJECTION, null, null, "");
					mapView.getController().setZoom(zoomLevel);
					try {					
						// Pauses the UI thread for 250 ms after setting the zoom.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	


	/**
	 * Portion de la carte à affichée dans le calque
	 *
	 */
	private class PieceOfMap {
		
		/**
		 * Rendered bitmap in memory; null before rendering and after cleanCache, when getBitmap
		 * reloads it from the file.
		 */
		public Bitmap paths = null;
		/**
		 * Render time in ms. It is 0 until rendered or when marked stale, and it also names the
		 * cache file.
		 */
		private long timestamp = 0;
		/**
		 * Projection captured when the tile was created; makeBitmap converts to pixels through it.
		 */
		private Projection myProjection = null;
		/**
		 * Reset for every tile at the start of each draw; getPath sets it so a tile is drawn at
		 * most once per frame.
		 */
		public boolean alreadyDisplayed = false;
		
		
		/**
		 * Geographic corners of the tile; the tile keeps these coordinates while the screen moves,
		 * and its rectangle is reprojected each frame.
		 */
		public GeoPoint mapTopLeft;
		public GeoPoint mapBottomRight;
		
		/**
		 * @param _topLeft
		 * @param _bottomRight
		 * @param p 
		 */
		public PieceOfMap(GeoPoint _topLeft, GeoPoint _bottomRight, Projection p) {
			mapTopLeft = _topLeft;
			mapBottomRight = _bottomRight;
			myProjection = p;
			
			// Only one tile renders at a time; a tile created while another renders keeps
			// timestamp 0 until getPath starts it.
			if (!downloading) {
				downloading = true;
				new AsyncTask() {
					protected Object doInBackground(Object... params) {
						makeBitmap();
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						downloading = false;
						mapView.postInvalidate();
					}
				}.execute();
			}
		}
		
		
		
		
		/* Construit le bitmap des chemins
		 * 
		 */
		protected void makeBitmap() {
			try {
				
				// The cursor is shared by all pieces and rewound for each bitmap. It is read once
				// here, so a zoom or content change that replaces it does not switch rows midway.
				Cursor cursor = GLTraffic2Overlay.this.cursor;
				// The cursor is rewound for every tile render; a null cursor ends in the generic
				// catch, with timestamp left unchanged.
				cursor.moveToFirst();
				Canvas offscreencanvas = new Canvas();
				// ARGB_4444 halves the memory of each screen-sized bitmap compared with ARGB_8888.
				Bitmap pathBitmap = Bitmap.createBitmap(mapViewWidth, mapViewHeight, Bitmap.Config.ARGB_4444);
				offscreencanvas.setBitmap(pathBitmap);	
				while (!cursor.isAfterLast()) {

					boolean affiche = false;
					String color = cursor.getString(cursor.getColumnIndex("color"));
					// Rows with an empty or null colour are skipped.
					if (color != null && color.length() > 0) {
						int latitudeMax = mapTopLeft.getLatitudeE6();
						int latitudeMin = mapBottomRight.getLatitudeE6();
						int longitudeMin = mapTopLeft.getLongitudeE6();
						int longitudeMax = mapBottomRight.getLongitudeE6();
						// Each row stores its polyline as comma-separated latitude and longitude
						// lists; rows whose lists differ in length are ignored.
						String[] latitudes = cursor.getString(cursor.getColumnIndex("latitude")).split(",");
						String[] longitudes = cursor.getString(cursor.getColumnIndex("longitude")).split(",");
						Path path = new Path();
						if (latitudes.length == longitudes.length) {
							for (int i = 0; i < latitudes.length; i++) {
								if (i + 1 < latitudes.length) {

									// Degrees are scaled to micro-degrees to match the GeoPoint E6
									// bounds, for example 2.352222 becomes 2352222.
									int longitude1 = (int) (MapsDemoActivity.parseFloat(longitudes[i]) * 1E06);
									int longitude2 = (int) (MapsDemoActivity.parseFloat(longitudes[i + 1]) * 1E06);
									int latitude1 = (int) (MapsDemoActivity.parseFloat(latitudes[i]) * 1E06);
									int latitude2 = (int) (MapsDemoActivity.parseFloat(latitudes[i + 1]) * 1E06);

									// Only segments that reach the tile's bounds are drawn; the
									// bounds use top-left latitude as maximum and bottom-right
									// latitude as minimum.
									if (interesectRect(longitudeMin, latitudeMin, longitudeMax, latitudeMax, longitude1, latitude1, longitude2, latitude2)) {	
										Point p1 = new Point();
										Point p2 = new Point();
										
										// Points are moved so that the tile's top-left lands on
										// the geo point at screen pixel (0,0). For example, with
										// the tile top at latitude 48900000 and the screen-origin
										// latitude 48950000, a point at 48880000 becomes 48930000,
										// which projects just below the bitmap top.
										GeoPoint coordRef = myProjection.fromPixels(0,0);
										
										int latitudeP1 = latitude1 - mapTopLeft.getLatitudeE6() + coordRef.getLatitudeE6();
										int longitudeP1 = longitude1 - mapTopLeft.getLongitudeE6() + coordRef.getLongitudeE6();
										int latitudeP2 = latitude2 - mapTopLeft.getLatitudeE6() + coordRef.getLatitudeE6();
										int longitudeP2 = longitude2 - mapTopLeft.getLongitudeE6() + coordRef.getLongitudeE6();
										myProjection.toPixels(new GeoPoint(latitudeP1 , longitudeP1), p1);
										myProjection.toPixels(new GeoPoint(latitudeP2 , longitudeP2), p2);
										
										
										
										// Only the first matching segment starts with moveTo; each
										// later matching segment continues the same path with
										// lineTo from the last point.
										if (!affiche) {
											path.moveTo(p1.x, p1.y);
										}
										path.lineTo(p2.x, p2.y);
										affiche = true;
									}

								}

							}
							if (affiche) {
								
								if (paint == null) {
									paint = new Paint();
								}
								
								paint.setStyle(Paint.Style.STROKE);
								paint.setStrokeWidth(4);
								paint.setAntiAlias(true);
								// Colour codes V, O and R give green, orange and red; any other
								// code is drawn grey.
								if (color.contentEquals("V")) {
									paint.setColor(0xff00df09);
								} else if (color.contentEquals("O")) {
									paint.setColor(0xffff8800);
								} else if (color.contentEquals("R")) {
									paint.setColor(0xffff0000);
								} else {
									paint.setColor(0xff777777);
								}
								offscreencanvas.drawPath(path, paint);
							}
						}

					}
					cursor.moveToNext();
				}

				// Setting the timestamp marks the tile ready for getPath and names the file
				// written next.
				timestamp = (new Date()).getTime();
				File path = context.getCacheDir();
				File file = new File(path, timestamp + ".tmp");
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality argument has no effect; the file lets getBitmap
				// restore the bitmap after cleanCache.
				pathBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
				out.close();
				paths = pathBitmap;
				downloading = false;
				
			} catch(OutOfMemoryError er) {
				// After a failure, the timestamp keeps its earlier value, so a tile that was never
				// rendered stays at 0 and getPath retries it.
				Log.e("MapsDemoActivity", "Erreur d'allocation mémoire ");
				er.printStackTrace();
			} catch(Exception e) {
				Log.e("MapsDemoActivity", "erreur sur la génération d'image GLTrafficOverlay");
				e.printStackTrace();
			}
		}


	
	/**
	 * Projects the tile's geo corners with the current map projection, so the test follows pans
	 * and is half-open on the right and bottom.
	 */
	public boolean contains(MapView mapView, int x, int y) {
			Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapTopLeft, null), mapView.getProjection().toPixels(mapBottomRight, null)); 
				
			return mapRect.contains(x, y);
		}
	
	
		/**
		 * Vrai si la portion est prête et pas encore affichée ; lance sa génération si elle n'est pas prête
		 */
		public boolean getPath() {
			// A ready tile answers true only once per frame. A stale tile starts a render when
			// none is running and answers false until the render finishes and a redraw is posted.
			if (timestamp != 0) {
				if (!alreadyDisplayed) {
					alreadyDisplayed = true;
					return true;
				} else {
					return false;
				}
				
			} else if(timestamp == 0 && !downloading ){
				downloading = true;
				new AsyncTask() {
					protected Object doInBackground(Object... params) {
						makeBitmap();
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						downloading = false;
						Log.e("MapsDemoActivity", "postInvalidate de getPath");
						mapView.postInvalidate();
					}
				}.execute();
			}
			return false;

		}

	
		
	/**
	 * Segment/rectangle overlap test: the segment's x-range is clipped to the rectangle, y is
	 * computed on the segment's line at the clipped ends, and the resulting y-range is compared
	 * with the rectangle's.
	 */
	private boolean interesectRect(int rectMinX, int rectMinY, int rectMaxX, int rectMaxY, int p1x, int p1y, int p2x, int p2y) {

		// Find min and max X for the segment
		int minX = p1x;
		int maxX = p2x;
		if (p1x > p2x) {
			minX = p2x;
			maxX = p1x;
		}
		// For example, with a rectangle of x 0..10 and y 0..10, the segment (-10,5)-(20,35) is
		// clipped to x 0..10.
		if (maxX > rectMaxX) {
			maxX = rectMaxX;
		}
		if (minX < rectMinX) {
			minX = rectMinX;
		}
		if (minX > maxX) {
			// X-projections do not intersect
			return false;
		}

		// Find corresponding min and max Y for min and max X we found before
		double minY = p1y;
		double maxY = p2y;

		double dx = p2x - p1x;

		// For a near-vertical segment, the endpoint y values are kept, avoiding division by a
		// near-zero dx. For the example above, a=1 and b=15, giving y 15..25.
		if (Math.abs(dx) > 1E-7) {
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

		// Find the intersection of the segment's and rectangle's y-ranges
		if (maxY > rectMaxY) {
			maxY = rectMaxY;
		}
		if (minY < rectMinY) {
			minY = rectMinY;
		}
		// In the example, minY is 15 and maxY is 10, so the segment misses the rectangle.
		if (minY > maxY) {
			// Y-projections do not intersect
			return false;
		}
		return true;
	}

	/**
	 * @return the bitmap
	 */
	public synchronized Bitmap getBitmap() {
		
		// The in-memory bitmap is used first; otherwise the file written by makeBitmap under the
		// current timestamp is decoded and kept.
		if(paths != null) {
			return paths;
		}
		File file = new File(context.getCacheDir(), timestamp + ".tmp");

		if(file.exists()) {
			InputStream is;
			try {
				is = new FileInputStream(file);
				
				paths = BitmapFactory.decodeStream(is);
				is.close();
				return paths;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch(NullPointerException e) {
				Log.e("MapsDemoActivity", "Null pointer exception sur getBitmap.");
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Null when the tile has no bitmap in memory and no file for its timestamp.
		return paths;
	}




		/**
		 * Nettoie le cache
		 */
		public void cleanCache() {
			// Only the in-memory bitmap is released; the timestamp and file are kept, so getPath
			// still reports the tile ready and getBitmap reloads it.
			if (paths != null) {
				paths.recycle();
				paths = null;
			}
		}


}
		
		
		
		
		
		

		/**
		 * Returns no loader; the overlay's only loader is built directly in the constructor.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			//Ne sert pas
			return null;
		}
		
		/**
		 * The result passed in is not used; the rows are queried again for the current zoom and
		 * every tile is forced to render again.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			Uri uri = Uri.parse(GLdatabaseProvider.TRAFFIC_ZL_URI.toString() + "/" + zoomLevel);
			cursor = context.getContentResolver().query(uri, GLdatabaseHelper.TRAFFIC_PROJECTION, null, null, "");
			refresh(true);
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			//Ne sert pas
		}
	
		
		
		
		
		/**
		 * Loader whose content-change callback swaps the overlay's cursor instead of reloading
		 * itself.
		 */
		protected class GLCursorLoader extends CursorLoader {
			
			/**
			 * @param context
			 */
			public GLCursorLoader(Context context) {
				super(context);
			}
			
			@Override
			public void onContentChanged () {
				Uri uri = GLdatabaseProvider.TRAFFIC_URI;
				// Queries the full traffic URI, not the zoom-specific one, keeping only rows with
				// a non-empty colour, then forces every tile to render again.
				cursor = context.getContentResolver().query(uri, GLdatabaseHelper.TRAFFIC_PROJECTION, "color <> '' ", null, "");
				refresh(true);
				super.onContentChanged();
			}
		}




	
}

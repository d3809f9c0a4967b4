/*
 * Overlays a map with traffic images fetched from a WMS server, one screen-sized image per tile,
 * and keeps those tiles aligned as the user pans. On each draw, the overlay finds which cached
 * tile covers each of the four screen corners. If no download is running, it adds at most one
 * neighbour tile for an uncovered corner. It then draws the tiles whose images are ready. Each
 * tile downloads its image once on a background task, saves it as a PNG in the cache directory and
 * reloads it from there after its bitmap has been freed. A zoom change empties the whole cache,
 * and the shared downloading flag allows only one download at a time.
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.selsatro.infotrafic.MapsDemoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Overlay drawing the traffic WMS tiles on the map
 */
public class GLwmsTraffic2Overlay extends Overlay {

	/**
	 * Number of degrees in one microdegree
	 */
	private final static float MICRO = (float) 1e-6;
	
	/**
	 * mapview of the application
	 * this is used to know what part of the map the user sees
	 */
	private MapView mapView = null;
	
	/**
	 * context of the activity. Used to get the cache directory for instance
	 */
	protected Context context = null;
	
	/**
	 * Latitude span of the map. Used to check whether the map was zoomed out or in
	 */
	private int latSpan = 0;
	/**
	 * Canvas size captured on the first non-shadow draw; it is also the pixel size requested from
	 * the WMS server, so each tile image matches one screen.
	 */
	private int mapViewWidth = 0;
	private int mapViewHeight = 0;
	/**
	 * Count of tiles added since the last reset; draw only compares it with mapCache.size() and
	 * logs a mismatch.
	 */
	private int nbelem = 0;
	
	/**
	 * Bottom right point of the map
	 */
	protected GeoPoint bottomRight = new GeoPoint(0, 0);
	
	/**
	 * Downloading flag. 
	 * true : a bitmap is being downloaded
	 * false : no bitmap is being downloaded
	 */
	private boolean downloading = false;

	/**
	 * Zoom level of the map view
	 */
	protected int zoomLevel = 0;
	
	/**
	 * Projection of the map view
	 */
	protected Projection projection = null;
	
	/**
	 * Bitmap factory options
	 * used to decode the cached bitmaps with a lighter pixel configuration
	 */
	private BitmapFactory.Options options = new BitmapFactory.Options();
	
	/**
	 * Paint object used to draw the bitmap (the paint knows about transparency etc...)
	 */
	protected Paint paint = new Paint(); 
	
	/**
	 * Base URL of the wms server
	 */
	private String baseUrl = "https://download.data.selsatro.com/wms/infotrafic?&SERVICE=WMS&LAYERS=pvotronconwebcriter&FORMAT=image/png&SLD=http://infotrafic.selsatro.com/files/PVOTRONCONWEBCRITER/PVOTRONCONWEBCRITER_640.sld&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";
	/**
	 * Tiles for the current zoom level, each covering one screen-sized geographic area. It is
	 * created by the zoom-change branch of draw or by clean(), and draw's tile logic expects it to
	 * exist.
	 */
	private ArrayList<WMSTile> mapCache = null;
	
	/**
	 * Constructor
	 * Initialize the following objects
	 * - paint
	 * - style of the paint
	 * - context
	 * - options of the bitmap
	 * 
	 * @param _context context of the activity
	 */
	public GLwmsTraffic2Overlay(Context _context) {
		// Alpha 192 of 255 makes the traffic layer partly transparent, so the base map stays
		// visible under it.
		paint.setAlpha(192);
		context = _context;
		paint.setStyle(Paint.Style.STROKE);
		// These options are used only in getBitmap, when a tile is reloaded from its cache file;
		// ARGB_4444 uses half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;  
	}

	/**
	 * Clean method
	 * This method resets the cache map
	 */
	public void clean() {
		// The old tiles' bitmaps are dropped without recycle(), and nbelem is reset so draw's size
		// check stays aligned.
		mapCache = new ArrayList<WMSTile>();
		nbelem = 0;
		System.gc();
	}
	
	/**
	 * getScreenRect method
	 * gets the Rect of what we see on the screen
	 * 
	 * @param topLeft point of the screen
	 * @param bottomRight point of the screen
	 * @return Rect information of the screen
	 */
	protected Rect getScreenRect(Point topLeft, Point bottomRight) {
		return new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}

	/**
	 * WMS tile class
	 */
	private class WMSTile {
		
		/**
		 * Bitmap of the tile
		 */
	    public  Bitmap      wms          = null;
	    
	    /**
	     * TimeStamp of the tile
	     */
	    private volatile long timestamp = 0l;
	    
	    /**
	     * tells us if the tile was already displayed
	     */
	    public boolean		alreadyDisplayed = false;
	    
	    /**
	     * Corners are kept as geographic points, not pixels, so each projection back to pixels
	     * follows the current pan position.
	     */
	    public  GeoPoint    mapTopLeft;
	    public  GeoPoint    mapBottomRight;

	    public WMSTile(GeoPoint topLeft, GeoPoint bottomRight, Projection projection) {
	       mapTopLeft       = topLeft;
	       mapBottomRight   = bottomRight;
	    }
	    
	    /**
	     * Projects the corners again on each call, so the answer holds for where the map is now;
	     * Rect.contains treats right and bottom as exclusive.
	     */
	    public boolean contains(MapView mapView, int x, int y) {
	       Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapTopLeft, null), 
	                                    mapView.getProjection().toPixels(mapBottomRight, null));
	       return mapRect.contains(x, y);
	    }
	    
	    /**
	     * Returns true only when the image is downloaded and the tile has not yet been drawn in
	     * this pass. If timestamp is still 0, it starts a download when none is running and
	     * returns false. Example: one tile covering all four corners returns true for the first
	     * corner and false for the other three, because draw resets alreadyDisplayed only at the
	     * start of its loop.
	     */
	    public boolean getWMS() {
	       boolean available = true;
	       
	       if (timestamp == 0l) {
	          if (!downloading) {
	             downloading = true;
	             makeBitmap();
	          }
	          available = false;
	       }else if(!alreadyDisplayed){
	    	   this.alreadyDisplayed = true;
	       }
	       else {
	          available = false;
	       }
	       return available;
	    }
	    
	    /**
	     * Runs the download off the UI thread. doInBackground writes the image file and sets
	     * timestamp, and onPostExecute loads that file on the UI thread and clears the downloading
	     * flag.
	     */
	    private void makeBitmap() {
	      new AsyncTask () {
	        
	        Bitmap          pathBitmap;

	    	@Override
			protected Object doInBackground(Object... arg0) {				
				int latitudeMax;
				int latitudeMin;
				int longitudeMin;
				int longitudeMax ;

				InputStream is = null;

				try {

					pathBitmap = Bitmap.createBitmap(mapViewWidth, mapViewHeight,Bitmap.Config.ARGB_4444);

					// Latitude grows northward, so the top-left corner gives the maximum latitude
					// and the bottom-right corner the minimum.
					latitudeMax     = mapTopLeft.getLatitudeE6();
					latitudeMin    = mapBottomRight.getLatitudeE6();
					longitudeMin     = mapTopLeft.getLongitudeE6();
					longitudeMax    = mapBottomRight.getLongitudeE6();

					// The bounding box is sent as min latitude, min longitude, max latitude, max
					// longitude in degrees, the axis order WMS 1.3.0 uses for EPSG:4326. Example:
					// a latitude of 48860000 microdegrees becomes about 48.86. Locale.US keeps a
					// dot as the decimal separator even on devices whose locale uses a comma.
					String url = String.format(
							Locale.US,
							baseUrl, 
							MICRO*latitudeMin,
							MICRO*longitudeMin, 
							MICRO*latitudeMax, 
							MICRO*longitudeMax, 
							mapViewWidth, 
							mapViewHeight);

					Log.e("MapsDemoActivity", "URL = " + url);
					is = new URL(url).openStream();	

					try {
						pathBitmap = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}

					// The timestamp doubles as the cache file name and as the "downloaded" marker
					// checked by getWMS, so it is set only once the file is written.
					long stamp = new Date().getTime();

					File   path = context.getApplicationContext().getCacheDir();
					File    file = new File(path, stamp+".tmp");

					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality argument 0 is ignored.
					pathBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
					out.close();
					timestamp = stamp;

					// This decoded bitmap is not kept; onPostExecute and getBitmap read the image
					// back from the file.
					pathBitmap.recycle();

					downloading = false;

				} catch (OutOfMemoryError e) {
					// On any failure, timestamp stays 0 and downloading stays true until
					// onPostExecute clears it. The next getWMS call then starts a new download.
					Log.e("MapsDemoActivity","Erreur d'allocation mémoire ");
					e.printStackTrace();

				}catch (Exception e){
					Log.e("MapsDemoActivity","erreur sur la génération d'image GLCyclable2Overlay");
					e.printStackTrace();
				}

				return null;
			}

			 @Override
			    protected void onPostExecute(Object result) {
					
					// When the download failed, timestamp is still 0 and this task wrote no file
					// under that name; an IOException then leaves wms null.
					File cache = new File(context.getApplicationContext().getCacheDir(), timestamp+".tmp");
					try {
						InputStream load = new FileInputStream(cache);
						wms = BitmapFactory.decodeStream(load);
						load.close();
					} catch (IOException e) {
						e.printStackTrace();
						wms = null;
					}
					// Also cleared here because the failure paths in doInBackground skip their own
					// reset.
					downloading = false;
					// Requests a redraw so the finished tile is drawn without waiting for user
					// input.
					mapView.postInvalidate();
				}

	      }.execute();
	    }

	    /**
	     * Returns the bitmap in memory, or decodes it from the cache file when cleanCache freed it
	     * or when getWMS saw the timestamp before onPostExecute ran. Returns null when there is no
	     * file.
	     */
	    synchronized public Bitmap getBitmap() {
	       
	       if (wms != null) {
	          return wms;
	       }
	       
	       File f = new File(context.getCacheDir(), timestamp+".tmp");
	  
	       if (f.exists()) {
	          try {
				FileInputStream fis = new FileInputStream(f);
				try {
					wms = BitmapFactory.decodeStream(fis, null,options);
				} finally {
					fis.close();
				}
	          } catch (FileNotFoundException e) {
	        	  e.printStackTrace();
	        	  return wms;
	          } catch(NullPointerException e){
	        	  Log.e("MapsDemoActivity","Null pointer exception sur getBitmap.");
	        	  e.printStackTrace();
	          }catch (Exception e){
	        	  e.printStackTrace();
	          }
	       }
	       
	       return wms;
	    }
	    
	    /**
	     * Frees only the in-memory bitmap; the cache file stays, so getBitmap can reload it later.
	     */
	    public void cleanCache() {
	       if (wms != null) {
	          wms.recycle();
	          wms = null;
	          System.gc();
	       }
	    }
	}

	/**
	 * Main draw method
	 * Draws the cached bitmap tiles, or resets the cache when the zoom level changed
	 */
	public void draw(Canvas canvas, MapView _mapView, boolean shadow) {
		// Hides the activity's progress indicator whenever the shared service reports that it is
		// idle.
		if(!MapsDemoActivity.mService.isWorking()){
			MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
		// Keeps the first map view passed in; the background task uses it to request redraws.
		if (mapView == null) {
			mapView = _mapView;
		}
		// The tiles are drawn only once per frame, in the non-shadow pass.
		if (!shadow) {

			if (mapViewHeight == 0) {
				mapViewHeight = canvas.getHeight();
				mapViewWidth = canvas.getWidth();
			}

			// Tiles are valid only for the zoom level they were built at; any other level goes to
			// the reset branch below.
			if (zoomLevel == mapView.getZoomLevel()) {

				projection = mapView.getProjection();
				
				Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				
				// Index of the tile covering each screen corner, or -1 if none covers it; when
				// several tiles cover a corner, the last one in the list wins.
				int clsTopLeft = -1;
				int clsTopRight = -1;
				int clsBotLeft = -1;
				int clsBotRight = -1;
				
				if(nbelem != mapCache.size()){
					Log.e("MapsDemoActivity", "cache size problem...");
				}
				
				int i = 0;
				for (i = 0; i < mapCache.size(); i++) {
					// Reset before any getWMS call of this frame, so each ready tile is drawn once
					// per frame.
					mapCache.get(i).alreadyDisplayed = false;
					Boolean found = false;
					if (mapCache.get(i).contains(mapView, screen.left, screen.top)) {
						clsTopLeft = i;
						found = true;

					}
					// Uses bottom - 1 and right - 1 because Rect.contains excludes the right and
					// bottom edges.
					if (mapCache.get(i).contains(mapView, screen.left, screen.bottom - 1)) {
						clsBotLeft = i;
						found = true;
					}
					if (mapCache.get(i).contains(mapView, screen.right - 1, screen.top)) {
						clsTopRight = i;
						found = true;
					}
					if (mapCache.get(i).contains(mapView, screen.right - 1, screen.bottom - 1)) {
						clsBotRight = i;
						found = true;
					}
					if (!found) {
						// Tiles covering no corner are off screen, so their bitmaps are freed;
						// their files allow a reload if they come back into view.
						mapCache.get(i).cleanCache();
					}					
				}
				// No cached map
				if (i == 0) {
					// The first tile spans exactly the visible screen; nothing is drawn this
					// frame, and its download starts on the first getWMS call of a later frame.
					mapCache.add(new WMSTile(projection.fromPixels(screen.left, screen.top), projection.fromPixels(screen.right, screen.bottom), projection));
					nbelem ++;
					return;
				}
				else {
					// At most one tile is added per frame, and only while no download runs.
					// Corners are filled in the order top-left, top-right, bottom-left,
					// bottom-right, each by shifting a neighbour tile by one screen width or
					// height.
					if (!downloading) {
						if (clsTopLeft == -1) {
							Rect mapRect = null;

							if (clsBotLeft != -1) {

								Point p1 = projection.toPixels(mapCache.get(clsBotLeft).mapTopLeft, null);
								Point p2 = projection.toPixels(mapCache.get(clsBotLeft).mapBottomRight, null);

								// Example: on a 480x800 screen, a bottom-left tile at pixels
								// (-100,500)-(380,1300) moved up 800 becomes
								// (-100,-300)-(380,500), which covers the top-left corner (0,0).
								mapRect = new Rect(p1.x, p1.y - screen.height(), p2.x, p2.y - screen.height());
								
							}else if (clsTopRight != -1) {

								Point p1 = projection.toPixels(mapCache.get(clsTopRight).mapTopLeft, null);
								Point p2 = projection.toPixels(mapCache.get(clsTopRight).mapBottomRight, null);

								mapRect = new Rect(p1.x - screen.width(), p1.y, p2.x - screen.width(), p2.y);

							}
							else if (clsBotRight != -1) {

								Point p1 = projection.toPixels(mapCache.get(clsBotRight).mapTopLeft, null);
								Point p2 = projection.toPixels(mapCache.get(clsBotRight).mapBottomRight, null);

								mapRect = new Rect(p1.x - screen.width(), p1.y - screen.height(), p2.x - screen.width(), p2.y - screen.height());
							}
							if (mapRect != null) {
								mapCache.add(new WMSTile(projection.fromPixels(mapRect.left, mapRect.top),
										projection.fromPixels(mapRect.right, mapRect.bottom),projection));
								// Recording the new index makes the drawing step below call getWMS
								// on it in this same frame, which starts its download.
								clsTopLeft = mapCache.size()-1;
								nbelem ++;

							}
						} else {
							if (clsTopRight == -1) {
								Rect mapRect = null;
								if (clsBotLeft != -1) {

									Point p1 = projection.toPixels(mapCache.get(clsBotLeft).mapTopLeft, null);
									Point p2 = projection.toPixels(mapCache.get(clsBotLeft).mapBottomRight, null);

									// In this branch the top-left corner is already covered; this
									// case shifts the bottom-left tile one screen right and one
									// screen up.
									mapRect = new Rect(p1.x + screen.width(), p1.y - screen.height(), p2.x + screen.width(), p2.y - screen.height());
									
								}else if (clsTopLeft != -1) {

									Point p1 = projection.toPixels(mapCache.get(clsTopLeft).mapTopLeft, null);
									Point p2 = projection.toPixels(mapCache.get(clsTopLeft).mapBottomRight, null);

									mapRect = new Rect(p1.x + screen.width(), p1.y, p2.x + screen.width(), p2.y);

								}else if (clsBotRight != -1) {

									Point p1 = projection.toPixels(mapCache.get(clsBotRight).mapTopLeft, null);
									Point p2 = projection.toPixels(mapCache.get(clsBotRight).mapBottomRight, null);

									mapRect = new Rect(p1.x, p1.y + screen.height(), p2.x, p2.y + screen.height());
								}
								if (mapRect != null) {
									mapCache.add(new WMSTile(projection.fromPixels(mapRect.left, mapRect.top),
											projection.fromPixels(mapRect.right, mapRect.bottom),projection));
									clsTopRight = mapCache.size()-1;
									nbelem ++;
								}
							} else {
								if (clsBotLeft == -1) {
									Rect mapRect = null;
									if (clsTopLeft != -1) {

										Point p1 = projection.toPixels(mapCache.get(clsTopLeft).mapTopLeft, null);
										Point p2 = projection.toPixels(mapCache.get(clsTopLeft).mapBottomRight, null);

										// Shifts the top-left tile one screen down to reach the
										// bottom-left corner.
										mapRect = new Rect(p1.x, p1.y + screen.height(), p2.x, p2.y + screen.height());
										
									}else if (clsTopRight != -1) {

										Point p1 = projection.toPixels(mapCache.get(clsTopRight).mapTopLeft, null);
										Point p2 = projection.toPixels(mapCache.get(clsTopRight).mapBottomRight, null);

										mapRect = new Rect(p1.x - screen.width(), p1.y + screen.height(), p2.x - screen.width(), p2.y + screen.height());

									}else if (clsBotRight != -1) {

										Point p1 = projection.toPixels(mapCache.get(clsBotRight).mapTopLeft, null);
										Point p2 = projection.toPixels(mapCache.get(clsBotRight).mapBottomRight, null);

										mapRect = new Rect(p1.x - screen.width(), p1.y, p2.x - screen.width(), p2.y);
									}
									if (mapRect != null) {
										mapCache.add(new WMSTile(projection.fromPixels(mapRect.left, mapRect.top),
												projection.fromPixels(mapRect.right, mapRect.bottom),projection));
										clsBotLeft = mapCache.size()-1;
										nbelem ++;
									}
								}else{
									if (clsBotRight == -1) {
										Rect mapRect = null;
										if (clsBotLeft != -1) {

											Point p1 = projection.toPixels(mapCache.get(clsBotLeft).mapTopLeft, null);
											Point p2 = projection.toPixels(mapCache.get(clsBotLeft).mapBottomRight, null);

											// Shifts the bottom-left tile one screen right to
											// reach the bottom-right corner.
											mapRect = new Rect(p1.x + screen.width(), p1.y, p2.x + screen.width(), p2.y);
											
										}else if (clsTopLeft != -1) {

											Point p1 = projection.toPixels(mapCache.get(clsTopLeft).mapTopLeft, null);
											Point p2 = projection.toPixels(mapCache.get(clsTopLeft).mapBottomRight, null);

											mapRect = new Rect(p1.x + screen.width(), p1.y + screen.height(), p2.x + screen.width(), p2.y + screen.height());

										}else if (clsTopRight != -1) {

											Point p1 = projection.toPixels(mapCache.get(clsTopRight).mapTopLeft, null);
											Point p2 = projection.toPixels(mapCache.get(clsTopRight).mapBottomRight, null);

											mapRect = new Rect(p1.x, p1.y + screen.height(), p2.x, p2.y + screen.height());
										}
										if (mapRect != null) {
											if(!downloading){
												mapCache.add(new WMSTile(projection.fromPixels(mapRect.left, mapRect.top),
														projection.fromPixels(mapRect.right, mapRect.bottom),projection));
												clsBotRight = mapCache.size()-1;
												nbelem ++;
											}
										}
									}
								}
							}
						}
					}
				}
				// Index of the tile being drawn when an exception occurs; it stays 0 if no tile
				// got that far.
				int debugTile=0;
				try{
					if (clsTopLeft != -1) {
						if(mapCache.get(clsTopLeft).getWMS()){
							debugTile = clsTopLeft;
							Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(clsTopLeft).mapTopLeft, null), mapView.getProjection().toPixels(mapCache.get(clsTopLeft).mapBottomRight, null));
							// The source rectangle is the whole screen because the image was
							// fetched at canvas size. The destination is the tile's current pixel
							// rectangle, so the image moves with the map.
							canvas.drawBitmap(mapCache.get(clsTopLeft).getBitmap(), screen, mapRect, paint);
							
						}
					}
					
					if (clsTopRight != -1) {					
						if(mapCache.get(clsTopRight).getWMS()){
							debugTile = clsTopRight;
							Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(clsTopRight).mapTopLeft, null), mapView.getProjection().toPixels(mapCache.get(clsTopRight).mapBottomRight, null));
							canvas.drawBitmap(mapCache.get(clsTopRight).getBitmap(), screen, mapRect, paint);
							
						}
					}

					if (clsBotLeft != -1) {
						if(mapCache.get(clsBotLeft).getWMS()){
							debugTile = clsBotLeft;
							Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(clsBotLeft).mapTopLeft, null), mapView.getProjection().toPixels(mapCache.get(clsBotLeft).mapBottomRight, null));
							canvas.drawBitmap(mapCache.get(clsBotLeft).getBitmap(), screen, mapRect, paint); 
						}
					}

					if (clsBotRight != -1) {
						if(mapCache.get(clsBotRight).getWMS()) {
							debugTile = clsBotRight;
							Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(clsBotRight).mapTopLeft, null), mapView.getProjection().toPixels(mapCache.get(clsBotRight).mapBottomRight, null));
								canvas.drawBitmap(mapCache.get(clsBotRight).getBitmap(), screen, mapRect, paint); 
						}
					}
					return;

				} catch (Exception e) {
					// Clearing the timestamp makes the next getWMS call download this tile again.
					mapCache.get(debugTile).timestamp = 0L;
					e.printStackTrace();
					return;
				}
			} else {
				/** Si on a zoomé ou dézoomé **/
				if (latSpan != mapView.getLatitudeSpan()) {
					latSpan = mapView.getLatitudeSpan();
				}
				else {
					// Adopting the new zoom level here sends later frames back to the tile branch
					// with an empty cache.
					zoomLevel = mapView.getZoomLevel();
					if (mapCache != null) {
						for (int i = 0; i< mapCache.size(); i++) {
							// Frees each tile's bitmap before the list is replaced; the image
							// files stay in the cache directory.
							mapCache.get(i).cleanCache();  
						}
						System.gc();
					}
					mapCache = new ArrayList<WMSTile>();
					nbelem =0;
					System.gc();

					// Sets the map to the level just recorded, then pauses this drawing thread for
					// 250 ms before returning.
					mapView.getController().setZoom(zoomLevel);
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return;
			}
		}
	}

}

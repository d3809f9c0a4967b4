/*
 * Draws a semi-transparent layer of WMS images over a Google Maps MapView, fetching each image
 * from a map server at the size of the screen. The draw method keeps a list of WMSTile objects,
 * each tied to a geographic rectangle one screen in size. On each frame it finds the tiles that
 * cover the four screen corners, adds at most one missing neighbour offset by a whole screen width
 * or height, and paints the covering tiles. Each tile downloads in an AsyncTask that writes a PNG
 * into the app cache directory, named by a timestamp; the bitmap is held in memory and reloaded
 * from that file after being freed. One downloading flag, shared by the overlay and every tile,
 * allows only one fetch at a time, and a zoom change discards the whole list.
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

public class GLCyclable2Overlay extends Overlay {
    private MapView mapView = null;
    protected Context context = null;
    /**
     * Last latitude span seen while a zoom change is pending; draw compares against it to tell
     * when the span has settled.
     */
    private int latSpan = 0;
    /**
     * Canvas size captured on the first non-shadow draw; it is sent as the WMS WIDTH and HEIGHT,
     * so every tile image has these pixel dimensions.
     */
    private int mapViewWidth = 0;
    private int mapViewHeight = 0;
    /**
     * Count of tiles added since the list was last reset; draw logs an error when it differs from
     * the list size.
     */
    private int nbelem = 0;
    protected GeoPoint bottomRight = new GeoPoint(0,0);
    /**
     * Shared by the overlay and all tiles: while true, no new tile is created in draw and no tile
     * starts a fetch, so at most one download runs at once.
     */
    private boolean downloading = false;
    protected int zoomLevel = 0;
    protected Projection projection = null;
    /**
     * Used only when getBitmap reloads a tile from its cache file, decoding at 16 bits per pixel
     * instead of the default.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();
    protected Paint paint = new Paint();

    /**
     * Four %f placeholders take the bounding box and two %d placeholders take the pixel width and
     * height; makeBitmap fills them.
     */
    private String baseUrl = "https://download.data.selsatro.com/wms/infotrafic?&SERVICE=WMS&LAYERS=pvoamenagementcyclable&FORMAT=image/png&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";

    /**
     * Null until clean() or the first zoom reset in draw creates it; the tile-drawing branch of
     * draw calls size() on it, so it must exist by then.
     */
    private ArrayList<WMSTile> mapCache = null;

    public GLCyclable2Overlay(Context _context){
    	super();
		// Alpha 192 of 255 paints the tiles at about 75% opacity over the base map.
		paint.setAlpha(192);
    	context = _context;
        paint.setStyle(Paint.Style.STROKE);
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
    }

    /**
     * Replaces the list without recycling the old tiles' bitmaps; those are only dropped for the
     * garbage collector.
     */
    public void clean(){
        mapCache = new ArrayList<WMSTile>();
        nbelem = 0;
        System.gc();
    }

    /**
     * Converts two projected pixel corners into a screen rectangle; contains and the drawing code
     * use it to place a tile at its current on-screen position.
     */
    protected Rect getScreenRect(Point p1,Point p2) {
        return new Rect(p1.x, p1.y, p2.x, p2.y);
    }


    @Override
    public void draw(Canvas canvas, MapView _mapView, boolean shadow) {
    	// Hides the activity's indeterminate progress indicator whenever the shared service
    	// reports it is not working; this runs on every draw pass, shadow or not.
    	if(!MapsDemoActivity.mService.isWorking())
    		MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(false);
        if (mapView == null){
        	mapView = _mapView;
        }
        if (!shadow) {
        	// A zero height marks the first real draw, so the size is read once and later canvas
        	// size changes are not picked up.
        	if(mapViewHeight == 0){
        		mapViewHeight = canvas.getHeight();
        		mapViewWidth = canvas.getWidth();
        	}
        	if (zoomLevel != mapView.getZoomLevel()) {
        		// the zoom change is applied once the latitude span has stabilised
        		if(latSpan!=mapView.getLatitudeSpan()){
        			latSpan = mapView.getLatitudeSpan();
        		}
        		else {
        			zoomLevel = mapView.getZoomLevel();
        			if (mapCache != null) {
        				// Recycles every tile bitmap before the list is replaced, because tiles
        				// built for the old zoom level no longer match the screen geometry.
        				for (int i=0;i<mapCache.size();i++) {
        					mapCache.get(i).cleanCache();
        				}
        				System.gc();
        			}
        			mapCache = new ArrayList<WMSTile>();
        			nbelem = 0;
        			System.gc();
        			// Re-applies the new zoom level through the controller, then blocks the
        			// drawing thread for 250 ms.
        			mapView.getController().setZoom(zoomLevel);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
        		}
        	} else {
                projection = mapView.getProjection();
	    		Rect canvasRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
	    		// Indexes into mapCache of the tiles covering each screen corner, -1 when none
	    		// does; if several tiles cover a corner, the last one in the list wins.
	    		int topLeft = -1;
                int topRight = -1;
                int bottomLeft = -1;
                int bottomRight = -1;
                int i;
                if (nbelem != mapCache.size()) Log.e("MapsDemoActivity","cache size problem...");

                // Resetting alreadyDisplayed here lets getWMS accept each tile once per frame, so
                // a tile covering two corners is drawn only once; the loop leaves i equal to the
                // list size.
                for (i=0;i<mapCache.size();i++) {
                    mapCache.get(i).alreadyDisplayed = false;
                    Boolean contains = false;
                    if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.top)) {
                        topLeft = i;
                        contains = true;
                    }
                    if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.bottom-1)) {
                        bottomLeft = i;
                        contains = true;
                    }
                    if (mapCache.get(i).contains(mapView, canvasRect.right-1, canvasRect.top)) {
                        topRight = i;
                        contains = true;
                    }
                    if (mapCache.get(i).contains(mapView, canvasRect.right-1, canvasRect.bottom-1)) {
                        bottomRight = i;
                        contains = true;
                    }
                    // A tile covering no corner is off screen: its bitmap is freed but it stays in
                    // the list, and its cache file lets getBitmap reload it if the view pans back.
                    if (!contains)  {
                        mapCache.get(i).cleanCache();
                    }
                }
                Log.e("MapsDemoActivity", "topLeft="+topLeft+"/topRight="+topRight+"/bottomLeft="+bottomLeft+"/bottomRight="+bottomRight);
                // i is the list size after the loop, so this branch runs only for an empty cache
                // and creates one tile spanning the whole canvas.
                if (i==0) { //on a rien dans le cache!
                    mapCache.add(new WMSTile(projection.fromPixels(canvasRect.left,canvasRect.top),projection.fromPixels(canvasRect.right,canvasRect.bottom),projection));
                    nbelem++;
                } else if (!downloading) {
                  if (topLeft == -1) {
                      //si topleft absent
                        Rect mapRect = null;
                        if (bottomLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                            // The bottom-left tile is shifted up by one canvas height. With a
                            // 480x800 canvas and that tile at (-100,300)-(380,1100), the new
                            // rectangle is (-100,-500)-(380,300), which covers pixel (0,0).
                            mapRect = new Rect(ptopLeft.x, ptopLeft.y-canvasRect.height(), pbotRight.x, pbotRight.y-canvasRect.height());
                        } else if (topRight != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y, pbotRight.x - canvasRect.width(), pbotRight.y);
                        } else if (bottomRight != -1){
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y - canvasRect.height(), pbotRight.x - canvasRect.width(), pbotRight.y - canvasRect.height());
                        }
                        if (mapRect != null) {
                            mapCache.add(new WMSTile(projection.fromPixels(mapRect.left,mapRect.top),projection.fromPixels(mapRect.right,mapRect.bottom),projection));
                            // Recording the new index lets the drawing step below call getWMS on
                            // it, which returns false until its download finishes.
                            topLeft = mapCache.size()-1;
                            nbelem++;
                        }
                    } else if (topRight == -1) {
                      //si topleft present et topright absent
                        Rect mapRect = null;
                        if (bottomLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                            // The bottom-left tile is shifted right by one width and up by one
                            // height, which places it diagonally above and to the right.
                            mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y - canvasRect.height(), pbotRight.x + canvasRect.width(), pbotRight.y - canvasRect.height());
                        } else if (topLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y, pbotRight.x + canvasRect.width(), pbotRight.y);
                        } else if (bottomRight != -1){
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x , ptopLeft.y + canvasRect.height(), pbotRight.x , pbotRight.y + canvasRect.height());
                        }
                        if (mapRect != null) {
                            mapCache.add(new WMSTile(projection.fromPixels(mapRect.left,mapRect.top),projection.fromPixels(mapRect.right,mapRect.bottom),projection));
                            topRight = mapCache.size()-1;
                            nbelem++;
                        }
                    } else if (bottomLeft == -1) {
                      //si topleft et topright presents et bottomleft absent
                        Rect mapRect = null;
                        if (topLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                            // The top-left tile is shifted straight down by one canvas height to
                            // cover the bottom-left corner.
                            mapRect = new Rect(ptopLeft.x , ptopLeft.y + canvasRect.height(), pbotRight.x , pbotRight.y + canvasRect.height());
                        } else if (topRight != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y + canvasRect.height(), pbotRight.x - canvasRect.width(), pbotRight.y + canvasRect.height());
                        } else if (bottomRight != -1){
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x - canvasRect.width(), ptopLeft.y, pbotRight.x - canvasRect.width(), pbotRight.y);
                        }
                        if (mapRect != null) {
                            mapCache.add(new WMSTile(projection.fromPixels(mapRect.left,mapRect.top),projection.fromPixels(mapRect.right,mapRect.bottom),projection));
                            bottomLeft = mapCache.size()-1;
                            nbelem++;
                        }
                    } else if (bottomRight == -1) {
                      //si topleft, topright et bottomleft presents et bottomright absent
                        Rect mapRect = null;
                        if (bottomLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                            // The bottom-left tile is shifted right by one canvas width to reach
                            // the bottom-right corner.
                            mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y, pbotRight.x + canvasRect.width(), pbotRight.y);
                        } else if (topLeft != -1) {
                            Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x + canvasRect.width(), ptopLeft.y + canvasRect.height(), pbotRight.x + canvasRect.width(), pbotRight.y + canvasRect.height());
                        } else if (topRight != -1){
                            Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                            Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                            mapRect = new Rect(ptopLeft.x , ptopLeft.y + canvasRect.height(), pbotRight.x , pbotRight.y + canvasRect.height());
                        }
                        if (mapRect != null && !downloading) {
                            mapCache.add(new WMSTile(projection.fromPixels(mapRect.left,mapRect.top),projection.fromPixels(mapRect.right,mapRect.bottom),projection));
                            bottomRight = mapCache.size()-1;
                            nbelem++;
                        }

                    }
                }
                // Holds the index of the tile most recently accepted by getWMS, so the catch below
                // knows which tile's timestamp to clear.
                int getter = 0;
                try {
                    if (topLeft != -1) {
                        // getWMS returns false for a tile with no image yet, and then may start
                        // its download, and false for a tile already drawn this frame.
                        if (mapCache.get(topLeft).getWMS()) {
                            getter = topLeft;
                            Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(topLeft).mapTopLeft, null),mapView.getProjection().toPixels(mapCache.get(topLeft).mapBottomRight, null));
                            // The source rectangle is the full canvas size, which matches the
                            // image size while the canvas keeps its first dimensions; the
                            // destination is the tile's current projected rectangle, so the image
                            // follows panning.
                            canvas.drawBitmap(mapCache.get(topLeft).getBitmap(), canvasRect, mapRect, paint);
                        }
                    }
                    if (topRight != -1) {
                        if (mapCache.get(topRight).getWMS()) {
                            getter = topRight;
                            Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(topRight).mapTopLeft, null),mapView.getProjection().toPixels(mapCache.get(topRight).mapBottomRight, null));
                            canvas.drawBitmap(mapCache.get(topRight).getBitmap(), canvasRect, mapRect, paint);
                        }
                    }
                    if (bottomLeft != -1) {
                        if (mapCache.get(bottomLeft).getWMS()) {
                            getter = bottomLeft;
                            Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapTopLeft, null),mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapBottomRight, null));
                            canvas.drawBitmap(mapCache.get(bottomLeft).getBitmap(), canvasRect, mapRect, paint);
                        }
                    }
                    if (bottomRight != -1) {
                        if (mapCache.get(bottomRight).getWMS()) {
                            getter =  bottomRight;
                            Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapCache.get(bottomRight).mapTopLeft, null),mapView.getProjection().toPixels(mapCache.get(bottomRight).mapBottomRight, null));
                            canvas.drawBitmap(mapCache.get(bottomRight).getBitmap(), canvasRect, mapRect, paint);
                        }
                    }
                } catch (Exception e) {
                    // Clearing the timestamp makes getWMS treat this tile as not downloaded, so a
                    // later frame fetches it again.
                    mapCache.get(getter).timestamp=0;
                    e.printStackTrace();
                }
        	}
        }
    }

    /**
     * Holds one geographic rectangle, its downloaded image, and the timestamp naming that image's
     * cache file; it reads and writes the enclosing overlay's downloading flag, context and canvas
     * size.
     */
    private class WMSTile {
        public Bitmap wms = null;
        /**
         * Written by the background thread and read by the UI thread; 0 means no image has been
         * saved yet, and any other value is the cache file name.
         */
        private volatile long timestamp = 0;
        /**
         * Set by getWMS when it accepts the tile, and reset for every tile at the start of each
         * frame's corner scan in draw.
         */
        public boolean alreadyDisplayed = false;
        public GeoPoint mapTopLeft,mapBottomRight;

        public WMSTile(GeoPoint topLeft,GeoPoint bottomRight,Projection p) {
            mapTopLeft = topLeft;
            mapBottomRight = bottomRight;
            // When another download is running, the tile is created without an image; a later
            // getWMS call starts its fetch once the flag clears.
            if (!downloading) {
                downloading = true;
                makeBitmap();
            }
        }
        
        public boolean contains(MapView mapView,int x,int y) {
            // The stored corners are projected again on every call, so the test uses the map's
            // current position and not where the tile was first placed.
            Rect mapRect = getScreenRect(mapView.getProjection().toPixels(mapTopLeft, null),mapView.getProjection().toPixels(mapBottomRight, null));
            return mapRect.contains(x, y);
        }
        public boolean getWMS(){
            // Only a tile with a saved image that has not been drawn this frame passes; the first
            // pass sets alreadyDisplayed so the same tile is refused for the other corners.
            if(timestamp==0 || alreadyDisplayed){
                if (timestamp==0 && !downloading) {
                    downloading = true;
                    makeBitmap();
                }
                return false;
            }
            else {
                alreadyDisplayed = true;
                return true;
            }
        }
        /**
         * doInBackground downloads, decodes and saves the image off the UI thread; onPostExecute
         * then loads the file into wms on the UI thread and asks the map to redraw.
         */
        private void makeBitmap() {
            new AsyncTask<Object, Void, Object>() {
                Bitmap pathBitmap;

                protected Object doInBackground(Object... params) {
                    try {
                        // The stamp names the cache file that onPostExecute and getBitmap read
                        // back; it becomes the tile's timestamp only once the file is written, so
                        // a draw meanwhile sees no image yet. If the fetch fails, the timestamp
                        // stays 0, the FileNotFoundException is caught there, and wms stays null.
                        long stamp = new Date().getTime();
                        // The top-left corner holds the largest latitude and smallest longitude,
                        // the bottom-right the opposite.
                        int latitudeMax = mapTopLeft.getLatitudeE6();
                        int latitudeMin = mapBottomRight.getLatitudeE6();
                        int longitudeMin = mapTopLeft.getLongitudeE6();
                        int longitudeMax = mapBottomRight.getLongitudeE6();
                        // Microdegrees times MICRO give degrees, e.g. 48856600 becomes about
                        // 48.8566. The box is sent latitude first, the axis order WMS 1.3.0 uses
                        // for EPSG:4326. Locale.US keeps a decimal point instead of a comma.
                        String url = String.format(Locale.US,baseUrl, MICRO * latitudeMin,MICRO * longitudeMin, MICRO * latitudeMax, MICRO * longitudeMax, mapViewWidth,mapViewHeight);
                        InputStream input = new URL(url).openStream();
                        try {
                            pathBitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                        File path = context.getApplicationContext().getCacheDir();
                        File file = new File(path, stamp + ".tmp");
                        FileOutputStream out = new FileOutputStream(file);
                        // PNG is lossless, so the quality argument of 0 has no effect on the saved
                        // image.
                        pathBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                        out.close();
                        timestamp = stamp;

                        downloading = false;
                    } catch (OutOfMemoryError er) {
                        Log.e("MapsDemoActivity", "Erreur d'allocation mémoire ");
                        er.printStackTrace();
                    } catch (Exception e) {
                        Log.e("MapsDemoActivity", "erreur sur la génération d'image GLCyclable2Overlay");
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Runs even when the fetch failed, so downloading is always cleared here and a
                    // tile still at timestamp 0 can be retried by getWMS.
                    File file = new File(context.getApplicationContext().getCacheDir(), timestamp + ".tmp");
                    InputStream is;
                    try {
                        is = new FileInputStream(file);
                        // Decoded with default options, unlike getBitmap, which applies the
                        // ARGB_4444 options when it reloads the same file.
                        wms = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    downloading = false;
                    // Triggers another draw so the finished tile can be picked up and painted.
                    mapView.postInvalidate();
                }
            }.execute();
        }
        
        /**
         * Returns the in-memory image, or after cleanCache reloads it from the cache file named by
         * the timestamp; it returns null when no such file exists.
         */
        public synchronized Bitmap getBitmap() {
            if (wms!=null) return wms;
            else {
                File file = new File(context.getCacheDir(), timestamp + ".tmp");
                InputStream is;
                if (file.exists()) {
                    try {
                        is = new FileInputStream(file);
                        try {
                            wms = BitmapFactory.decodeStream(is,null,options);
                        } finally {
                            is.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e){
                        Log.e("MapsDemoActivity", "Null pointer exception sur getBitmap.");
                        e.printStackTrace();
                    } catch (Exception e){
                        Log.e("MapsDemoActivity", "WTF?!?===========================");
                        e.printStackTrace();
                    }
                }
            }
            return wms;
        }
        /**
         * Frees only the pixel memory; the cache file and timestamp remain, so getBitmap can
         * restore the image later.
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
    * Converts the E6 integer coordinates of GeoPoint into degrees for the WMS bounding box.
    */
   private final static float MICRO = 1E-6f;
}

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
 * Draws the WMS layer as screen-sized tiles cached by geographic corners, fetching at most one
 * tile image at a time and adding at most one tile per draw pass.
 */
public class GLArceaux2Overlay extends Overlay {

    /**
     * Converts E6 microdegrees to degrees, e.g. 45750000 * 1e-6 gives 45.75.
     */
    private static final float MICRO = 1e-6f;

    /**
     * le baseUrl doit être formatté, donc %f pour les float virgule flottante,
     * %d pour les int
     */
    private String baseUrl = "https://download.data.selsatro.com/wms/infotrafic?&SERVICE=WMS&LAYERS=pvostationnementvelo_640&FORMAT=image/png&TRANSPARENT=TRUE&VERSION=1.3.0&EXCEPTIONS=INIMAGE&SERVICE=WMS&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";

    private MapView mapView = null;
    // contexte de l'application, sert à retrouver le répertoire de cache des images WMS
    protected Context context = null;
    // étendue en latitude de la carte, utilisée pour détecter la fin d'un zoom
    private int latSpan = 0;
    // dimension de la fenêtre d'affichage de la carte, elles sont initialisées sur la 1ere action draw()
    private int mapViewWidth = 0;
    private int mapViewHeight = 0;
    /**
     * Must stay equal to mapCache.size(). Each add increments it, and draw logs an error when they
     * differ.
     */
    private int nbelem = 0; // taille du cache
    // Position du bord droit en bas
    protected GeoPoint bottomRight = new GeoPoint(0, 0);
    // determine si une connexion est en cours dans un thread parallele pour downloader la carte a remplacer
    private boolean downloading = false;
    // gestion zoom / dézoom
    protected int zoomLevel = 0;
    // projection de coordonnées Lat/Long de la carte sur l'écran
    protected Projection projection = null;
    // options d'affichage des images du cache
    private BitmapFactory.Options options = new BitmapFactory.Options();
    // pinceau de peinture pour coller l'image sur la carte
    protected Paint paint = new Paint();
    // cache d'images WMS déjà affichées et susceptibles d'être re-affichées
    private ArrayList<WMSTile> mapCache = null;

    // ----------------------------------------------------------
    public GLArceaux2Overlay(Context _context) {
        // An alpha of 192 out of 255 is about 75% opacity. ARGB_4444 uses 2 bytes per pixel, so a
        // 480x800 tile takes 768,000 bytes instead of 1,536,000.
        super();
        // pinceau de peinture semi-transparent
        paint.setAlpha(192);
        context = _context;
        paint.setStyle(Paint.Style.STROKE);
        // configuration du decodage bitmap
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
    }

    // clean du cache
    public void clean() {
        // Drops every tile, so the next draw with an empty list starts over from a single
        // screen-sized tile.
        mapCache = new ArrayList<WMSTile>();
        nbelem = 0;
        System.gc();
    }

    // ----------------------------------------------------------
    /**
     * retourne une portion (Rect) de l'écran en prenant en parametre les 2
     * PIXELS des coins haut/gauche et bas/droite
     */
    protected Rect getScreenRect(Point p1, Point p2) {
        return new Rect(p1.x, p1.y, p2.x, p2.y);
    }

    // ----------------------------------------------------------
    @Override
    public void draw(Canvas canvas, MapView _mapView, boolean shadow) {
        // masque l'indicateur de progression si le service ne travaille pas
        if (!MapsDemoActivity.mService.isWorking())
            MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
        // on initialise mapView si ce n'est pas deja fait
        if (mapView == null) mapView = _mapView;
        // Overlay.draw runs once for the shadow pass and once for the normal pass. All work
        // happens in the normal pass only.
        if (shadow == false) {
            // détermine la taille de la zone de visualisation de la carte
            if (mapViewHeight == 0) {
                // Captured once. Every tile bitmap is requested at this pixel size, and it is used
                // as the source rectangle when drawing.
                mapViewHeight = canvas.getHeight();
                mapViewWidth = canvas.getWidth();
            }
            // detecte si l'utilisateur a interagit sur l'appareil (si zoom effectué)
            if (zoomLevel != mapView.getZoomLevel()) {
                // on pense avoir détecté un zoom manuel pour le moment, il faut vérifier
                if (latSpan != mapView.getLatitudeSpan()) {
                    // on ne fait rien d'autre
                    latSpan = mapView.getLatitudeSpan();
                    // The latitude span still changes while a zoom animates. The cache is only
                    // rebuilt on a later pass that sees the same span twice. With a nonzero map
                    // zoom, the first draws also land here, which is where mapCache is first
                    // created.
                    return;
                }
                // zoom effectué !

                zoomLevel = mapView.getZoomLevel();
                // recréer mapCache
                if (mapCache != null) {
                    // libère les images des tuiles du cache
                    for (int i = 0; i < mapCache.size(); i++) mapCache.get(i).cleanCache();
                    System.gc();
                }
                mapCache = new ArrayList<WMSTile>();
                nbelem = 0;
                // réapplique le niveau de zoom sur la carte
                mapView.getController().setZoom(zoomLevel);
                // on laisse la carte se dessiner
                try {
                    // Blocks the drawing thread for 250 ms. The pass then returns without drawing
                    // any tiles.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            // on récupere la projection de pixel de la carte avant de la redessiner
            projection = mapView.getProjection();
            // Zone du canvas d'affichage Android
            Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            Rect mapRect = null;
            // indices des tuiles du cache couvrant chacun des coins du canvas
            int topLeft = -1;																			// haut-gauche
            int topRight = -1;																			// haut-droit
            int bottomLeft = -1;																		// bas-gauche
            int bottomRight = -1;               // bas-droit
            // vérifie la cohérence du compteur de cache
            if (nbelem != mapCache.size()) Log.e("MapsDemoActivity", "cache size problem...");

            int i = 0;
            // alreadyDisplayed is reset here so that getWMS lets each tile be drawn once per pass,
            // even when it covers two or more corners.
            for (i = 0; i < mapCache.size(); i++) {
                mapCache.get(i).alreadyDisplayed = false;
                // au départ il n'y a pas de tuiles trouvées
                Boolean found = false;
                // test si des bouts (tuiles) de la carte WMS sont visibles l'un des coins du canvas...
                if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.top)) {
                    topLeft = i;
                    found = true;
                }
                // Rect.contains excludes the right and bottom edges, so the last pixel row and
                // column are tested with -1.
                if (mapCache.get(i).contains(mapView, canvasRect.left, canvasRect.bottom - 1)) {
                    bottomLeft = i;
                    found = true;
                }
                if (mapCache.get(i).contains(mapView, canvasRect.right - 1, canvasRect.top)) {
                    topRight = i;
                    found = true;
                }
                if (mapCache.get(i).contains(mapView, canvasRect.right - 1, canvasRect.bottom - 1)) {
                    bottomRight = i;
                    found = true;
                }
                // Only the in-memory bitmap is freed. The PNG file stays, and getBitmap decodes it
                // again if the tile comes back into view.
                if (!found) {
                    // libère l'image d'une tuile qui n'est plus visible
                    mapCache.get(i).cleanCache();
                }
            }
            // After the loop, i equals mapCache.size(), so i == 0 means the cache is empty.
            Log.d("MapsDemoActivity", "Taille de mapCache = " + i);

            // cache vide : on crée la première tuile couvrant l'écran
            if (i == 0) {
                // The first tile is exactly the current screen, converted to geographic corners
                // with the current projection.
                mapCache.add(
                        new WMSTile(projection.fromPixels(canvasRect.left, canvasRect.top),
                                projection.fromPixels(canvasRect.right, canvasRect.bottom),
                                projection));
                nbelem++;
                return;
            }

            // Only the first uncovered corner, in the order top-left, top-right, bottom-left,
            // bottom-right, gets a new tile per pass. The new tile is a neighbouring tile shifted
            // by one canvas width and/or height. No tile is added while a download runs.
            if (!downloading) {
                if (topLeft == -1) {
                    if (bottomLeft != -1) {
                        // For example, with a 480x800 canvas, a tile whose screen rect is
                        // (0,-100,480,700) produces (0,-900,480,-100), the tile directly above it.
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x,
                                ptopLeft.y - canvasRect.height(),
                                pbotRight.x,
                                pbotRight.y - canvasRect.height());
                    } else if (topRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x - canvasRect.width(),
                                ptopLeft.y,
                                pbotRight.x - canvasRect.width(),
                                pbotRight.y);
                    } else if (bottomRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x - canvasRect.width(),
                                ptopLeft.y - canvasRect.height(),
                                pbotRight.x - canvasRect.width(),
                                pbotRight.y - canvasRect.height());
                    }
                    if (mapRect != null) {
                        mapCache.add(new WMSTile(
                                projection.fromPixels(mapRect.left, mapRect.top),
                                projection.fromPixels(mapRect.right, mapRect.bottom),
                                projection));
                        // The new tile takes the missing corner, so its getWMS call below starts
                        // its download in this same pass.
                        topLeft = mapCache.size() - 1;
                        nbelem++;
                    }
                } else if (topRight == -1) {
                    if (bottomLeft != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x + canvasRect.width(),
                                ptopLeft.y - canvasRect.height(),
                                pbotRight.x + canvasRect.width(),
                                pbotRight.y - canvasRect.height());
                    } else if (topLeft != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x + canvasRect.width(),
                                ptopLeft.y,
                                pbotRight.x + canvasRect.width(),
                                pbotRight.y);
                    } else if (bottomRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x,
                                ptopLeft.y + canvasRect.height(),
                                pbotRight.x,
                                pbotRight.y + canvasRect.height());
                    }
                    if (mapRect != null) {
                        mapCache.add(new WMSTile(
                                projection.fromPixels(mapRect.left, mapRect.top),
                                projection.fromPixels(mapRect.right, mapRect.bottom),
                                projection));
                        topRight = mapCache.size() - 1;
                        nbelem++;
                    }
                } else if (bottomLeft == -1) {
                    if (topLeft != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x,
                                ptopLeft.y + canvasRect.height(),
                                pbotRight.x,
                                pbotRight.y + canvasRect.height());
                    } else if (topRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x - canvasRect.width(),
                                ptopLeft.y + canvasRect.height(),
                                pbotRight.x - canvasRect.width(),
                                pbotRight.y + canvasRect.height());
                    } else if (bottomRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x - canvasRect.width(),
                                ptopLeft.y,
                                pbotRight.x - canvasRect.width(),
                                pbotRight.y);
                    }
                    if (mapRect != null) {
                        mapCache.add(new WMSTile(
                                projection.fromPixels(mapRect.left, mapRect.top),
                                projection.fromPixels(mapRect.right, mapRect.bottom),
                                projection));
                        bottomLeft = mapCache.size() - 1;
                        nbelem++;
                    }
                } else if (bottomRight == -1) {
                    if (bottomLeft != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(bottomLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(bottomLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x + canvasRect.width(),
                                ptopLeft.y,
                                pbotRight.x + canvasRect.width(),
                                pbotRight.y);
                    } else if (topLeft != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topLeft).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topLeft).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x + canvasRect.width(),
                                ptopLeft.y + canvasRect.height(),
                                pbotRight.x + canvasRect.width(),
                                pbotRight.y + canvasRect.height());
                    } else if (topRight != -1) {
                        Point ptopLeft = projection.toPixels(mapCache.get(topRight).mapTopLeft, null);
                        Point pbotRight = projection.toPixels(mapCache.get(topRight).mapBottomRight, null);
                        mapRect = new Rect(ptopLeft.x,
                                ptopLeft.y + canvasRect.height(),
                                pbotRight.x,
                                pbotRight.y + canvasRect.height());
                    }
                    if (mapRect != null) {
                        if (!downloading) {
                            mapCache.add(new WMSTile(
                                    projection.fromPixels(mapRect.left, mapRect.top),
                                    projection.fromPixels(mapRect.right, mapRect.bottom),
                                    projection));
                            bottomRight = mapCache.size() - 1;
                            nbelem++;
                        }
                    }
                }
            }
            int getter = 0;
            try {

                // getWMS returns true only for a downloaded tile not yet drawn in this pass.
                // Otherwise it may start a download and returns false.
                if (topLeft != -1 && mapCache.get(topLeft).getWMS()) {

                    getter = topLeft;
                    mapRect = getScreenRect(
                            mapView.getProjection().toPixels(mapCache.get(topLeft).mapTopLeft, null),
                            mapView.getProjection().toPixels(mapCache.get(topLeft).mapBottomRight, null));
                    // The source is the full bitmap, which has canvas size. The destination is the
                    // tile's current screen position, so panning and zooming move and scale the
                    // image with the map.
                    canvas.drawBitmap(mapCache.get(topLeft).getBitmap(), canvasRect, mapRect, paint);
                }
                if (topRight != -1 && mapCache.get(topRight).getWMS()) {
                    getter = topRight;
                    mapRect = getScreenRect(
                            mapView.getProjection().toPixels(mapCache.get(topRight).mapTopLeft, null),
                            mapView.getProjection().toPixels(mapCache.get(topRight).mapBottomRight, null));
                    canvas.drawBitmap(mapCache.get(topRight).getBitmap(), canvasRect, mapRect, paint);
                }
                if (bottomLeft != -1 && mapCache.get(bottomLeft).getWMS()) {
                    getter = bottomLeft;
                    mapRect = getScreenRect(
                            mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapTopLeft, null),
                            mapView.getProjection().toPixels(mapCache.get(bottomLeft).mapBottomRight, null));
                    canvas.drawBitmap(mapCache.get(bottomLeft).getBitmap(), canvasRect, mapRect, paint);
                }
                if (bottomRight != -1 && mapCache.get(bottomRight).getWMS()) {
                    getter = bottomRight;
                    mapRect = getScreenRect(
                            mapView.getProjection().toPixels(mapCache.get(bottomRight).mapTopLeft, null),
                            mapView.getProjection().toPixels(mapCache.get(bottomRight).mapBottomRight, null));
                    canvas.drawBitmap(mapCache.get(bottomRight).getBitmap(), canvasRect, mapRect, paint);
                }
            } catch (Exception e) {
                // getter is set before a tile's drawing steps, so this normally marks the tile
                // being drawn as not downloaded. That makes getWMS fetch it again.
                mapCache.get(getter).timestamp = 0;
                e.printStackTrace();
            }
        }
    }

    /**
     * A geographic rectangle that was one screen in size when created, plus its downloaded image.
     */
    private class WMSTile {
        public Bitmap wms = null;
        /**
         * Zero means not downloaded yet. Otherwise it holds the download time in milliseconds,
         * which also names the tile's PNG file in the cache directory.
         */
        private volatile long timestamp = 0;
        public boolean alreadyDisplayed = false; // vrai si la tuile a déjà été signalée comme affichable depuis le dernier parcours du cache
        public GeoPoint mapTopLeft;
        public GeoPoint mapBottomRight;

        public WMSTile(GeoPoint topLeft, GeoPoint bottomRight, Projection projection) {
            mapTopLeft = topLeft;
            mapBottomRight = bottomRight;
        }

        /**
         * Recomputed with the current projection, since tile screen positions change on every pan
         * or zoom.
         */
        public boolean contains(MapView mapView, int x, int y) {
            Rect mapRect;
            mapRect = getScreenRect(
                    mapView.getProjection().toPixels(mapTopLeft, null),
                    mapView.getProjection().toPixels(mapBottomRight, null));

            return mapRect.contains(x, y);
        }

        /**
         * downloading belongs to the enclosing overlay, so only one tile fetch runs at a time
         * across all tiles.
         */
        public boolean getWMS() {
            if (timestamp != 0) {
                if (!alreadyDisplayed) {
                    alreadyDisplayed = true;
                    return true;
                }
            } else if (timestamp == 0 && !downloading) {
                downloading = true;
                // création thread de téléchargement et sauvegarde de la bitmap sur le périphérique Android.
                makeBitmap();
            }
            return false;
        }

        private void makeBitmap() {
            // doInBackground runs off the UI thread. onPostExecute runs on the UI thread whether
            // or not the download succeeded.
            new AsyncTask() {
                Bitmap pathBitmap;

                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        // génère la zone de la map wms
                        pathBitmap = Bitmap.createBitmap(mapViewWidth, mapViewHeight, Bitmap.Config.ARGB_4444);
                        // génère les coordonnées du WMS associé à l'image
                        int latitudeMax = mapTopLeft.getLatitudeE6();
                        // The top-left corner gives the maximum latitude and minimum longitude,
                        // and the bottom-right gives the opposite. WMS 1.3.0 with EPSG:4326 takes
                        // latitude first, so BBOX is minLat,minLon,maxLat,maxLon. Locale.US keeps
                        // a dot as the decimal separator.
                        int latitudeMin = mapBottomRight.getLatitudeE6();
                        int longitudeMin = mapTopLeft.getLongitudeE6();
                        int longitudeMax = mapBottomRight.getLongitudeE6();
                        // génère l'URL du serveur WMS
                        String url = String.format(Locale.US, baseUrl,
                                latitudeMin * MICRO, longitudeMin * MICRO,
                                latitudeMax * MICRO, longitudeMax * MICRO, mapViewWidth, mapViewHeight);
                        // téléchargement de la carte WMS sous forme de stream
                        InputStream input = new URL(url).openStream();
                        // récupère la carte WMS creer/transformer en Bitmap
                        try {
                            pathBitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            // ferme la connexion WMS
                            input.close();
                        }
                        // Timestamp du fichier, publié une fois le fichier écrit
                        long stamp = new Date().getTime();
                        // recupere l'adresse du cache de l'application
                        File path = context.getApplicationContext().getCacheDir();
                        // sauvegarde la bitmap au format PNG dans le cache
                        File file = new File(path, stamp + ".tmp");
                        // PNG is lossless, so the quality value 0 has no effect. The file name
                        // must match the one built in onPostExecute and getBitmap.
                        FileOutputStream out = new FileOutputStream(file);
                        pathBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                        out.close();
                        timestamp = stamp;
                        // Frees the downloaded pixels. The displayed copy is decoded again from
                        // the file.
                        pathBitmap.recycle();
                        // fin du téléchargement
                        downloading = false;
                    } catch (OutOfMemoryError e) {
                        Log.e("MapsDemoActivity", "Erreur d'allocation mémoire ");
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("MapsDemoActivity", "erreur sur la génération d'image GLCyclable2Overlay");
                        e.printStackTrace();
                    }
                    return null;
                }

                // Clearing downloading here, after success or failure, is what lets getWMS start
                // the next download. postInvalidate triggers a redraw that shows the new tile.
                @Override
                protected void onPostExecute(Object result) {
                    // récupère l'adresse du cache de l'application
                    File path = context.getApplicationContext().getCacheDir();
                    // ouvre le fichier temporaire du cache
                    File file = new File(path, timestamp + ".tmp");
                    try {
                        InputStream is = new FileInputStream(file);
                        // stockage dans le bitmap local
                        wms = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        wms = null;
                    }
                    // arrete l'indicateur de téléchargement
                    downloading = false;
                    // mise à jour de l'affichage de la carte
                    mapView.postInvalidate();
                }
            }.execute();
        }

        /**
         * Returns the in-memory image, or reloads it from the PNG file after cleanCache. Returns
         * null when the file is missing or cannot be read.
         */
        public synchronized Bitmap getBitmap() {
            if (wms != null)
                return wms;
            // ouvre le fichier temporaire du cache
            File file = new File(context.getCacheDir(), timestamp + ".tmp");
            if (file.exists()) {
                try {
                    InputStream is = new FileInputStream(file);
                    // stockage dans le bitmap local
                    try {
                        wms = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        is.close();
                    }
                    return wms;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    Log.e("MapsDemoActivity", "Null pointer exception sur getBitmap.");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return wms;
        }

        /**
         * Setting wms to null after recycle makes getBitmap reload from the file instead of
         * returning a recycled bitmap.
         */
        public void cleanCache() {
            if (wms != null) {
                wms.recycle();
                wms = null;
                System.gc();
            }
        }
    }
}

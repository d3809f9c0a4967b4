/*
 * Shows parking sites as map markers whose colour and balloon text come from each content-provider
 * row's "dispo_auto" value, with an optional distance to the user. The constructor queries rows
 * for the starting zoom level and builds the item list through getParkings. On each non-shadow
 * pass, draw watches for a zoom change; it sets lock and starts refresh_parkings, whose background
 * task re-queries at most once per three minutes, rebuilds the items, then clears lock and asks
 * for a redraw. The cursor c, the item list, zoomLevel, lock and timestamp are shared between the
 * UI thread and that task; draw, getParkings and the refresh methods are synchronized on the
 * overlay. Below GLdatabaseHelper.PARKING_ZOOM the markers are not drawn and a button is shown
 * that zooms the map up to that level.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;

import java.util.ArrayList;
import java.util.Date;

public class GLParkingsOverlay extends BalloonItemizedOverlay<CustomItem> implements LoaderManager.LoaderCallbacks<Cursor>  {

	/**
	 * Backs size and createItem; getParkings swaps in a new list on each rebuild instead of
	 * clearing this one.
	 */
	private ArrayList<CustomItem> mOverlays = new ArrayList<CustomItem>();
	private Context mContext;
	/**
	 * Cursor that getParkings walks; refresh_parkings closes it and replaces it with a fresh
	 * query.
	 */
	private Cursor c;
	/**
	 * Result of the GLCursorLoader set up in the constructor, whose onContentChanged forces a
	 * refresh.
	 */
	private Cursor cursor;
	/**
	 * Last zoom level seen by draw; compared with the map's zoom to detect a change and with
	 * PARKING_ZOOM to decide whether markers show.
	 */
	int zoomLevel = 12;
	private MapView map = null;
	/**
	 * Set by draw when it starts a zoom refresh and cleared in onPostExecute, so only one
	 * zoom-triggered refresh is started at a time.
	 */
	public boolean lock = false;
	/**
	 * Milliseconds of the last re-query; 0 makes the next refresh pass the three-minute check.
	 */
	public long timestamp = 0;


	/**
	 * Sets only the marker and map view; no rows are queried, so the list stays empty.
	 */
	public GLParkingsOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker), MapsDemoActivity.mapView);
	}

	public GLParkingsOverlay(Context context, int zoomLevel) {
		super(boundCenterBottom(context.getResources().getDrawable(
				R.drawable.ico_parking_gris)), MapsDemoActivity.mapView);
		this.zoomLevel = zoomLevel;
		mContext = context;

		final String sortOrder = "commune,title";

		GLCursorLoader cl = new GLCursorLoader(mContext);
		cl.setUri(GLdatabaseProvider.PARKING_URI);
		cl.setProjection(GLdatabaseHelper.PARKING_PROJECTION);
		cl.setSortOrder(sortOrder);
		// loadInBackground runs on the calling thread here, not on a loader thread.
		this.cursor = cl.loadInBackground();

		// The zoom level is appended as a path segment, e.g. zoom 12 gives PARKING_URI + "/12".
		Uri uri = Uri.parse(GLdatabaseProvider.PARKING_URI.toString()+"/"+zoomLevel);
		c = mContext.getContentResolver().query(
				uri,
				GLdatabaseHelper.PARKING_PROJECTION,
				null,
				null,
				sortOrder);

		// On remplit les arrays qui vont bien et on dessine les marqueurs
		this.getParkings();
	}

	/**
	 * Setting zoomLevel to 16 before onTap lets onTap pass its PARKING_ZOOM check, and stops the
	 * next draw from treating the jump to 16 as a change; i is the item's position in the list,
	 * which is the index onTap expects.
	 */
	public synchronized void showItem(int itemId) {
		int i = 0;
		Log.d("MapsDemoActivity", "showItem de parking...");
		for (CustomItem mCustomItem : mOverlays) {
			if (mCustomItem.id == itemId) {
				Log.d("MapsDemoActivity", "mCustomItem.id = " + mCustomItem.id + " / titre = " + mCustomItem.getTitle());
				MapsDemoActivity.mapController.setCenter(mCustomItem.getPoint());
				MapsDemoActivity.mapController.setZoom(16);
				zoomLevel = 16;
				onTap(i);
			}
			i++;
		}
	}

	@Override
	protected BalloonOverlayView<CustomItem> createBalloonOverlayView() {
		return new BalloonOverlayViewPark<CustomItem>(getMapView().getContext(),
				getBalloonBottomOffset());
	}

	public void addOverlay(CustomItem overlay) {
		mOverlays.add(overlay);
	}

	/**
	 * Needs map, which is only set on the first draw, so it must not be built before then.
	 */
	class PopupPanel {
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) map.getParent();
			popup = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(layout, parent, false);
			popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
		}

		View getView() {
			return(popup);
		}

		void show(boolean alignTop) {
			RelativeLayout.LayoutParams lp=
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}
			// Removes any earlier copy first, so the view is never added to the parent twice.
			hide();
			((ViewGroup)map.getParent()).addView(popup, lp);
			isVisible = true;
		}

		void hide() {
			if (isVisible) {
				isVisible=false;
				((ViewGroup)popup.getParent()).removeView(popup);
			}
		}
	}

	/**
	 * Only the non-shadow pass (d false) does any work; shadow passes draw nothing.
	 */
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean d) {

		if (this.map==null) this.map=mapView;

		if (!d) {

			if (!MapsDemoActivity.mService.isWorking()) {
				MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
			}

			// E.g. zoomLevel 12 with the map at 14 and lock false: lock becomes true, zoomLevel
			// 14, and one refresh starts; draws that follow while lock is true start no other.
			if ( (zoomLevel!=mapView.getZoomLevel()) && (!lock) )
			{
				// Always yields true, since this branch is only reached when lock is false.
				lock = (!lock)?true:false;
				zoomLevel = mapView.getZoomLevel();
				refresh_parkings();
			}
			if (zoomLevel >=GLdatabaseHelper.PARKING_ZOOM)
			{
				MapsDemoActivity.imgZoom.setVisibility(View.GONE);

				super.draw(canvas, mapView, d);
			}
			else
			{
				MapsDemoActivity.imgZoom.setImageResource(R.drawable.ico_parking_zoom);
				MapsDemoActivity.imgZoom.setVisibility(View.VISIBLE);
				// The listener is set again on every draw below the threshold; tapping jumps to
				// PARKING_ZOOM, which the next draw sees as a zoom change.
				MapsDemoActivity.imgZoom.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						MapController mapController = MapsDemoActivity.mapView.getController();
						mapController.setZoom(GLdatabaseHelper.PARKING_ZOOM);
					}
				});
			}

		}
	}

	public synchronized void refresh_parkings()
	{
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				long period = 60000 * 3; // la période de remise à jour (3 minutes)
				long elapsedTime = 0; // le temps écoulé depuis la dernière mise à jour en millisecondes
				Date nowDate = new Date();
				elapsedTime = (nowDate.getTime()-timestamp);

				// With timestamp 0 the elapsed time is the whole epoch time, so the check passes.
				// A return of false skips the rebuild, but onPostExecute still clears lock and
				// redraws.
				if(elapsedTime<period)
				{
					return false;
				}
				else
				{
					// Stamped before the query, so refreshes started during it are throttled.
					timestamp = new Date().getTime();

					// je mets à jour les parkings
					Uri uri = Uri.parse(GLdatabaseProvider.PARKING_ZL_URI.toString()+"/"+zoomLevel);

					final String sortOrder = "commune,title";

					// The previous cursor is read no more: getParkings reads c only on this serial
					// executor, or in the constructor.
					if (c != null) c.close();
					c = mContext.getContentResolver().query(
							uri,
							GLdatabaseHelper.PARKING_PROJECTION,
							null, null,
							sortOrder);

					getParkings();
					return null;
				}
			}

			@Override
			protected void onPostExecute (Object result){
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();
			}
		};

		task.execute();
	}

	/**
	 * Rebuilds the items from the current cursor without re-querying or the three-minute check.
	 */
	public synchronized void refresh_info()
	{
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				getParkings();
				return null;
			}

			@Override
			protected void onPostExecute (Object result){
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();
			}
		};

		task.execute();
	}

	/**
	 * Walks c from its first row, builds one item per row into a new list, and repopulates;
	 * returns false only when c is null.
	 */
	private synchronized boolean getParkings()
	{
		if (c==null) return false;

		Integer latitude;
		Integer longitude;

		String title = "";
		String snippet = "";

		Drawable marker;

		Double latitudeDouble;
		Double longitudeDouble;

		int nb_auto;

		GeoPoint p;

		Location myLocation = null;
		if (MapsDemoActivity.locationFlag)
			myLocation = MapsDemoActivity.location;

		// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
		// populate runs with zero items.
		c.moveToFirst();

		mOverlays = new ArrayList<CustomItem>();

		try{

			if (MapsDemoActivity.locationFlag)
				myLocation = MapsDemoActivity.location;

			while (!c.isAfterLast()) {

				// Codes handled below: 0 is full (red), -2 is no information (grey), -1 is
				// available without a count (blue); any other value keeps the "N places
				// disponibles" text with a blue marker.
				nb_auto = c.getInt(c.getColumnIndex("dispo_auto"));

				latitudeDouble = c.getDouble(c.getColumnIndex("latitude"));
				// Degrees become the microdegree integers GeoPoint takes; intValue truncates, e.g.
				// 47.2183719 gives 47218371.
				latitudeDouble *= 1E6;
				latitude = latitudeDouble.intValue();

				longitudeDouble = c.getDouble(c.getColumnIndex("longitude"));
				longitudeDouble *= 1E6;
				longitude = longitudeDouble.intValue();

				p = new GeoPoint(latitude,longitude);

				title = c.getString(c.getColumnIndex("title"));
				snippet = c.getInt(c.getColumnIndex("dispo_auto")) +" places disponibles";

				marker = getMarker(R.drawable.ico_parking_gris);

				if (nb_auto == 0){
					snippet = "Parking complet";
					marker = getMarker(R.drawable.ico_parking_rouge);

				}else if (nb_auto == -2){
					marker = getMarker(R.drawable.ico_parking_gris);
					snippet = "Information non disponible";

				} else if (nb_auto == -1){
					marker = getMarker(R.drawable.ico_parking_bleu);
					snippet = "Places disponibles";

				} else {
					marker = getMarker(R.drawable.ico_parking_bleu);
				}

				if (MapsDemoActivity.locationFlag){

					final Location station = new Location("");
					station.setLatitude(latitudeDouble/1E6);
					station.setLongitude(longitudeDouble/1E6);

					if (myLocation!=null){
						float distance = station.distanceTo(myLocation);

						// From 1000 m it shows km to one decimal: 2346 m gives 2.346, round(23.46)
						// = 23, then 2.3 km; below that, whole metres truncated, e.g. 850.7 gives
						// 850.
						if (distance>=1000)
						{
							double distanceInKm = Float.valueOf(distance).doubleValue()/1000.0;
							double scale = Math.pow(10, 1);
							double inKm = Math.round(distanceInKm * scale) / scale;

							snippet = snippet + ", \u00e0\u00a0"+ inKm + "\u00a0km";
						}
						else
							snippet = snippet + ", \u00e0\u00a0"+ Float.valueOf(distance).intValue()+"\u00a0m\u00e8tres";
					}
				}

				int id = c.getInt(c.getColumnIndex("_id"));
				addOverlay(new CustomItem(p, title, snippet, marker, id));

				c.moveToNext();

			}

			// Clears the last focus before populate, because that index may point past the end of
			// the new, possibly shorter list.
			this.setLastFocusedIndex(-1);
			this.populate();
		}
		catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}

		return true;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected CustomItem createItem(int i) {

		return mOverlays.get(i);
	}

	/**
	 * Taps only reach the balloon logic when markers are shown, i.e. at or above PARKING_ZOOM,
	 * matching draw.
	 */
	@Override
	public boolean onTap(int index) {
		boolean isTapOnObject = false;
		if (zoomLevel >=GLdatabaseHelper.PARKING_ZOOM)
		{
			super.onTap(index);
			isTapOnObject = true;
		}
		return isTapOnObject;
	}

	/**
	 * Gives the drawable its intrinsic size first, so that boundCenter has a width and height to
	 * centre on the point.
	 */
	private Drawable getMarker(int resource)
	{
		Drawable marker = mContext.getResources().getDrawable(resource);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight()); // important to view the marker
		boundCenter(marker);
		return marker;
	}
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {}

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    /**
     * On a content change, timestamp is reset to 0 so the refresh passes its three-minute check,
     * then the loader's normal handling runs.
     */
    protected class GLCursorLoader extends CursorLoader {
        public GLCursorLoader(Context context) {
            super(context);
        }

        @Override
        public void onContentChanged() {

        	timestamp = 0;
        	refresh_parkings();

            super.onContentChanged();
        }
    }
}

/*
 * Shows roadworks as map markers coloured by each row's importance, with the site name as title
 * and a snippet holding its "title" column plus an optional distance to the user. The constructor
 * queries rows for the starting zoom level, builds the items through getRoadwork and asks the map
 * to redraw. When draw sees a zoom change it sets lock, resets timestamp and starts
 * refresh_roadwork, whose background task re-queries, rebuilds the items, clears lock and redraws.
 * While lock is set, markers are not drawn and taps are ignored. Tapping a balloon opens
 * DetailChantierActivity with the item's id. The cursor, item list, zoomLevel, lock and timestamp
 * are shared between the UI thread and the task; most methods are synchronized on the overlay.
 */
package com.selsatro.infotrafic.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.google.android.maps.MapView;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;
import com.selsatro.infotrafic.lists.single.DetailChantierActivity;

import java.util.ArrayList;
import java.util.Date;

public class GLRoadworkOverlay extends BalloonItemizedOverlay<CustomItem> implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Stays null until getRoadwork first runs, which is why size checks for null.
	 */
	private ArrayList<CustomItem> mOverlays = null;
	private Context mContext;
	/**
	 * Kept to start activities from balloon taps, since mContext holds the application context.
	 */
	private Activity mActivity;
	private Cursor c;
	/**
	 * Last zoom level seen by draw, compared with the map's zoom to detect a change.
	 */
	int zoomLevel = 12;
	/**
	 * Milliseconds of the last re-query; 0 lets the next refresh pass the three-minute check.
	 */
	public long timestamp = 0;
	private MapView map = null;
	/**
	 * True from the moment draw starts a zoom refresh until onPostExecute; while set, draw skips
	 * the markers and onTap ignores taps.
	 */
	public boolean lock = false;
	private Cursor cursor;

	/**
	 * Populates with an empty list so the overlay has a valid state; no rows are queried.
	 */
	public GLRoadworkOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker), MapsDemoActivity.mapView);
		this.setLastFocusedIndex(-1);
		this.populate();
	}

	public GLRoadworkOverlay(Activity activity, int zoomLevel) {
		super(boundCenterBottom(activity.getApplicationContext().getResources().getDrawable(R.drawable.ico_bou_bou_r)), MapsDemoActivity.mapView);

		this.zoomLevel = zoomLevel;
		mContext = activity.getApplicationContext();
		mActivity = activity;

		final String sortOrder = "commune,nom";

		GLCursorLoader cl = new GLCursorLoader(mContext);
		cl.setUri(GLdatabaseProvider.ROADWORK_URI);
		cl.setProjection(GLdatabaseHelper.ROADWORKS_PROJECTION_LIST);
		cl.setSortOrder(sortOrder);
		// loadInBackground runs on the calling thread here.
		cursor = cl.loadInBackground();

		// Zoom appended as a path segment, e.g. ROADWORK_URI + "/12".
		Uri uri = Uri.parse(GLdatabaseProvider.ROADWORK_URI.toString()+"/"+zoomLevel);
		c = mContext.getContentResolver().query(
				uri,
				GLdatabaseHelper.ROADWORKS_PROJECTION_LIST,
				null,
				null,
				sortOrder);

		// On remplit les arrays qui vont bien et on dessine les marqueurs
		this.getRoadwork();
		MapsDemoActivity.mapView.postInvalidate();
	}

	/**
	 * zoomLevel is set to 16 up front so the next draw does not read the jump as a zoom change and
	 * start a refresh, which would set lock; i is the item's list position, the index onTap
	 * expects.
	 */
	public synchronized void showItem(int itemId) {
		int i = 0;
		for (CustomItem mCustomItem : mOverlays) {
			if (mCustomItem.id == itemId) {
				Log.d("MapsDemoActivity", "mCustomItem.id = " + mCustomItem.id + " / titre = " + mCustomItem.getTitle());
				MapsDemoActivity.mapController.setCenter(mCustomItem.getPoint());
				MapsDemoActivity.mapController.setZoom(16);
				zoomLevel = 16;
				Log.d("MapsDemoActivity", "ontap roadwork");
				onTap(i);
			}
			i++;
		}
	}

	// called on tap balloon
	@Override
	protected boolean onBalloonTap(int index, CustomItem item) {
		// The id taken from the row's "_id" column is passed under the key "ID".
		Intent i = new Intent(mContext, DetailChantierActivity.class);
		i.putExtra("ID", item.id);
		mActivity.startActivity(i);
		return true;
	}

	/**
	 * Needs map, which is set on the first draw, so it can only be built after that.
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
			RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}
			// Removes any earlier copy first so the view is never added twice.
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
	 * Repopulates after every single add so size and the drawn items agree; the catch logs an
	 * out-of-range index rather than throwing.
	 */
	public synchronized void addOverlay(CustomItem overlay) {
		try
		{
			mOverlays.add(overlay);
			this.setLastFocusedIndex(-1);
			this.populate();
		}
		catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}
	}

	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean d) {

		if (this.map==null) this.map=mapView;
		if (!d) {

			if (!MapsDemoActivity.mService.isWorking()) {
				MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);

			}
			// E.g. zoomLevel 12 with the map at 15 and lock false: lock becomes true, timestamp 0
			// and zoomLevel 15, so the refresh re-queries even within three minutes.
			if ( (zoomLevel!=mapView.getZoomLevel()) && (!lock) )
			{
				// Always yields true here, since the branch needs lock to be false.
				lock = (!lock)?true:false;
				timestamp = 0;
				zoomLevel = mapView.getZoomLevel();
				refresh_roadwork();
			}
			// Markers are held back while the list may be rebuilt by the refresh task.
			if (!lock)
				super.draw(canvas, mapView, d);
		}
	}

	public synchronized void refresh_roadwork()
	{
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				long period = 60000 * 3; // la période de remise à jour (3 minutes)
				long elapsedTime = 0; // le temps écoulé depuis la dernière mise à jour en millisecondes
				Date nowDate = new Date();
				elapsedTime = (nowDate.getTime()-timestamp);

				// Only reached with a timestamp under three minutes old when the loader or draw
				// did not reset it; the rebuild is then skipped, but onPostExecute still clears
				// lock.
				if(elapsedTime<period)
				{
					return false;
				}
				else
				{
					// Stamped before the query, so refreshes started during it are throttled.
					timestamp = new Date().getTime();

					// je mets à jour les chantiers
					Uri uri = Uri.parse(GLdatabaseProvider.ROADWORK_ZL_URI.toString()+"/"+zoomLevel);

					final String sortOrder = "commune,nom";

					// The previous cursor is read no more: getRoadwork reads c only on this serial
					// executor, or in the constructor.
					if (c != null) c.close();
					c = mContext.getContentResolver().query(
							uri,
							GLdatabaseHelper.ROADWORKS_PROJECTION_LIST,
							null, null,
							sortOrder);

					getRoadwork();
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
	 * Rebuilds from the current cursor with no re-query or time check.
	 */
	public synchronized void refresh_info()
	{
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				getRoadwork();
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
	 * Logs an out-of-range index during focus changes instead of letting it escape.
	 */
	@Override
	public synchronized void setFocus(CustomItem item) {
		try
		{
			super.setFocus(item);
		}
		catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}
	}

	/**
	 * Returns false only when c is null; otherwise walks every row into a new list and
	 * repopulates.
	 */
	private synchronized boolean getRoadwork()
	{
		Integer latitude;
		Integer longitude;

		int importance;

		String snippet = "";
		String name = "";

		if (c == null) return false;

		Double latitudeDouble;
		Double longitudeDouble;

		Drawable marker;
		Location myLocation = null;
		// On an empty cursor the loop is skipped and populate runs with zero items.
		c.moveToFirst();
		mOverlays = new ArrayList<CustomItem>();
		try{

			if (MapsDemoActivity.locationFlag)
				myLocation = MapsDemoActivity.location;

			while (!c.isAfterLast()) {
				importance = c.getInt(c.getColumnIndex("importance"));

				latitudeDouble = c.getDouble(c.getColumnIndex("latitude"));
				// Degrees to GeoPoint microdegrees, truncated, e.g. 45.7640009 gives 45764000.
				latitudeDouble *= 1E6;
				latitude = latitudeDouble.intValue();

				longitudeDouble = c.getDouble(c.getColumnIndex("longitude"));
				longitudeDouble *= 1E6;
				longitude = longitudeDouble.intValue();

				GeoPoint p = new GeoPoint(latitude,longitude);

				name = c.getString(c.getColumnIndex("nom"));

				snippet = c.getString(c.getColumnIndex("title"));

				if (MapsDemoActivity.locationFlag){

					final Location station = new Location("");
					station.setLatitude(latitudeDouble/1E6);
					station.setLongitude(longitudeDouble/1E6);

					if (myLocation!=null){
						float distance = station.distanceTo(myLocation);

						// E.g. 1580 m: 1.58 km, round(15.8) = 16, shown as 1.6 km; 420.9 m is
						// shown as 420 mètres.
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

				// ROADWORK_LESSER is green and ROADWORK_HIGH is red; any other importance value
				// falls through to orange.
				if (importance==GLdatabaseHelper.ROADWORK_LESSER)
					marker = getMarker(R.drawable.ico_list_roadwork_green_small);
				else if (importance==GLdatabaseHelper.ROADWORK_HIGH)
					marker = getMarker(R.drawable.ico_list_roadwork_red_small);
				else
					marker = getMarker(R.drawable.ico_list_roadwork_orange_small);

				int id = c.getInt(c.getColumnIndex("_id"));
				CustomItem customItem = new CustomItem(p,name,snippet, marker, id);

				mOverlays.add(customItem);

				c.moveToNext();

			}
			// Clears the old focus index, which may exceed the new list's size, before populate
			// reads size and createItem.
			this.setLastFocusedIndex(-1);
			this.populate();
		}
		catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}

		return true;
	}

	@Override
	public synchronized int size() {
		return (mOverlays!= null) ? mOverlays.size() : 0;
	}

	@Override
	protected synchronized CustomItem createItem(int i) {
		try
		{
			// Logs an out-of-range index and returns null instead of throwing.
			return mOverlays.get(i);
		}catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();return null;}
	}

	@Override
	public synchronized boolean onTap(int index) {

		boolean isTapOnObject = false;
		// Taps are refused while a refresh holds lock, since the list may be swapped under them.
		if (lock == false )
		{
			try{
				super.onTap(index);
				isTapOnObject = true;
			}
			catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isTapOnObject;
	}

	/**
	 * Sets the intrinsic size first so boundCenter can centre the drawable on its point.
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
     * Resets timestamp on a content change so refresh_roadwork re-queries at once, then runs the
     * loader's normal handling.
     */
    protected class GLCursorLoader extends CursorLoader {
        public GLCursorLoader(Context context) {
            super(context);
        }

        @Override
        public void onContentChanged() {

        	timestamp = 0;
        	refresh_roadwork();

            super.onContentChanged();
        }
    }

}

/*
 * Builds a map overlay of bike-share stations from a content provider cursor, with one marker per
 * row coloured by available bikes and free slots, and a snippet that can include the distance to
 * the user. The constructor queries at once and builds the items; after that, draw notices zoom
 * changes and starts refresh_velov, which requeries on a background AsyncTask at most once per 180
 * seconds. getVelov turns the current cursor into a new item list and swaps it in on the UI thread
 * before populate, so size, createItem and onTap index that list. Tapping a balloon opens the
 * station detail screen with the station id.
 */
package com.selsatro.infotrafic.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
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
import com.selsatro.infotrafic.lists.single.DetailVelovActivity;

import java.util.ArrayList;
import java.util.Date;

public class GLVelovOverlay extends BalloonItemizedOverlay<CustomItem> implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Index positions here are the indexes the base overlay passes to createItem and onTap, and
	 * the positions showItem counts.
	 */
	private ArrayList<CustomItem> mOverlays = new ArrayList<CustomItem>();
	private Context mContext;
	private Activity mActivity;
	/**
	 * Zoom level this overlay last acted on; draw compares it with the map's zoom, and onTap and
	 * draw test it against VELOV_ZOOM.
	 */
	int zoomLevel = 12; 
	private Cursor c;
	private static String[] projection = GLdatabaseHelper.VELOV_PROJECTION;
	private Cursor cursor;
	private MapView map = null;
	/**
	 * Set by draw when a zoom refresh starts and cleared in onPostExecute, so further zoom changes
	 * start no new task while one is pending.
	 */
	public boolean lock = false;
	/**
	 * Time in milliseconds of the last refresh that requeried; 0 lets the next refresh_velov pass
	 * the 180-second check.
	 */
	public long timestamp = 0;

	public GLVelovOverlay(Activity context, int zl) {
		super(boundCenterBottom(context.getApplicationContext().getResources().getDrawable(R.drawable.ico_velov_gris)), MapsDemoActivity.mapView);
		this.zoomLevel = zl;
		mContext = context.getApplicationContext();
		mActivity = context;

		// Initialisation du velov
		GLCursorLoader cl = new GLCursorLoader(mContext);
		cl.setUri(GLdatabaseProvider.VELOV_URI);
		cl.setProjection(projection);
		cl.setSortOrder("commune,idvelov");
		cursor = cl.loadInBackground();

		// Chargement des donnees
		Uri url = Uri.parse(GLdatabaseProvider.VELOV_URI.toString() + "/" + zoomLevel);
		// The URL ends with the zoom level, so with zoomLevel 12 it is VELOV_URI followed by
		// "/12".
		c = mContext.getContentResolver().query(url,GLdatabaseHelper.VELOV_PROJECTION, null ,null,"commune,idvelov");
		getVelov();
	}

	/** Classe interne pour la gestion des donnees */
	protected class GLCursorLoader extends CursorLoader {
		public GLCursorLoader(Context context) {
			super(context);
		}
		@Override 
		public void onContentChanged() {
			// Clearing the timestamp makes the refresh below requery even when the last one was
			// recent.
			timestamp = 0;
			refresh_velov();
			super.onContentChanged();
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/** Creation du velov */
	public GLVelovOverlay(Drawable defaultMarker,MapView mapView){
		super(boundCenterBottom(defaultMarker), MapsDemoActivity.mapView);
	}

	/** Afficher l'overlay de la station choisie */
	public synchronized void showItem(int id){
		int count = 0;
		for (CustomItem mCustomItem : mOverlays) {
			if(mCustomItem.id == id){
				Log.d("MapsDemoActivity", "mCustomItem.id = " + mCustomItem.id + " / titre = " + mCustomItem.getTitle());
				MapsDemoActivity.mapController.setCenter(mCustomItem.getPoint());
				MapsDemoActivity.mapController.setZoom(16);
				zoomLevel = 16;
				onTap(count);
			}
			count++;
		}
	}

	/** Handles tap on balloon action. */
	@Override
	protected boolean onBalloonTap(int index, CustomItem item) {
		boolean retour = false;
		try{

			// Affichage du detail de la station
			Intent intent = new Intent(mContext, DetailVelovActivity.class);
			intent.putExtra("ID", item.id);
			mActivity.startActivity(intent);

			retour = true;
		}catch(Exception e){
			Log.e("MapsDemoActivity", "erreur dans l'appel a l'item index " + index);
			e.printStackTrace();
		}
		return retour;
	}

	/** Methode pour ajouter un overlay */
	public void addOverlay(CustomItem overlay) {
		mOverlays.add(overlay);
	}

	/** Methode pour afficher l'overlay */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(map==null)
			map=mapView;
		// Only the non-shadow pass does any work; the shadow pass draws nothing.
		if(!shadow){
			try{    

				// masquer l'indicateur de chargement si le service est inactif
				if(!MapsDemoActivity.mService.isWorking()){
					MapsDemoActivity.mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);				
				}

				// refresh data on zoom
				if(zoomLevel != mapView.getZoomLevel() && lock == false){
					lock = true;
					zoomLevel = mapView.getZoomLevel();
					refresh_velov();
				}

				// afficher ou non les stations ?
				if(zoomLevel >= GLdatabaseHelper.VELOV_ZOOM){
					MapsDemoActivity.imgZoom.setVisibility(View.GONE);
					super.draw(canvas, mapView, shadow);
				}else{
					MapsDemoActivity.imgZoom.setImageResource(R.drawable.ico_velov_zoom);
					MapsDemoActivity.imgZoom.setVisibility(View.VISIBLE);
					MapsDemoActivity.imgZoom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MapsDemoActivity.mapView.getController().setZoom(GLdatabaseHelper.VELOV_ZOOM);
						}
					});
				}
			}catch(ArrayIndexOutOfBoundsException e){
				Log.d("MapsDemoActivity","ArrayIndexOutOfBoundsException...");
				e.printStackTrace();        	
			}
		}
	}	
	/**
	 * Needs map, which draw sets on its first call, so it must be built after the overlay has been
	 * drawn once.
	 */
	class PopupPanel {
		View popup;
		boolean isVisible=false;

		PopupPanel(int layout) {
			ViewGroup parent=(ViewGroup)map.getParent();

			popup = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, parent, false);

			popup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
		}

		View getView() {
			return(popup);
		}

		/**
		 * The popup sits 20 px below the top or 60 px above the bottom. hide runs first so the
		 * same view is never added to the parent twice.
		 */
		void show(boolean alignTop) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);
			}
			else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}

			hide();
			((ViewGroup)map.getParent()).addView(popup, lp);
			isVisible=true;
		}

		/**
		 * Removes the view only when it was shown, so repeated calls do nothing.
		 */
		void hide() {
			if (isVisible) {
				isVisible=false;
				((ViewGroup)popup.getParent()).removeView(popup);
			}
		}
	}

	/** Methode pour rafraichir les donnees */
	public void refresh_velov(){
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				// Example: 100 s after the last requery, 100000 < 180000, so it returns with no
				// query. onPostExecute still runs and clears lock.
				long timestamp_now = new Date().getTime();
				if(timestamp_now - timestamp < 180 * 1000){
					return false;
				}else{
					timestamp = new Date().getTime();
				}

				// The previous cursor, the constructor's or an earlier managed one, is read no more:
				// getVelov reads c only on this serial executor.
				if(c != null){
					mActivity.stopManagingCursor(c);
					c.close();
				}
				// Unlike the constructor, this requery uses VELOV_ZL_URI with no zoom suffix.
				c = mActivity.managedQuery(GLdatabaseProvider.VELOV_ZL_URI,projection, null ,null, "commune,idvelov");
				getVelov();
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();
			}
		}.execute();
	}

	/** Methode pour rafraichir les donnees */
	public void refresh_info(){
		// Rebuilds the items from the current cursor with no requery and no time check.
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				getVelov();
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();
			}
		}.execute();
	}

	/** Methode pour obtenir le velov */
	private synchronized boolean getVelov(){
		if(c==null){
			return false;
		}
		// A new list is built instead of clearing the old one; it replaces mOverlays on the UI
		// thread, where draw, size, createItem and showItem read it.
		final ArrayList<CustomItem> items = new ArrayList<CustomItem>();
		try{
			c.moveToFirst();

			Location myLocation = null;
			if(MapsDemoActivity.locationFlag){
				myLocation = MapsDemoActivity.location;
			}

			while(! c.isAfterLast()){

				int dispo_v = c.getInt(c.getColumnIndex("velovdispo"));
				int dispo_b = c.getInt(c.getColumnIndex("bornedispo"));
				int id = c.getInt(c.getColumnIndex("_id"));
				// Degrees become the integer microdegrees GeoPoint takes: 45.76 gives 45760000,
				// and intValue drops any fraction.
				Double latitude = c.getDouble(c.getColumnIndex("latitude")) * 1E6;
				Double longitude = c.getDouble(c.getColumnIndex("longitude")) * 1E6;
				GeoPoint p = new GeoPoint(
						Double.valueOf(latitude).intValue(),
						Double.valueOf(longitude).intValue());
				String title = c.getString(c.getColumnIndex("idvelov")) + " - " + c.getString(c.getColumnIndex("title"));
				String snippet = 	mContext.getResources().getString(R.string.disponibilite) + " " + dispo_v + " " + mContext.getResources().getString(R.string.velo) + ", " + dispo_b + " " + mContext.getResources().getString(R.string.bornes);
				// With no bikes and no slots the counts are replaced by the unavailable text.
				if(dispo_v == 0 && dispo_b == 0){
					snippet = mContext.getResources().getString(R.string.indispo);
				}

				// distance jusqu'a la position de l'utilisateur
				if(MapsDemoActivity.locationFlag ){
					Location tmp = new Location("");
					tmp.setLatitude(latitude / 1E6);
					tmp.setLongitude(longitude / 1E6);
					if(myLocation!=null){
						float distance = tmp.distanceTo(myLocation);
						// Under 1 km the distance is shown in whole metres, so 850.7 gives 850.
						// Otherwise it is shown in kilometres to one decimal: 2345 m gives
						// round(23.45) = 23, then 23 / 10 = 2.3.
						if(distance < 1000){
							snippet += ", \u00e0\u00a0" + Float.valueOf(distance).intValue() + "\u00a0m\u00e8tres"; 
						}else{
							snippet += ", \u00e0\u00a0" + Math.round( (Float.valueOf(distance).doubleValue() / 1000) *  Math.pow(10,1)) / Math.pow(10,1) + "\u00a0km";
						}
					}
				}

				// recherche des icones et du message

				Drawable drawable = getMarker(R.drawable.ico_velov_gris_small);
				// Marker by availability: vert for bikes and slots, bleu for bikes only, orange
				// for slots only, gris for neither.
				if(dispo_v >0 && dispo_b > 0){
					drawable = getMarker(R.drawable.ico_velov_vert_small);
				}else if(dispo_v >0){
					drawable = getMarker(R.drawable.ico_velov_bleu_small);
				}else if(dispo_b > 0){
					drawable = getMarker(R.drawable.ico_velov_orange_small);
				}

				items.add(new CustomItem(p, title, snippet, drawable,id));

				c.moveToNext(); 
			}
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace(); 
		}catch(StaleDataException e){
			e.printStackTrace();
			return false;
		}
		// populate makes the base overlay re-read size and createItem. It also runs after an index
		// error, with the items read so far; a stale cursor returns false without it. Both run at
		// once when called on the UI thread (the constructor), else they are posted to it.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mOverlays = items;
				populate();
			}
		});
		return true;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected CustomItem createItem(int i) {
		CustomItem item = null;
		try{
			item = mOverlays.get(i);
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Touch d'un item
	 */	
	@Override
	public boolean onTap(int index) {
		boolean retour = false;
		try{
			if(zoomLevel >= GLdatabaseHelper.VELOV_ZOOM){
				super.onTap(index);
				retour = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return retour;
	}

	/**
	 * Each call loads its own drawable and sets its bounds to the intrinsic size. boundCenter then
	 * moves those bounds so the image is centred on the item's point.
	 */
	private Drawable getMarker(int resourceId)
	{
		Drawable drawable = mContext.getResources().getDrawable(resourceId);

		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		boundCenter(drawable);

		return drawable;
	}

}

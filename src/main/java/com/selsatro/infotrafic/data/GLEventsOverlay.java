/*
 * Shows event records from the events content provider as map markers with tap balloons. The
 * constructor queries the events URI with the zoom level appended, and getEvents turns each cursor
 * row into a CustomItem: position, title, a snippet of problem type and description with an
 * optional distance from the user, and a marker greyed out or coloured by the "act" column. The
 * new list is swapped in on the UI thread and populate() is run. draw watches the map zoom: a
 * change sets lock, which hides the markers and blocks taps until refresh_events reloads in the
 * background and clears it.
 */
package com.selsatro.infotrafic.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.selsatro.infotrafic.lists.single.DetailEventActivity;

import java.util.ArrayList;
import java.util.Date;

public class GLEventsOverlay extends
		BalloonItemizedOverlay<CustomItem> implements
		LoaderManager.LoaderCallbacks<Cursor> {
	protected class GLCursorLoader extends CursorLoader {
		public GLCursorLoader(final Context context) {
			super(context);

		}

		@Override
		public void onContentChanged() {
			// Zeroing the timestamp lets the three-minute check in refresh_events pass, so the
			// reload that follows a content change is not skipped.
			timestamp = 0;
			refresh_events();
			super.onContentChanged();
		}
	}

	/**
	 * Inflates the given layout against the map's parent without attaching it, so it needs map,
	 * which draw assigns on its first call; a click on the panel hides it.
	 */
	class PopupPanel {
		boolean isVisible = false;
		View popup;

		PopupPanel(final int layout) {
			final ViewGroup parent = (ViewGroup) map.getParent();
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popup = inflater.inflate(layout, parent, false);
			popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					hide();
				}
			});
		}

		View getView() {
			return (popup);
		}

		/**
		 * alignTop pins the panel to the parent's top with a 20 px top margin, otherwise to its
		 * bottom with a 60 px bottom margin.
		 */
		void show(final boolean alignTop) {
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);

			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}

			// Removing any earlier copy first keeps addView from getting a view that already has a
			// parent.
			hide();

			final ViewGroup parent = (ViewGroup) map.getParent();
			parent.addView(popup, lp);
			isVisible = true;
		}

		/**
		 * isVisible stops a second removal; the parent is read from the popup itself, so it works
		 * wherever show attached it.
		 */
		void hide() {
			if (isVisible) {
				isVisible = false;
				final ViewGroup parent = (ViewGroup) popup.getParent();
				parent.removeView(popup);
			}
		}
	}
	private Activity mActivity;

	private Context mContext;
	private ArrayList<CustomItem> mOverlays = new ArrayList<CustomItem>();
	/**
	 * Last zoom level the items were loaded for; draw compares it with the map's level to detect a
	 * zoom change.
	 */
	int zoomLevel = 12;
	private MapView map = null;

	/**
	 * Set by draw on a zoom change and cleared by the refresh tasks' onPostExecute; while set,
	 * draw skips the markers and onTap ignores taps.
	 */
	public boolean lock = false;
	/**
	 * Time in ms of the last reload start; 0 makes the next refresh_events query again.
	 */
	public long timestamp = 0;

	private Cursor cursor, c;

	public GLEventsOverlay(final Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker), MapsDemoActivity.mapView);
	}

	/**
	 * loadInBackground runs synchronously on the calling thread. The second query appends the zoom
	 * level to the URI, e.g. ".../12". Any exception is logged and leaves the overlay with no
	 * items.
	 */
	public GLEventsOverlay(final Activity activity, final int initialZoomLevel) {
		super(boundCenterBottom(activity.getApplicationContext()
				.getResources().getDrawable(R.drawable.ico_evenement)),
				MapsDemoActivity.mapView);
		zoomLevel = initialZoomLevel;
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		final GLCursorLoader cl = new GLCursorLoader(mContext);
		cl.setUri(GLdatabaseProvider.EVENTS_URI);
		cl.setProjection(GLdatabaseHelper.EVENTS_PROJECTION_LIST);
		cl.setSortOrder("commune,name");

		try {
			cursor = cl.loadInBackground();

			final Uri uri = Uri.parse(GLdatabaseProvider.EVENTS_URI.toString()
					+ "/" + zoomLevel);

			c = mContext.getContentResolver().query(uri,
					GLdatabaseHelper.EVENTS_PROJECTION_LIST, null, null,
					"commune,name");

			getEvents();
		} catch (final Exception e) {
			e.printStackTrace();
			Log.d("MapsDemoActivity", "InnerSetException...");
		}

	}

	/**
	 * The counter i follows mOverlays order, the same order createItem serves, so onTap(i) opens
	 * that item's balloon. Setting zoomLevel to 16 along with the map keeps draw from seeing a
	 * zoom change, locking, and refusing the tap. With duplicate ids, each match centres and taps,
	 * and the last one stays shown.
	 */
	public synchronized void showItem(final int itemId) {
		int i = 0;

		for (final CustomItem mCustomItem : mOverlays) {
			if (mCustomItem.id == itemId) {
				Log.d("MapsDemoActivity", "mCustomItem.id = "
						+ mCustomItem.id + " / titre = " + mCustomItem.getTitle());
				MapsDemoActivity.mapController.setCenter(mCustomItem.getPoint());
				MapsDemoActivity.mapController.setZoom(16);
				zoomLevel = 16;

				onTap(i);
			}
			i++;
		}

	}

	public void addOverlay(final CustomItem overlay) {
		mOverlays.add(overlay);
	}

	@Override
	protected boolean onBalloonTap(final int id, final CustomItem item) {
		// The detail screen receives the item's database id under the "ID" extra.
		final Intent i = new Intent(mContext, DetailEventActivity.class);
		i.putExtra("ID", item.id);
		mActivity.startActivity(i);
		return true;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The progress spinner is hidden once no layer download is pending in the service.
		if (!MapsDemoActivity.mService.isWorking()) {
			mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
		if (map == null) {
			map = mapView;
		}

		// draw runs once for the shadow and once without; only the non-shadow pass does any work.
		if (!shadow) {
			if (zoomLevel != mapView.getZoomLevel() && !lock) {
				// Locking before the reload means the zoom check fires once until the refresh task
				// clears the lock. When the three-minute check skips the query, onPostExecute
				// still clears it, and the old items are drawn again.
				lock = !lock;
				zoomLevel = mapView.getZoomLevel();
				refresh_events();
			}

			if (!lock) {
				try {
					super.draw(canvas, mapView, shadow);

				} catch (final ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queries the base events URI with no zoom suffix, unlike the constructor. The timestamp is
	 * stamped before the query. For example, a zoom change 100000 ms after the last reload is
	 * under 180000 ms and returns without querying.
	 */
	public void refresh_events() {

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(final Object... params) {
				final long now = new Date().getTime();
				// Pas de rechargement si le dernier date de moins de 3 minutes
				if (now - timestamp < 180000) {
					return false;
				}
				timestamp = new Date().getTime();

				try {

					final Uri uri = Uri.parse(
							GLdatabaseProvider.EVENTS_URI.toString());

					// The previous cursor is read no more: getEvents reads c only on this serial
					// executor, or in the constructor.
					if (c != null) {
						c.close();
					}
					c = mContext.getContentResolver().query(uri,
							GLdatabaseHelper.EVENTS_PROJECTION_LIST, null,
							null, "commune,name");

					getEvents();
				} catch (final Exception e) {
					e.printStackTrace();
					// A failed reload does not count, so the next zoom change or refresh retries it.
					timestamp = 0;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Object result) {
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();

			}
		}.execute();
	}

	/**
	 * Rebuilds the items from the current cursor without a new query or the time check. Distances
	 * are recomputed from the current location.
	 */
	public void refresh_info() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(final Object... params) {
				getEvents();
				return null;
			}

			@Override
			protected void onPostExecute(final Object result) {
				lock = false;
				MapsDemoActivity.mapView.postInvalidate();

			}
		}.execute();
	}

	/**
	 * Returns false only when there is no cursor; otherwise it always walks the cursor from its
	 * first row, so repeated calls rebuild the whole list.
	 */
	private synchronized boolean getEvents()
			throws CursorIndexOutOfBoundsException {
		if (c == null) {
			return false;
		} else {
			Location myLocation = null;
			String nomIcone, titre, snippet;

			if (MapsDemoActivity.locationFlag) {
				myLocation = MapsDemoActivity.location;
			}
			c.moveToFirst();
			// A new list is built rather than the old one cleared. It is assigned on the UI thread,
			// where draw reads it, and populate() then reads it back through size() and createItem().
			final ArrayList<CustomItem> items = new ArrayList<CustomItem>();

			try {
				if (MapsDemoActivity.locationFlag) {
					myLocation = MapsDemoActivity.location;
				}

				while (!c.isAfterLast()) {
					nomIcone = c.getString(c
							.getColumnIndex("icone"));

					// The icon resource name is built from the first nine characters of "icone"
					// lowercased: "ABCDEFGHIJK" gives "ico_abcdefghi_map".
					if (nomIcone != null && nomIcone.length() > 0) {
						nomIcone = "com.selsatro.infotrafic:drawable/ico_"
								+ nomIcone.substring(0, 9).toLowerCase() + "_map";

					}
					// GeoPoint takes microdegrees: a latitude of 45.76 becomes 45760000.
					final Double latitude = c.getDouble(c
							.getColumnIndex("latitude")) * 1E6;
					final Double longitude = c
							.getDouble(c
									.getColumnIndex("longitude")) * 1E6;
					final GeoPoint p = new GeoPoint(latitude.intValue(),
							longitude.intValue());

					titre = c.getString(c
							.getColumnIndex("name"));
					snippet = c.getString(c
							.getColumnIndex("pbleme_type"))
							+ " : "
							+ c.getString(c
									.getColumnIndex("pbleme_desc"));

					// The distance is added only when location use is on and a location is known.
					if (MapsDemoActivity.locationFlag) {
						final Location anotherLocation = new Location("");
						anotherLocation.setLatitude(latitude / 1E6);
						anotherLocation.setLongitude(longitude / 1E6);

						if (myLocation != null) {
							final float distance = anotherLocation
									.distanceTo(myLocation);
							// From 1000 m it is rounded to one decimal km: 2345.6 m gives
							// round(23.456) = 23, then 2.3 km. Below that it is truncated to whole
							// metres: 512.9 m gives 512 mètres.
							if (distance >= 1000) {
								snippet += ", \u00e0\u00a0"
										+ Math.round(Float.valueOf(distance)
												.doubleValue()
												/ 1000
												* Math.pow(10, 1))
										/ Math.pow(10, 1) + "\u00a0km";
							} else {
								snippet += ", \u00e0\u00a0"
										+ Float.valueOf(distance).intValue()
										+ "\u00a0m\u00e8tres";
							}
						}

					}

					// The default marker stays unless there is an icon name and the built resource
					// name resolves to a nonzero identifier.
					Drawable marker = getMarker(R.drawable.ico_bou_bou_r);

					if (nomIcone != null && mContext.getResources().getIdentifier(nomIcone, null,
							null) != 0) {
						marker = getMarker(
								mContext.getResources().getIdentifier(nomIcone,
										null, null),
								c.getInt(c
										.getColumnIndex("act")));
					}

					final int id = c.getInt(c
							.getColumnIndex("_id"));
					items.add(new CustomItem(p, titre, snippet, marker, id));

					c.moveToNext();
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// runOnUiThread runs at once on the UI thread (the constructor), else posts to it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOverlays = items;
					// Focus is cleared because the old focused index may not exist in the new
					// list.
					setLastFocusedIndex(-1);
					populate();
				}
			});

			return true;
		}
	}

	/**
	 * populate() reads the item count here and each item through createItem.
	 */
	public int size() {
		return (mOverlays.size());
	}

	@Override
	protected CustomItem createItem(final int i) {
		return (mOverlays.get(i));
	}

	/**
	 * Returning false while locked leaves the tap to the map.
	 */
	@Override
	public boolean onTap(final int index) {
		if (lock) {
			return false;
		}
		super.onTap(index);
		return true;
	}

	/**
	 * activite 0 sets saturation 0, a greyscale marker; any other value sets saturation 1, which
	 * leaves the colours unchanged. mutate keeps the filter from reaching other drawables loaded
	 * from the same resource.
	 */
	private Drawable getMarker(final int id, final int activite) {

		Drawable marker;
		if (activite == 0) {
			marker = mContext.getResources().getDrawable(id);
			marker.mutate();
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			boundCenter(marker);

			final ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			marker.setColorFilter(new ColorMatrixColorFilter(cm));

		} else {
			marker = mContext.getResources().getDrawable(id);
			marker.mutate();
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			boundCenter(marker);

			final ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(1);
			marker.setColorFilter(new ColorMatrixColorFilter(cm));

		}

		return marker;

	}

	/**
	 * Default marker: bounds centred on the point, with no mutate and no colour filter.
	 */
	private Drawable getMarker(final int id) {
		final Drawable marker = mContext.getResources().getDrawable(id);

		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		boundCenter(marker);
		return marker;

	}

	/**
	 * The loader callbacks do nothing; the overlay's cursors come from direct queries.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}

}

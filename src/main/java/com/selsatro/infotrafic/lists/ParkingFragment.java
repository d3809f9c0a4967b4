/*
 * Shows parking lots as a sectioned list read from the parking content provider. Rows are sorted
 * by commune and title, or by distance keeping the ten nearest when MapsDemoActivity.locationFlag
 * is set. A synchronous managedQuery cursor fills a SimpleCursorAdapter wrapped by
 * SectionListAdapter; the CursorLoader later swaps its own cursor in through onLoadFinished.
 * refresh re-queries and, at most once every three minutes, asks the activity's shared service to
 * reload the parking layer. ParkingViewBinder formats availability, capacity and distance, and
 * links each row's geolocation button to the map page.
 */
package com.selsatro.infotrafic.lists;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;
import com.selsatro.infotrafic.data.GLInfotraficService;
import com.selsatro.infotrafic.data.GLInfotraficService.RefreshArguments;
import com.selsatro.infotrafic.data.GLdatabaseHelper;
import com.selsatro.infotrafic.data.GLdatabaseProvider;

import java.util.Date;

public class ParkingFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Wraps dataSource with section headers; this is the adapter the list actually displays.
	 */
	private SectionListAdapter sectionListAdapter;
	/**
	 * Holds the cursor on screen; refresh and onLoadFinished both replace it through swapCursor.
	 */
	private SimpleCursorAdapter dataSource;
	/**
	 * Time in ms of the last service refresh request; 0 means none yet, which passes refresh's
	 * "lastRefresh < 2" test.
	 */
	public long lastRefresh = 0;
	/**
	 * Item id of the refresh action, captured in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected; it is 0 until the menu is built.
	 */
	private int refreshMenuId;

	private static String[] projection = GLdatabaseHelper.PARKING_PROJECTION;
	/**
	 * Matched by position with bindTo, so both arrays must keep the same length and order;
	 * "nbauto" appears twice to feed both capacity views, and "latitude" feeds the geolocation
	 * button.
	 */
	private static String[] bindFrom = new String[] { "dispo_auto", "nbauto",
			"nbauto", "nbmoto", "nbvelo", "title", "distance", "latitude" };
	private static int[] bindTo = new int[] { R.id.parkingNb_auto,
			R.id.parkingCapaciteAuto, R.id.parkingCapaciteAuto2, R.id.parkingCapaciteMoto,
			R.id.parkingCapaciteVelo, R.id.parkingTitle,
			R.id.textView_parkings_distance, R.id.btGeoloc };

    // Identifie de façon unique le Loader
    private static int TABLE_LIST_MANAGER = 1;

	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permet de surcharger le bouton menu du parent
		setHasOptionsMenu(true);

        // Loader id 1 is scoped to this fragment's LoaderManager; its cursor arrives later in
        // onLoadFinished, after the synchronous query below has filled the list.
        getLoaderManager().initLoader(TABLE_LIST_MANAGER, null, this);

		inflater = getActivity().getLayoutInflater();

        // When the sort string reaches SQL unchanged, "limit 0,10" after ORDER BY keeps only the
        // first ten rows.
        String orderBy;
        if(MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";
        else
            orderBy = "commune,title";

    	// On recupere la liste des parking
    	Cursor c = getActivity().managedQuery(
    			GLdatabaseProvider.PARKING_URI, projection, null, null, orderBy);
    	
    	// On prepare l'adapter pour la list des parking a partir des données récupérées
		this.dataSource = new SimpleCursorAdapter(getActivity().getApplicationContext(),
				R.layout.parking_list_item, c, bindFrom, bindTo,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Installed before any row is bound, so every mapped column passes through
		// ParkingViewBinder first.
		this.dataSource.setViewBinder(new ParkingViewBinder());

		// On récupere le SectionListAdapter qui permet de realiser le pinned header
		sectionListAdapter = new SectionListAdapter(inflater, dataSource);

        // On applique l'adapter a la liste
		setListAdapter(sectionListAdapter);

		// Runs before the list view exists, so the getListView call inside refresh throws and is
		// caught there; the cursor swap and the first service request still happen.
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Called when the action bar is created.
		super.onCreateOptionsMenu(menu, inflater);
		// Attached to the refresh item, carrying the parking layer in the "LAYER" extra.
		Intent intent = new Intent(getActivity().getApplicationContext(),
                GLInfotraficService.class);

		intent.putExtra("LAYER", RefreshArguments.PARKINGS_ARGS);

		MenuItem refreshMenuItem = menu.findItem(R.id.refresh_menu);
		refreshMenuItem.setIntent(intent);

		// Masque le menu de la carte
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment mapMenu = getFragmentManager().findFragmentByTag(
				"mapMenu");
		ft.hide(mapMenu);
		ft.commit();
		// The geolocation button passes the same page to switchView.
		MapsDemoActivity.mCurrentPage = MapsDemoActivity.PARKINGS_FRAGMENT;

		// The parking page shows only the left navigation button.
		MapsDemoActivity.leftButton.setVisibility(View.VISIBLE);
		MapsDemoActivity.rightButton.setVisibility(View.INVISIBLE);

		refreshMenuId = refreshMenuItem.getItemId();
	}

	/**
	 * Re-queries with the current sort so a change of locationFlag takes effect, then pushes the
	 * cursor into the adapter and redraws the sectioned list.
	 */
	public void refresh() {
        long now = new Date().getTime();
        String orderBy = "commune,title";
        if(MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";

		// On recupere la liste des parking
		Cursor c = getActivity().managedQuery(GLdatabaseProvider.PARKING_URI,
				projection, null, null, orderBy);

		// On prepare l'adapter pour la list des parking
		this.dataSource.swapCursor(c);

		// getListView throws IllegalStateException until the content view is created, as when
		// refresh is called from onCreate; the error is logged and the throttle check below still
		// runs.
		try {
            ((SectionListView) getListView())
                    .refreshListView();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

		// Rafraichit les donnees au plus toutes les 3 minutes
		if (((now - lastRefresh) > 180000L)
				&& (MapsDemoActivity.locationFlag
						|| MapsDemoActivity.autoRefresh || lastRefresh < 2)) {
			// Reached only when more than 180000 ms have passed and a reason applies. Example:
			// lastRefresh 0 passes both tests, so the first call always requests data; a call 60 s
			// later does not.
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			// Stamped even when mService is null, so the three-minute window starts whether or not
			// a request is sent.
			lastRefresh = now;
			if (MapsDemoActivity.mService != null)
				MapsDemoActivity.mService
						.refreshLayer(RefreshArguments.PARKINGS_ARGS);
		}
	}

	/**
	 * Surcharge de la methode pour le clic sur l'icon refresh
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh action is handled, yet every item returns true below.
		if (item.getItemId() == refreshMenuId) {

			// Sends a click tag for the refresh action before reloading.
			ATParams atp = new ATParams();
			atp.xt_click("", "Refresh de la liste des parkings",
                    ATParams.clicType.action);
			atp.xt_sendTag();

			// On affiche la barre de chargement
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			// Calls the bound service directly rather than using the item's intent; with no
			// service, nothing reloads while the progress indicator stays on.
			if (MapsDemoActivity.mService != null)
				MapsDemoActivity.mService
						.refreshLayer(RefreshArguments.PARKINGS_ARGS);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's list must be a SectionListView, because refresh and onLoadFinished cast
		// getListView to it.
		final View v = inflater.inflate(R.layout.parking_fragment, container,
				false);

		return v;
	}

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Same sort rule as onCreate and refresh, so the loader's cursor keeps the list's order.
        String orderBy;
        if(MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";
        else
            orderBy = "commune,title";

        CursorLoader cursorLoader = new CursorLoader(this.getActivity(),
                GLdatabaseProvider.PARKING_URI, projection, null, null, orderBy);
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The progress indicator is hidden only when no service is bound or it has stopped
        // working, so a running refresh keeps it visible.
        if(MapsDemoActivity.mService == null || !MapsDemoActivity.mService.isWorking())
            getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        this.dataSource.swapCursor(cursor);
        ((SectionListView) getListView()).refreshListView();
    }

    /**
	 * This class provides handling of several columns when binding data to view
	 * 
	 */
	private class ParkingViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int idx) {
			// Stays false for columns not handled here, letting SimpleCursorAdapter bind them
			// itself, as for "title" and the first "nbauto" view.
			boolean returnValue = false;
			// To display colors by parking availability
			int auto;
			// Codes: -2 unknown shown as NC in gray, -1 free in green, 0 full in red, and any
			// other value as the count in green, e.g. 37 shows "37".
			if (idx == cursor.getColumnIndex("dispo_auto")) {
				auto = cursor.getInt(idx);

				if (auto == -2) { // La station n'a pas rapporté son nombre de
									// bornes
					((TextView) view).setTextColor(getResources().getColor(
							android.R.color.darker_gray));
					((TextView) view).setText(getString(R.string.NC));
				} else if (auto == -1) {
					((TextView) view).setTextColor(getResources().getColor(
							R.color.GL_green));
					((TextView) view).setText(R.string.libre);
				} else if (auto == 0) {
					((TextView) view).setTextColor(getResources().getColor(
							R.color.GL_red));
					((TextView) view).setText(R.string.complet);

					// SQLite's getInt reads an empty text value as 0, so this separates a blank
					// field from a real zero and shows NC instead of full.
					if ("".equals(cursor.getString(idx))) {
						((TextView) view).setTextColor(getResources()
								.getColor(R.color.GL_darkgray));
						((TextView) view).setText(getString(R.string.NC));
					}
				} else { // auto != 0
					((TextView) view).setTextColor(getResources().getColor(
							R.color.GL_green));
					((TextView) view).setText("" + auto);
				}

				returnValue = true;
			} else if (idx == cursor.getColumnIndex("nbmoto")) {
				((TextView) view).setText("");

				// The moto and bike views stay empty because their counts are folded into the
				// capacity line built for parkingCapaciteAuto2.
				returnValue = true;
			} else if (idx == cursor.getColumnIndex("nbvelo")) {
				((TextView) view).setText("");

				returnValue = true;
			} else if (idx == cursor.getColumnIndex("nbauto") && view.getId() == R.id.parkingCapaciteAuto2) {
                if(MapsDemoActivity.locationFlag)
                    view.setPadding(0, 0, 0, 26);
                // Example: nbauto 120, nbmoto 10, nbvelo 0 gives the capacity text with 120 cars,
                // then ", 10" and the moto label; zero counts are left out, and the bike part uses
                // a non-breaking space.
                String s = getString(R.string.capacite) + " " + cursor.getInt(idx) + " " + getString(R.string.auto);

                int moto = cursor.getInt(cursor.getColumnIndex("nbmoto"));
                if (moto > 0) {
                    s += ", " + moto + " " + getString(R.string.moto);
                }
                int bike = cursor.getInt(cursor.getColumnIndex("nbvelo"));
                if (bike > 0) {
                    s += ", " + bike + "\u00A0" + getString(R.string.velo);
                }

                ((TextView) view).setText(s);
                returnValue = true;
            } else {
				// Reached for every remaining column, so coordinates and _id are read per bound
				// view and kept final for the click listener.
				final double latitude = cursor.getDouble(cursor
						.getColumnIndex("latitude"));
				final double longitude = cursor.getDouble(cursor
						.getColumnIndex("longitude"));
				final int id = cursor.getInt(cursor
						.getColumnIndex("_id"));

				if (idx == cursor.getColumnIndex("distance")) {
					// Without location the badge is hidden; the other branch sets VISIBLE again
					// because rows are recycled.
					if (!MapsDemoActivity.locationFlag) {
						((TextView) view).setText("");
						view.setVisibility(View.GONE);
						returnValue = true;
					} else {
						Location stationLocation = new Location("");
						stationLocation.setLatitude(latitude);
						stationLocation.setLongitude(longitude);
						// Distance in metres from the row's coordinates to the activity's current
						// location.
						float distance = stationLocation.distanceTo(MapsDemoActivity.location);

						view.setPadding(10, 0, 8, 0);
						view.setVisibility(View.VISIBLE);
						view.setBackgroundColor(0xFFAAAAAA);
						((TextView) view).setTextColor(Color.WHITE);

						int distanceM = Float.valueOf(distance).intValue();
						// Rounds to one decimal kilometre: 2345 m gives 2.345 × 10 = 23.45,
						// rounded to 23, then 2.3.
						double distanceKm = Math.round(
								Integer.valueOf(distanceM).doubleValue() / 1000
										* Math.pow(10, 1))
								/ Math.pow(10, 1);

						// Up to 1000 m inclusive shows metres ("1000 m"); 1001 m shows "1.0 km".
						if (distanceM <= 1000)
							((TextView) view).setText(distanceM + " m");
						else {
							((TextView) view).setText(distanceKm + " km");
						}
						returnValue = true;
					}
				} else if (idx == cursor.getColumnIndex("latitude")) {
					final ImageView btGeoloc = (ImageView) view;
					btGeoloc.setImageResource(android.R.drawable.ic_menu_mylocation);
					// The listener holds this row's coordinates and id; each rebind replaces it,
					// so a recycled row opens its current parking.
					btGeoloc.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("MapsDemoActivity", "clic sur l'item "
									+ latitude + " / " + longitude);
							MapsDemoActivity.leftButton.setVisibility(View.INVISIBLE);
							MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);
							// Takes the map page from the pager adapter and asks it to show this
							// parking by _id, after switching the navigation buttons to
							// right-only.
							MapsDemoActivity.GLMapFragment gl = (MapsDemoActivity.GLMapFragment)MapsDemoActivity.mPagerAdapter.fragments.get(MapsDemoActivity.MAP_FRAGMENT);
							gl.switchView(MapsDemoActivity.trafficMenu, MapsDemoActivity.PARKINGS_FRAGMENT, id);
						}
					});
					returnValue = true;
				}
			}

			return returnValue;
		}
	}

	/**
	 * Only default state is saved; lastRefresh is not, so a recreated fragment starts again from
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

}

/*
 * Shows roadworks as a sectioned list read from the roadwork provider, sorted by commune and name,
 * or by distance keeping ten rows once location is on and a refresh has happened. onCreate only
 * starts the CursorLoader; onActivityCreated builds the SimpleCursorAdapter on a synchronous
 * managedQuery cursor, wraps it in SectionListAdapter and calls refresh. refresh re-queries and,
 * at most once every twelve hours, asks the activity's service for the roadworks layer; the menu's
 * refresh starts the service through the intent set in onCreateOptionsMenu. RoadworkViewBinder
 * draws importance icons and distance badges, and row clicks open DetailChantierActivity.
 */
package com.selsatro.infotrafic.lists;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.selsatro.infotrafic.lists.single.DetailChantierActivity;

import java.util.Date;

public class RoadworkFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>{
	private LayoutInflater inflater;
	private SectionListAdapter sectionListAdapter;
	private SimpleCursorAdapter dataSource;
	/**
	 * Time in ms of the last service refresh request; 0 means none yet, which also keeps refresh
	 * on the commune sort.
	 */
	public long lastRefresh = 0;
	/**
	 * Set in onCreateOptionsMenu and compared in onOptionsItemSelected.
	 */
	private int refreshMenuId;

	private static String[] projection = GLdatabaseHelper.ROADWORKS_PROJECTION_LIST;
	/**
	 * Matched by position with bindTo; "importance" feeds an ImageView and "latitude" the
	 * geolocation button.
	 */
	private static String[] bindFrom = new String[] {
			"nom", "title", "importance",
			"distance", "latitude" };
	private static int[] bindTo = new int[] { R.id.textView_roadwork_name,
			R.id.textView_roadwork_title, R.id.imageView_RoadWork,
			R.id.textView_roadwork_distance, R.id.btGeolocRoadwork };

	/**
	 * Values of the "importance" column, mapped by RoadworkViewBinder to red, orange and green
	 * icons.
	 */
	public static final int HIGH_IMPORTANCE = 1,
			MIDDLE_IMPORTANCE = 2,
			LESSER_IMPORTANCE = 3;

    // Identifie de façon unique le Loader
    private static int TABLE_LIST_MANAGER = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permet de surcharger le bouton menu du parent
		setHasOptionsMenu(true);

        // Loader id 3; the adapter that onLoadFinished swaps into is only built in
        // onActivityCreated.
        getLoaderManager().initLoader(TABLE_LIST_MANAGER, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		inflater = getActivity().getLayoutInflater();

        String orderBy;
        if(MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";
        else
            orderBy = "commune,nom";

    	// Synchronous first cursor so the list has rows before the loader reports.
    	Cursor c = getActivity().managedQuery(GLdatabaseProvider.ROADWORK_URI, projection,
    			null, null, orderBy);

		dataSource = new SimpleCursorAdapter(getActivity().getApplicationContext(),
				R.layout.roadwork_list_item, c, bindFrom, bindTo,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Installed before any row is bound, so every mapped column passes through
		// RoadworkViewBinder.
		dataSource.setViewBinder(new RoadworkViewBinder());

		// Creation d'un Pinned Header
		sectionListAdapter = new SectionListAdapter(inflater, dataSource);

        // On applique l'adapter a la liste
		setListAdapter(sectionListAdapter);

		// The content view exists by now, so getListView inside refresh succeeds here.
		refresh();

		super.onActivityCreated(savedInstanceState);
	}

	public void refresh() {
		long now = new Date().getTime();
        String orderBy = "commune,nom";
        // Distance order needs a previous refresh to have set lastRefresh, so the first call from
        // onActivityCreated sorts by commune and name.
        if(lastRefresh != 0 && MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";

		Cursor c = getActivity().managedQuery(GLdatabaseProvider.ROADWORK_URI,
				projection, null, null, orderBy);
		this.dataSource.swapCursor(c);

		// getListView throws IllegalStateException before the content view exists; the error is
		// logged and the throttle check still runs.
		try {
            ((SectionListView) getListView())
                    .refreshListView();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

		// Rafraichit les donnees au plus toutes les 12 heures
		if (((now - lastRefresh) > 43200000L)
				&& (MapsDemoActivity.locationFlag
						|| MapsDemoActivity.autoRefresh || lastRefresh < 2)) {
			// 43200000 ms is 12 hours. Example: lastRefresh 0 passes, and a call an hour after a
			// refresh does not.
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			// Stamped even when mService is null, so the window starts without a request.
			lastRefresh = now;

			if (MapsDemoActivity.mService != null)
				MapsDemoActivity.mService
						.refreshLayer(RefreshArguments.ROADWORKS_ARGS);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Appelé si l'action bar est créée
		super.onCreateOptionsMenu(menu, inflater);

		// This intent, with the roadworks layer in "LAYER", is what onOptionsItemSelected starts,
		// so the menu must be built before a refresh click.
		Intent intent = new Intent(getActivity().getApplicationContext(),
                GLInfotraficService.class);

		intent.putExtra("LAYER", RefreshArguments.ROADWORKS_ARGS);
		final MenuItem refreshMenuItem = menu.findItem(R.id.refresh_menu);
		refreshMenuItem.setIntent(intent);

		// Masque le menu de la carte
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment mapMenu = getFragmentManager().findFragmentByTag(
				"mapMenu");
		ft.hide(mapMenu);
		ft.commit();

		// The roadworks page shows both navigation buttons.
		MapsDemoActivity.mCurrentPage = MapsDemoActivity.CHANTIERS_FRAGMENT;
		MapsDemoActivity.leftButton.setVisibility(View.VISIBLE);
		MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);

		refreshMenuId = refreshMenuItem.getItemId();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Surcharge de la methode pour le clic sur l'icon refresh
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == refreshMenuId) {
			// Sends a click tag for the refresh action.
			ATParams atp = new ATParams();
			atp.xt_click("", "Refresh de la liste des chantiers",
                    ATParams.clicType.action);
			atp.xt_sendTag();

			// Counts one more manual refresh on the activity's shared counter.
			MapsDemoActivity.isRefreshing++;
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			// startService returns null when the target service cannot be found; the click is then
			// reported as not handled.
			final ComponentName cn = getActivity().startService(item.getIntent());
			if (cn == null) {
				Log.e("MapsDemoActivity", "Le service n'existe pas.");
				return false;
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's list must be a SectionListView, because refresh and onLoadFinished cast
		// getListView to it.
		final View v = inflater.inflate(R.layout.roadwork_fragment, container,
				false);

		return v;
	}

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Same sort rule as onActivityCreated, so the loader's cursor keeps the list's order.
        String orderBy;
        if(MapsDemoActivity.locationFlag)
            orderBy = "distance limit 0,10";
        else
            orderBy = "commune,nom";

        CursorLoader cursorLoader = new CursorLoader(this.getActivity(),
                GLdatabaseProvider.ROADWORK_URI, projection, null, null, orderBy);
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Hides the progress indicator only when no service is bound or it has stopped working.
        if(MapsDemoActivity.mService == null || !MapsDemoActivity.mService.isWorking())
            getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        this.dataSource.swapCursor(cursor);
        ((SectionListView) getListView()).refreshListView();
    }

	@Override
	public void onListItemClick(ListView l, View v, final int position, final long id) {
		// Header rows have a section name and do nothing; only data rows open a detail screen.
		if (sectionListAdapter.getSectionName(position) != null) {
			// section clicked
		} else {
			super.onListItemClick(l, v, position, id);

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			// findViewById returns null if the row has no spinner, hence the checks around it.
			final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loading_progress);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }

			ATParams atp = new ATParams();
			atp.xt_click("", "Détail d'un chantier", ATParams.clicType.navigation);
			atp.xt_sendTag();

			Intent i = new Intent(this.getActivity().getApplicationContext(),
					DetailChantierActivity.class);

			// Passes the id the ListView gave for this position as the "ID" extra.
			i.putExtra("ID", id);
			this.startActivity(i);

			// startActivity returns before the detail screen appears, so both indicators are
			// cleared within this click.
			if (MapsDemoActivity.mService == null || !MapsDemoActivity.mService.isWorking())
				getActivity().setProgressBarIndeterminateVisibility(
						Boolean.FALSE);

			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This class provides handling of several columns when binding data to view
	 * 
	 */
	private class RoadworkViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int idx) {
			// Stays false for "nom" and other unhandled columns, letting SimpleCursorAdapter bind
			// them itself.
			boolean returnValue = false;

			if (idx == cursor.getColumnIndex("importance")) {
				int importance = cursor.getInt(idx);

				// Values other than 1 to 3 clear the icon, as a recycled row may hold another's,
				// and still count as bound.
				switch (importance) {
				case HIGH_IMPORTANCE:
					((ImageView) view)
							.setImageResource(R.drawable.ico_list_roadwork_red);
					break;
				case MIDDLE_IMPORTANCE:
					((ImageView) view)
							.setImageResource(R.drawable.ico_list_roadwork_orange);
					break;
				case LESSER_IMPORTANCE:
					((ImageView) view)
							.setImageResource(R.drawable.ico_list_roadwork_green);
					break; // très faible
				default:
					((ImageView) view).setImageDrawable(null);
					break;
				}

				returnValue = true;
			} else if (idx == cursor.getColumnIndex("title")) {
				// Adds bottom padding only when distances are shown, then sets the title text
				// directly.
				if(MapsDemoActivity.locationFlag)
					view.setPadding(0, 0, 0, 26);
				((TextView) view).setText(cursor.getString(cursor
						.getColumnIndex("title")));

				returnValue = true;
			} else {
				// Reached for every remaining column; coordinates and _id are final so the click
				// listener can hold them.
				final double latitude = cursor.getDouble(cursor
						.getColumnIndex("latitude"));
				final double longitude = cursor.getDouble(cursor
						.getColumnIndex("longitude"));
				final int id = cursor.getInt(cursor.getColumnIndex("_id"));

				if (idx == cursor
						.getColumnIndex("distance")) {
					// Without location the badge is hidden; the other branch sets VISIBLE again
					// for recycled rows.
					if (!MapsDemoActivity.locationFlag) {
						view.setVisibility(View.GONE);
						((TextView) view).setText("");
						returnValue = true;
					} else {
						Location stationLocation = new Location("");
						stationLocation.setLatitude(latitude);
						stationLocation.setLongitude(longitude);
						// Distance in metres from the roadwork to the activity's current location.
						float distance = stationLocation
								.distanceTo(MapsDemoActivity.location);

						view.setPadding(10, 0, 8, 0);
						view.setVisibility(View.VISIBLE);
						view.setBackgroundColor(0xFFAAAAAA);
						((TextView) view).setTextColor(Color.WHITE);

						int distanceM = Float.valueOf(distance).intValue();
						// Rounds to one decimal kilometre: 1550 m gives 15.5, Math.round gives 16,
						// then 1.6 km.
						double distanceKm = Math.round(Integer.valueOf(distanceM)
								.doubleValue()
								/ 1000
								* Math.pow(10, 1))
								/ Math.pow(10, 1);

						// Up to 1000 m shows metres; beyond that, kilometres.
						if (distanceM <= 1000)
							((TextView) view).setText(distanceM + " m");
						else {
							((TextView) view).setText(distanceKm
									+ " km");
						}
						returnValue = true;
					}
				} else if (idx == cursor
						.getColumnIndex("latitude")) {
					final ImageView btGeoloc = (ImageView) view;
					btGeoloc.setImageResource(android.R.drawable.ic_menu_mylocation);
					// Each rebind replaces the listener, so a recycled row opens its current
					// roadwork on the map page.
					btGeoloc.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MapsDemoActivity.leftButton.setVisibility(View.INVISIBLE);
							MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);
							MapsDemoActivity.GLMapFragment gl = (MapsDemoActivity.GLMapFragment)MapsDemoActivity.mPagerAdapter.fragments.get(MapsDemoActivity.MAP_FRAGMENT);
							// The id is the row's _id.
							gl.switchView(MapsDemoActivity.trafficMenu, MapsDemoActivity.CHANTIERS_FRAGMENT, id);
						}
					});
					returnValue = true;
				}
			}
			return returnValue;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}

/*
 * Shows the list of traffic events read from GLdatabaseProvider.EVENTS_URI, sorted by commune and
 * name, or limited to the ten nearest rows by distance when MapsDemoActivity.locationFlag is set.
 * onActivityCreated builds a SimpleCursorAdapter over a managed query and wraps it in a
 * SectionListAdapter that adds separator rows, while the loader started in onCreate delivers fresh
 * cursors through onLoadFinished into the same adapter. refresh re-queries at once and asks the
 * shared MapsDemoActivity.mService to reload events at most once every three minutes.
 * EventsViewBinder fills each row's icon, problem text, distance label and geolocation button,
 * reading static state shared with MapsDemoActivity.
 */
package com.selsatro.infotrafic.lists;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.selsatro.infotrafic.lists.single.DetailEventActivity;

import java.util.Date;
import java.util.Hashtable;

public class EventsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Besides these columns, EventsViewBinder also reads "act", "pbleme_desc", "longitude" and
	 * "_id", so the projection must carry them as well.
	 */
	private static String[] projection = GLdatabaseHelper.EVENTS_PROJECTION_LIST;

	/**
	 * Each entry pairs by position with bindTo; "latitude" is bound to the geolocation button, so
	 * the binder turns that view into a clickable icon instead of text.
	 */
	private static String[] bindFrom = {
		"icone",
		"name",
		"pbleme_type",
		"distance",
		"latitude"
	};

	private static int[] bindTo = {
		R.id.imageEvents,
		R.id.textView_events_title,
		R.id.textView_events_legend,
		R.id.textView_events_distance,
		R.id.btGeolocEvent
	};
	
	/**
	 * Loader id; it is only passed to initLoader in onCreate.
	 */
	private static int TABLE_LIST_MANAGER = 4;

	private SimpleCursorAdapter dataSource;
	private SectionListAdapter sectionListAdapter;
	private LayoutInflater inflater;
	/**
	 * Time in milliseconds of the last service refresh request; 0 means none has been made yet.
	 */
	public long lastRefresh = 0;
	/**
	 * Set in onCreateOptionsMenu and compared in onOptionsItemSelected to recognise the refresh
	 * item.
	 */
	private int refreshMenuId;
	
        Hashtable<String, Integer> iconesRef;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		View view = inflater.inflate(R.layout.events_fragment, container, false);
		       
        return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On autorise la gestion du menu
		setHasOptionsMenu(true);
		
		// This fragment is the callback, so results arrive in onLoadFinished, which uses the
		// dataSource built in onActivityCreated.
		getLoaderManager().initLoader(TABLE_LIST_MANAGER, null, this);		
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		inflater = getActivity().getLayoutInflater();	
		
		// Si on a une géoloc on recherche les 10 plus proches résultats
		String orderBy = "commune,name";
		// The text goes after ORDER BY, so "limit 0,10" becomes a LIMIT clause and only the ten
		// nearest events are returned.
		if(MapsDemoActivity.locationFlag) {orderBy = "distance limit 0,10";}
		
		// On crée le curseur et l'adaptateur qui sera géré par le Loader
		Cursor c = this.getActivity().managedQuery(GLdatabaseProvider.EVENTS_URI, projection, null, null, orderBy);
		
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen for content changes on the
		// cursor it holds.
		dataSource = new SimpleCursorAdapter(this.getActivity().getApplicationContext(),
						R.layout.events_list_item,
						c,
						bindFrom,
						bindTo,
						SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);						
		dataSource.setViewBinder(new EventsViewBinder());
		// The section adapter wraps dataSource; onListItemClick asks it for a section name to tell
		// separators from events.
		sectionListAdapter = new SectionListAdapter(inflater, dataSource);
		setListAdapter(sectionListAdapter);
		

		// On interroge le service pour rafraichir la liste
		refresh();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	// Sur demande on rafraichit la liste d'évènements
	public void refresh() {
		
				
		Date d = new Date();
		String orderBy = "commune,name";
		// Unlike onActivityCreated, the nearest-ten order is used only once a refresh has been
		// requested; with lastRefresh at 0 the list stays sorted by commune and name.
		if(lastRefresh != 0 && MapsDemoActivity.locationFlag) {orderBy = "distance limit 0,10";}
		Cursor c = this.getActivity().managedQuery(GLdatabaseProvider.EVENTS_URI, projection, null, null, orderBy);
		// swapCursor returns the old cursor without closing it; the managed query leaves that
		// cursor to the activity.
		dataSource.swapCursor(c);
		// getListView throws IllegalStateException while the content view does not exist, so that
		// case is only logged; the cast requires the layout's list to be a SectionListView.
		try {
			((SectionListView) getListView()).refreshListView();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// 180000 ms = 3 minutes
		if(d.getTime()-lastRefresh>180000 && (MapsDemoActivity.locationFlag || 
				MapsDemoActivity.autoRefresh || lastRefresh < 2)) {
			// Reached only when more than 180000 ms have passed and location is on, auto refresh
			// is on, or lastRefresh is below 2, which as a timestamp holds only for 0, so the
			// first call always gets here.
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

			// Stamped before the service check, so a null service still blocks another attempt for
			// three minutes.
			lastRefresh = d.getTime();
			if(MapsDemoActivity.mService==null) {
				Log.e("MapsDemoActivity", "mService est null");
			}else{
				// The spinner shown above is turned off in onLoadFinished once the service reports
				// it is idle.
				MapsDemoActivity.mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
                        }
		}
		
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	// -----------------------------------------
	// Gestion du ViewBinder spécifique po notre liste
    // -----------------------------------------
	private class EventsViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Final so the click listener created below can capture the row's values.
			final double latitude, longitude;
			final int eventId;
			final String eventTitle;
			boolean handled = false;
			int iconIdentifier;
			
			int colIndex = cursor.getColumnIndex("icone");		
			if (columnIndex == colIndex) {
				String iconeName = cursor.getString(columnIndex);
				if(iconeName != null && iconeName.length()>0) {
					
					// Requires icon names of at least nine characters; "ABCDEFGHIJK" becomes
					// "com.selsatro.infotrafic:drawable/ico_abcdefghi".
					iconeName = "com.selsatro.infotrafic:drawable/ico_"+iconeName.substring(0, 9).toLowerCase();
					// getIdentifier returns 0 for an unknown resource, in which case the image and
					// filter are left as they were.
					iconIdentifier = getResources().getIdentifier(iconeName, null, null);
					
					if(iconIdentifier!=0){
						
						((ImageView) view).setImageResource(iconIdentifier);
						
						//Test pour gérer couleur ou noir et blanc
						if(cursor.getInt(cursor.getColumnIndex("act"))==0){
							
							// Saturation 0 draws the icon in grey for events whose act is 0.
							ColorMatrix matrix = new ColorMatrix();
							matrix.setSaturation(0);
							ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
							((ImageView) view).setColorFilter(cf);
						} else {
							
							// Saturation 1 gives full colour back, which matters because a reused
							// row view may still carry the grey filter.
							ColorMatrix matrix = new ColorMatrix();
							matrix.setSaturation(1);
							ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
							((ImageView) view).setColorFilter(cf);
						}
					}
					// The column counts as handled even when no drawable matched.
					handled = true;
				}
			} else{
				colIndex = cursor.getColumnIndex("pbleme_type");			
				if (columnIndex == colIndex) {
					((TextView) view).setText(cursor.getString(colIndex) + " : " + cursor.getString(cursor.getColumnIndex("pbleme_desc")));
					
					// Vérification des doublons type / desc
					if(cursor.getString(colIndex).trim().compareToIgnoreCase(cursor.getString(cursor.getColumnIndex("pbleme_desc")).trim())==0) {
						((TextView) view).setText(cursor.getString(colIndex));
					}

					// This bottom padding is applied only with a location and is not reset
					// otherwise.
					if(MapsDemoActivity.locationFlag) {
						view.setPadding(0, 0, 0, 26);
						}
	
					
					handled = true;
				} else{
					
					colIndex = cursor.getColumnIndex("latitude");	
					// Position, id and title are read before the column is checked because the
					// distance label and the click listener both need them.
					latitude = cursor.getDouble(colIndex);
					
					colIndex = cursor.getColumnIndex("longitude");	
					longitude = cursor.getDouble(colIndex);
					
					colIndex = cursor.getColumnIndex("_id");	
					eventId = cursor.getInt(colIndex);
					
					colIndex = cursor.getColumnIndex("name");	
					eventTitle = cursor.getString(colIndex);
					
					colIndex = cursor.getColumnIndex("distance");	
					if (columnIndex == colIndex) {
						if(!MapsDemoActivity.locationFlag) {
							((TextView) view).setText(""); 
							// Without a location the distance label is emptied and removed from
							// the layout.
							view.setVisibility(View.GONE);
							handled = true;
						}else{
							
							
						    Location locVisu = new Location("");
						    locVisu.setLatitude(latitude);
						    locVisu.setLongitude(longitude);
						 
						    // La référence pour mesurer la distance
							float distance = locVisu.distanceTo(MapsDemoActivity.location);
							
							view.setPadding(10, 0, 8, 0);
							view.setVisibility(View.VISIBLE);
							// Opaque grey background behind the white distance text.
							view.setBackgroundColor(0xFFAAAAAA);
							
							((TextView) view).setTextColor(Color.WHITE); 
							
							// Truncates to whole metres; 1234.7 becomes 1234.
							int distanceRound = Float.valueOf(distance).intValue();
							// Kilometres rounded to one decimal: 1234 / 1000 = 1.234, times 10 =
							// 12.34, rounds to 12, divided by 10 gives 1.2.
							double distanceKmRound = Math.round(Double.valueOf(distanceRound)/1000*Math.pow(10, 1))/Math.pow(10, 1);
							// Up to and including 1000 metres the label stays in metres, so 1000
							// shows "1000 m" and 1001 shows "1.0 km".
							if(distanceRound<=1000) { ((TextView) view).setText(distanceRound+" m"); }
							else{ ((TextView) view).setText(distanceKmRound+" km"); }
							
							handled = true;
						}
						
					} else {
						
						colIndex = cursor.getColumnIndex("latitude");
						
						if (columnIndex == colIndex) {
							ImageView btGeoloc = (ImageView) view;							
							// The latitude column only serves to bind this button; its text is
							// never shown.
							btGeoloc.setImageResource(android.R.drawable.ic_menu_mylocation);
							btGeoloc.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									Log.d("MapsDemoActivity", "clic sur l'item "+latitude+" / "+longitude);
																		
									// On change la barre pour réafficher les boutons
									MapsDemoActivity.leftButton.setVisibility(View.INVISIBLE);
									// The map fragment is then fetched from the pager adapter and
									// given the traffic menu, the events page index and this row's
									// eventId through switchView.
									MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);
									
									((MapsDemoActivity.GLMapFragment)(MapsDemoActivity.mPagerAdapter.fragments.get(MapsDemoActivity.MAP_FRAGMENT))).switchView(MapsDemoActivity.trafficMenu,MapsDemoActivity.EVENTS_FRAGMENT,eventId);
									
									Log.d("MapsDemoActivity", "ID de l'évenement : "+eventId+" / titre : "+eventTitle);	
								}
							});

						
							handled = true;
						}
					}
					
					
				}
			}
			// Returning false for other columns, such as name, lets SimpleCursorAdapter set their
			// text itself.
			return handled;
		}
		
	}

	
	// =========================================
	// === Actions de navigation dans les éléments de la liste === 
	// =========================================
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A non-null name marks a separator row, which opens nothing.
		String sectionName = sectionListAdapter.getSectionName(position);
		if(sectionName==null) {
			// Si null ce n'est pas un séparateur et on peut traiter l'ouverture Detail
			super.onListItemClick(l, v, position, id);
	      
			// A navigation tag is sent before the detail screen opens.
			ATParams atp = new ATParams();
			atp.xt_click("", "Détail d'un événément", ATParams.clicType.navigation);
			atp.xt_sendTag();
	      
			// on crée une nouvelle intent pour afficher les détails
			Intent i = new Intent(getActivity().getApplicationContext(), DetailEventActivity.class);
			// id is the adapter row id, passed as a long under "ID".
			i.putExtra("ID", id);
			startActivity(i);
		}	
	}
	

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}


	// ====================================================
	// ---------- Gestion du menu lié au fragment ---------
	// ====================================================
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		    
		// On crée / affecte l'intent au bouton de la barre qui permettra le refresh
		
		Intent intent = new Intent(getActivity().getApplicationContext(), GLInfotraficService.class);
		intent.putExtra("LAYER", RefreshArguments.EVENTS_ARGS);
		// The menu must already contain refresh_menu; findItem returns null otherwise and
		// setIntent would fail.
		MenuItem refreshMenuItem = menu.findItem(R.id.refresh_menu);
		refreshMenuItem.setIntent(intent);
		
			
		// On cache le menu de la carte
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A fragment tagged "mapMenu" must exist; it is hidden while this page owns the menu.
		Fragment mapMenu = getFragmentManager().findFragmentByTag("mapMenu");		
		ft.hide(mapMenu);
		// Records the events page as current in the shared activity state, with the same button
		// states the geolocation click sets.
		MapsDemoActivity.mCurrentPage=MapsDemoActivity.EVENTS_FRAGMENT;		
		MapsDemoActivity.leftButton.setVisibility(View.INVISIBLE);
		MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);
		ft.commit();	
		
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //Handle item selection
	    if(item.getItemId() == refreshMenuId) {
	    	
	    	// On log dans l'xiti
			ATParams atp = new ATParams();
			atp.xt_click("", "Refresh de la liste des événéments", ATParams.clicType.action);
			atp.xt_sendTag();
	    	
	    	// A menu refresh skips the three-minute throttle used by refresh.
	    	if(MapsDemoActivity.mService!=null)
	    		MapsDemoActivity.mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
	    }
		// Reports every item as handled, including items other than refresh.
		return true;
	}
	
	// ===========================
	// == Gestion du Loader  =====
	// ===========================

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Si on a une géoloc on recherche les 10 plus proches résultats
		String orderBy = "commune,name";
		// Same ordering as onActivityCreated, so the loader's cursor matches the first one shown.
		if(MapsDemoActivity.locationFlag) {orderBy = "distance limit 0,10";}
		CursorLoader cursorLoader = new CursorLoader(getActivity(), GLdatabaseProvider.EVENTS_URI, projection, null, null, orderBy);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The spinner stays while the service is still working; a service not yet bound is not.
		if(MapsDemoActivity.mService==null || !MapsDemoActivity.mService.isWorking()) {
			// The spinner is cleared when no service is bound or the bound service has finished
			// working.
			getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
		// A null cursor is ignored and the current one is kept.
		if(null != data) { dataSource.swapCursor(data); }
		((SectionListView) getListView()).refreshListView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Rien à faire pour l'instant
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}

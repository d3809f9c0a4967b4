/*
 * Lists bike stations from the local content provider in a sectioned list. Rows come from
 * VELOV_URI, ordered either by distance (ten nearest) when MapsDemoActivity.locationFlag is set,
 * or by commune then idvelov. A SimpleCursorAdapter wrapped in SectionListAdapter feeds the list,
 * and both refresh() and the loader callbacks swap new cursors into it. refresh() also asks the
 * shared service to reload the layer, at most once every three minutes. VelovViewBinder turns each
 * cursor row into an icon, availability texts, a distance label and a button that jumps to the
 * map.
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
import com.selsatro.infotrafic.lists.single.DetailVelovActivity;

import java.util.Date;

public class VelovFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter dataSource;
    private LayoutInflater inflater;
    private SectionListAdapter sectionListAdapter;
    private static String[] projection = GLdatabaseHelper.VELOV_PROJECTION;
    /**
     * bindFrom and bindTo are parallel arrays. velovdispo appears twice, once for the icon and
     * once for the bike text, so the binder tells the two apart by view id; latitude feeds the map
     * button.
     */
    private static String[] bindFrom = {"velovdispo", "title", "bornedispo", "velovdispo", "distance", "latitude"};
    private static int[] bindTo = {R.id.imageVelov,R.id.textView_velov_title,R.id.textView_velov_dispobornes,R.id.textView_velov_dispovelov,R.id.textView_velov_distance,R.id.btGeolocVelov};
    /**
     * Id of the single cursor loader this fragment starts.
     */
    private static int TABLE_LIST_MANAGER=2;
    /**
     * Time in milliseconds of the last service refresh request; 0 means none yet, which makes the
     * first refresh() always request one.
     */
    public long lastRefresh=0;
        
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(TABLE_LIST_MANAGER, null, this);
        this.inflater = getActivity().getLayoutInflater();
        // The LIMIT clause rides inside the order-by string, so in location mode the query returns
        // only the ten nearest stations.
        String orderBy = MapsDemoActivity.locationFlag ? "distance limit 0,10" : "commune,idvelov";
        // Gives the adapter a cursor at once, before the loader delivers its first result.
        Cursor cursor = getActivity().managedQuery(GLdatabaseProvider.VELOV_URI,projection,null, null,orderBy);  
        this.dataSource = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.velov_list_item, cursor, bindFrom, bindTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.dataSource.setViewBinder(new VelovViewBinder());
        this.sectionListAdapter = new SectionListAdapter(inflater, dataSource);
        setListAdapter(sectionListAdapter);
        // With lastRefresh still 0, this call always sends a refresh request to the service if it
        // is bound.
        refresh();
        
    }
    
    public void refresh() {                
        long now = new Date().getTime();
        String orderby ="commune,idvelov";
        if (MapsDemoActivity.locationFlag) { // On affiche la liste des 10 stations les plus proches
            orderby = "distance limit 0,10";
        }
        Cursor cursor = getActivity().managedQuery(GLdatabaseProvider.VELOV_URI,projection,null, null,orderby);  
        dataSource.swapCursor(cursor);
        
        // getListView throws IllegalStateException while the content view does not exist yet, as
        // when refresh() runs from onCreate; the list is then redrawn later by onLoadFinished.
        try {
            ((SectionListView) getListView()).refreshListView();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
        // 180000 ms is three minutes. First call: now minus 0 exceeds it and lastRefresh<2, so it
        // fires. A call two minutes later is skipped. After three minutes it fires only in
        // location or auto-refresh mode.
        if (now-lastRefresh>180000 && ((MapsDemoActivity.locationFlag || MapsDemoActivity.autoRefresh) || lastRefresh<2)) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            // The timestamp is updated even when the service is not bound, so no new request is
            // tried for another three minutes.
            lastRefresh=now;
            if (MapsDemoActivity.mService != null)
                MapsDemoActivity.mService.refreshLayer(RefreshArguments.VELOV_ARGS);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh item carries an intent for GLInfotraficService naming the bike layer in its
        // LAYER extra.
        Intent intent = new Intent(getActivity().getApplicationContext(), GLInfotraficService.class);
        intent.putExtra("LAYER", RefreshArguments.VELOV_ARGS);
        MenuItem refresh = menu.findItem(R.id.refresh_menu);
        refresh.setIntent(intent);
        // Hides the fragment tagged mapMenu whenever this list builds its menu.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment mapMenu = getFragmentManager().findFragmentByTag("mapMenu");
        ft.hide(mapMenu);
        ft.commit();
        // Records this page as current in the shared static state and shows only the left
        // navigation button.
        MapsDemoActivity.mCurrentPage=MapsDemoActivity.VELOV_FRAGMENT;
        MapsDemoActivity.leftButton.setVisibility(View.VISIBLE);
        MapsDemoActivity.rightButton.setVisibility(View.INVISIBLE);
        // Stored so onOptionsItemSelected can recognise the refresh item.
        refreshMenuId = refresh.getItemId();
    }
    
    private int refreshMenuId;    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item does work, but true is returned for every item, marking each
        // selection as handled.
        if(item.getItemId()==refreshMenuId) {
            ATParams atp = new ATParams();
            atp.xt_click("", "Refresh de la liste des Vélo'V", ATParams.clicType.action);
            atp.xt_sendTag(); // Log At Internet
            // The spinner shown here is hidden in onLoadFinished once the service reports it is
            // idle.
            getActivity().setProgressBarIndeterminateVisibility(true);
            if (MapsDemoActivity.mService != null)
                MapsDemoActivity.mService.refreshLayer(RefreshArguments.VELOV_ARGS);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.velov_fragment, container, false);
    	return view;
    }
    
    
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same ordering rule as refresh(); id and args are not used.
        String orderBy = MapsDemoActivity.locationFlag ? "distance limit 0,10" : "commune,idvelov";  
        CursorLoader cursorLoader = new CursorLoader(getActivity(), GLdatabaseProvider.VELOV_URI, projection, null, null, orderBy);
        return cursorLoader;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Keeps the spinner visible while the service is still working, so a load that finishes
        // mid-refresh does not hide it early.
        if (MapsDemoActivity.mService == null || !MapsDemoActivity.mService.isWorking()) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        dataSource.swapCursor(data);
        ((SectionListView) getListView()).refreshListView();        
    }
    
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Section header rows have a name; only station rows, whose name is null, open the detail
        // screen with the row id as the ID extra.
        if (sectionListAdapter.getSectionName(position)==null) {
            super.onListItemClick(listView, v, position, id);
            ATParams atp = new ATParams();
            atp.xt_click("", "Détail d'une station Vélo'V", ATParams.clicType.navigation);
            atp.xt_sendTag(); // Log At Internet
            Intent intent = new Intent(getActivity().getApplicationContext(), DetailVelovActivity.class);
            intent.putExtra("ID",id);
            startActivity(intent);
        }
    }     
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    
    /**
     * The Velov view binder.
     */
    private class VelovViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
            // Read as an int for every column, though only the velovdispo branch uses it.
            int value = cursor.getInt(columnIndex);
            // Icon colour from bikes and free stands: bikes with no stands gives blue, both gives
            // green, stands only gives orange, neither gives grey. Example: 3 bikes and 0 stands
            // shows blue.
            if (columnIndex == cursor.getColumnIndex("velovdispo")) {                       
                if (view.getId() == R.id.imageVelov) {
                    int dispo_borne = cursor.getInt(cursor.getColumnIndex("bornedispo"));
                    if (value>0 && dispo_borne==0) ((ImageView)view).setImageResource(R.drawable.ico_velov_bleu);
                    else if (value>0 && dispo_borne>0) ((ImageView)view).setImageResource(R.drawable.ico_velov_vert);
                    else if (dispo_borne>0) ((ImageView)view).setImageResource(R.drawable.ico_velov_orange);
                    else ((ImageView)view).setImageResource(R.drawable.ico_velov_gris);
                }
                else {
                    // A null or blank value shows the NC string instead of a count.
                    if (cursor.getString(columnIndex)!=null && !cursor.getString(columnIndex).trim().equalsIgnoreCase("")) {                        
                        ((TextView)view).setText(getString(R.string.dispovelo)+" "+cursor.getInt(columnIndex));
                    } else ((TextView)view).setText(getString(R.string.dispovelo)+" "+getString(R.string.NC));
                }
                return true;                
            } else if (columnIndex == cursor.getColumnIndex("bornedispo")) {
                // Same blank check as for bikes, but the stand count is shown as the raw string.
                if (cursor.getString(columnIndex)!=null && !cursor.getString(columnIndex).trim().equalsIgnoreCase("")) {                        
                    ((TextView)view).setText(getString(R.string.dispobornes)+" "+cursor.getString(columnIndex));
                } else ((TextView)view).setText(getString(R.string.dispobornes)+" "+getString(R.string.NC));
                // The title branch after this shows the station as idvelov, a dash, then the
                // title, for example 12 - name.
                return true;            
            } else if (columnIndex == cursor.getColumnIndex("title")) {
                ((TextView)view).setText(cursor.getInt(cursor.getColumnIndex("idvelov"))+" - "+cursor.getString(columnIndex));
                return true;            
            } else {
                // Coordinates and _id are read for both the distance label and the map button.
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                final int velovId= cursor.getInt(cursor.getColumnIndex("_id"));
                if (columnIndex == cursor.getColumnIndex("distance")) {
                    // Without a location fix the distance label is emptied and removed from the
                    // layout.
                    if (!MapsDemoActivity.locationFlag) {
                        ((TextView)view).setText("");
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        Location locationVelov = new Location("");
                        locationVelov.setLatitude(latitude);
                        locationVelov.setLongitude(longitude);                                
                        // distanceTo returns metres between the station and the shared
                        // MapsDemoActivity.location.
                        float distance = locationVelov.distanceTo(MapsDemoActivity.location);
                        view.setPadding(10,0,8,0); 
                        view.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(0xFFAAAAAA);
                        ((TextView)view).setTextColor(Color.WHITE);
                        // Example: 1534.7 m truncates to 1534; 1534/1000*10 rounds to 15, divided
                        // by 10 gives 1.5, shown as 1.5 km.
                        int distance_m = Float.valueOf(distance).intValue();                        
                        // Distance in km rounded to one decimal
                        double distance_km = Math.round(Integer.valueOf(distance_m).doubleValue()/1000 * Math.pow(10, 1))/Math.pow(10, 1);
                        // Up to 1000 m the whole metres are shown, for example 850 m.
                        if (distance_m<=1000) ((TextView)view).setText(distance_m+" m");
                        else ((TextView)view).setText(distance_km+" km");
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("latitude")) {
                    ((ImageView)view).setImageResource(android.R.drawable.ic_menu_mylocation);
                    final ImageView btGeoloc = (ImageView) view;
                    // The listener captures this row's velovId so the map fragment switches to
                    // that station, and the navigation buttons swap sides.
                    btGeoloc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MapsDemoActivity.leftButton.setVisibility(View.INVISIBLE);
                            MapsDemoActivity.rightButton.setVisibility(View.VISIBLE);
                            ((MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(MapsDemoActivity.MAP_FRAGMENT)).switchView(MapsDemoActivity.cycleMenu, MapsDemoActivity.VELOV_FRAGMENT, velovId);
                        }
                    });
                    return true;
                }
            }
            // Returning false lets SimpleCursorAdapter bind any other column its default way.
            return false;
        }
    }
}

/*
 * Runs the main screen: a tab pager whose first page is a map with toggleable data layers and
 * whose other four pages are lists. The nested fragments share state through the activity's static
 * fields: layer flags, travel mode, map mode, menu items, the MapView and the bound refresh
 * service. onCreate loads those flags from preferences and binds the service through sc.
 * initialize then builds the pager, picks a location provider and, when auto-refresh is on, starts
 * a thread that asks the service every three minutes to reload the visible layers. The menu
 * fragments must build their items before the map code can change their icons.
 */
package com.selsatro.infotrafic;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;
import com.at.ATTag;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.selsatro.infotrafic.data.GLArceauxOverlay;
import com.selsatro.infotrafic.data.GLEventsOverlay;
import com.selsatro.infotrafic.data.GLInfotraficService;
import com.selsatro.infotrafic.data.GLInfotraficService.RefreshArguments;
import com.selsatro.infotrafic.data.GLParkingsOverlay;
import com.selsatro.infotrafic.data.GLRoadworkOverlay;
import com.selsatro.infotrafic.data.GLTraffic2Overlay;
import com.selsatro.infotrafic.data.GLTrafficOverlay;
import com.selsatro.infotrafic.data.GLVelovOverlay;
import com.selsatro.infotrafic.data.WMSLoader;
import com.selsatro.infotrafic.lists.EventsFragment;
import com.selsatro.infotrafic.lists.ParkingFragment;
import com.selsatro.infotrafic.lists.RoadworkFragment;
import com.selsatro.infotrafic.lists.VelovFragment;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Hosts the pager and owns location tracking, service binding, cache cleanup and the
 * activity-level menu; most of its state is static so the nested fragment classes can reach it.
 */
public class MapsDemoActivity extends SherlockFragmentActivity {

	/**
	 * Application context, set in initialize; fragments use it to build overlays, intents and
	 * toasts, so it is null until the first initialize has run.
	 */
	public static Context context = null;

	/**
	 * Page positions in the fragment list built by initialize; switchView also uses them as layer
	 * codes.
	 */
	public static final int MAP_FRAGMENT = 0;
	public static final int EVENTS_FRAGMENT = 1;
	public static final int CHANTIERS_FRAGMENT = 2;
	public static final int PARKINGS_FRAGMENT = 3;
	public static final int VELOV_FRAGMENT = 4;

	public static final int SOFT_VEHICLES_LAYER = 5;

	/**
	 * Map page: it inflates the MapView, creates one overlay per layer, and keeps the layer
	 * checkboxes and the static *_display flags in step through showOverlays.
	 */
	public final static class GLMapFragment extends SherlockFragment implements View.OnTouchListener {

		private CheckBox checkBoxPistes=null;
		CheckBox checkBoxVelov=null;
		private CheckBox checkBoxArceaux=null;
		CheckBox checkBoxTraffic=null;
		CheckBox checkBoxEvents=null;
		CheckBox checkBoxRoadworks=null;
		CheckBox checkBoxParkings=null;
		private RadioButton radioPlan=null;
		private RadioButton radioSat=null;
		private LinearLayout layoutAuto;
		private LinearLayout layoutVelo;
		/**
		 * Item id of the inflated refresh entry, recorded in onCreateOptionsMenu so
		 * onOptionsItemSelected can recognise it.
		 */
		private int refreshMenuId;

		/**
		 * Created in onCreateView and null before it, so switchView, onOptionsItemSelected and
		 * showOverlays need the view to exist first.
		 */
		public GLVelovOverlay velov=null;
		public GLTraffic2Overlay traffic=null;
		public GLTrafficOverlay wmsTraffic=null;
		public GLRoadworkOverlay roadwork=null;
		public GLEventsOverlay events=null;
		public WMSLoader cyclable=null;
		public GLArceauxOverlay arceaux=null;
		GLParkingsOverlay parking=null;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			if(!isDetached()){
				Log.e("MapsDemoActivity","cr\u00e9ation du MapFragment");
				super.onCreate(savedInstanceState);
				setHasOptionsMenu(true);
			}


		}

		@Override
		public void onDetach() {
			Log.e("MapsDemoActivity","onDetach de la carto");
			super.onDetach();
		}

		@Override
		public void onDestroy() {
			Log.e("MapsDemoActivity","ondestroy de la carto...");
			super.onDestroy();
		}
		/**Fonction d'update du menu de la carte**/
		private void updateMapMenu(){

			try{
				if(isTraffic==1){
					layoutAuto.setVisibility(View.VISIBLE);
					layoutVelo.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic_selected);
				} else {
					layoutAuto.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo_selected);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic);
					layoutVelo.setVisibility(View.VISIBLE);
				}
			}
			catch (NullPointerException e) {
				Log.e("MapsDemoActivity","erreur sur updateMapMenu : ");
				e.printStackTrace();
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


			// A page-view tag is sent each time this menu is built.
			ATParams atp=new ATParams();
			atp.setPage("Cartographie");
			atp.xt_sendTag();

			super.onCreateOptionsMenu(menu, inflater);

			// The refresh item carries an intent for the service's traffic layer.
			Intent intent=new Intent(context,GLInfotraficService.class);
			intent.putExtra("LAYER", RefreshArguments.TRAFFIC_ARGS);
			MenuItem refresh=menu.findItem(R.id.refresh_menu);
			refresh.setIntent(intent);

			//ajout du menu pour la carto
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Fetches the headless fragment that the PagerAdapter constructor added under the tag
			// "mapMenu".
			Fragment mapMenu =
				getFragmentManager().findFragmentByTag("mapMenu");
			// Show the fragment.
			ft.show(mapMenu);
			ft.commit();
			// Building this menu marks the map as the current page; the left arrow is hidden
			// because the map is the first page.
			mCurrentPage=MAP_FRAGMENT;
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);

			refreshMenuId=refresh.getItemId();
		}
		/**foncton d'affichage sur carto**/
		public void switchView(MenuItem item,int layer,int itemId) {
			ATParams atp=new ATParams();
			events.hideBalloon();
			parking.hideBalloon();
			roadwork.hideBalloon();
			velov.hideBalloon();

			switch (layer) {
			case EVENTS_FRAGMENT:

				// The flag check keeps the overlay from being added twice. setChecked does not
				// fire the checkbox's OnClickListener, so no service refresh starts here.
				if(!event_display){
					mapOverlays.add(events);
					checkBoxEvents.setChecked(true);
				}
				event_display=true;
				events.showItem(itemId);
				break;
			case CHANTIERS_FRAGMENT:

				if(!roadwork_display){
					mapOverlays.add(roadwork);
					checkBoxRoadworks.setChecked(true);
				}
				roadwork_display=true;
				roadwork.showItem(itemId);
				break;
			case PARKINGS_FRAGMENT:

				if(!parking_display){
					mapOverlays.add(parking);
					checkBoxParkings.setChecked(true);
					
				}
				Log.d("MapsDemoActivity","Affichage d'un parking...");
				parking_display=true;
				parking.showItem(itemId);
				break;
			case VELOV_FRAGMENT:
				if(!velov_display){
					mapOverlays.add(velov);
					checkBoxVelov.setChecked(true);
				}
				velov_display=true;
				velov.showItem(itemId);
				break;
			default:
				
				Log.d("MapsDemoActivity","passage par default de switchView.");
				break;
			}

			// Only the traffic and cycling items switch mode; the local layouts are looked up
			// again from getView() and hide the fields of the same name.
			if(item.getItemId()==cycleMenuId || item.getItemId()==trafficMenuId){
				LinearLayout layoutAuto =  (LinearLayout)getView().findViewById(R.id.layoutAuto);
				LinearLayout layoutVelo =  (LinearLayout) getView().findViewById(R.id.LayoutVelo);
				if(item.getItemId()==cycleMenuId){
					atp.xt_click("", "carte::refresh", ATParams.clicType.action);
					atp.xt_sendTag();
					isTraffic=0;
					layoutAuto.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo_selected);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic);
					layoutVelo.setVisibility(View.VISIBLE);
				} else {
					isTraffic=1;
					layoutAuto.setVisibility(View.VISIBLE);
					layoutVelo.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic_selected);
				}
				showOverlays();
				// Returns the pager to the map so the switched layers are visible.
				mPager.setCurrentItem(MAP_FRAGMENT);
			}

			// postInvalidate asks for a redraw and may be called from any thread.
			mapView.postInvalidate();
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// Set on a mode switch so the new mode's layers load without pressing refresh.
			boolean refresh=false;
			ATParams atp=new ATParams();
			//fermeture de toutes les fenetres "popup"
			events.hideBalloon();
			parking.hideBalloon();
			roadwork.hideBalloon();
			velov.hideBalloon();
			if(item.getItemId()==cycleMenuId || item.getItemId()==trafficMenuId ){
				LinearLayout layoutAuto =  (LinearLayout)getView().findViewById(R.id.layoutAuto);
				LinearLayout layoutVelo =  (LinearLayout) getView().findViewById(R.id.LayoutVelo);
				if(item.getItemId()==cycleMenuId){
					atp.xt_click("", "carte::refresh", ATParams.clicType.action);
					atp.xt_sendTag();
					isTraffic=0;
					layoutAuto.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo_selected);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic);
					layoutVelo.setVisibility(View.VISIBLE);
				} else {
					isTraffic=1;
					layoutAuto.setVisibility(View.VISIBLE);
					layoutVelo.setVisibility(View.GONE);
					cycleMenu.setIcon(R.drawable.ic_menu_velo);
					trafficMenu.setIcon(R.drawable.ic_menu_traffic_selected);
				}
				refresh=true;
				showOverlays();
			}

			if (item.getItemId() == refreshMenuId || refresh) {

				getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
				// Nothing is refreshed until the service is bound. Only the visible layers of the
				// current mode are refreshed.
				if(mBound){
					// Car mode reloads traffic, events, parkings and roadworks when each is shown;
					// cycling mode reloads only Vélo'v.
					if(isTraffic==1){

						if(traffic_display)
							mService.refreshLayer(RefreshArguments.TRAFFIC_ARGS);
						if(event_display)
							mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
						if(parking_display)
							mService.refreshLayer(RefreshArguments.PARKINGS_ARGS);
						if(roadwork_display)
							mService.refreshLayer(RefreshArguments.ROADWORKS_ARGS);
					} else {
						if(velov_display)
							mService.refreshLayer(RefreshArguments.VELOV_ARGS);
					}
				}
				mapView.postInvalidate();
			}

			switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			}

		}
		/**Affichage de la carte en fonction du mode sélectionné**/
		final void setMapMode(int mode) {
			modeCarto=mode;
			if(mode==1){mapView.setSatellite(false); }
			if(mode==2){ mapView.setSatellite(true); }
			if(mode==3){ mapView.setSatellite(true); }
			mapView.invalidate();

		}

		@Override
		public void onSaveInstanceState(Bundle outState) {

			super.onSaveInstanceState(outState);

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Log.e("MapsDemoActivity","onActivityCreated de la carto");
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.e("MapsDemoActivity","onCREATEVIEW MAPSFRAGMENT.");
			View view = null;
			// With no container or inflater the fragment returns no view, and none of the overlays
			// are created.
			if (container == null || inflater== null){
				Log.e("MapsDemoActivity","c'est null...");
				return null;
			}
			else {
				try {
					Log.e("MapsDemoActivity","on createView - inflate");
					// attachToRoot is false because the pager adds the returned view itself.
					view = inflater.inflate(R.layout.map_fragment, container, false);
					checkBoxPistes = (CheckBox) view.findViewById(R.id.checkBoxPistes);
					checkBoxVelov = (CheckBox) view.findViewById(R.id.checkBoxVelov);
					checkBoxArceaux = (CheckBox) view.findViewById(R.id.checkBoxArceaux);
					checkBoxTraffic = (CheckBox) view.findViewById(R.id.checkBoxTrafic);
					checkBoxParkings = (CheckBox) view.findViewById(R.id.checkBoxParkings);
					checkBoxEvents = (CheckBox) view.findViewById(R.id.checkBoxEvents);
					checkBoxRoadworks = (CheckBox) view.findViewById(R.id.checkBoxRoadworks);
					imgZoom = (ImageButton)view.findViewById(R.id.ico_zoom);

					radioPlan = (RadioButton) view.findViewById(R.id.radioButton_plan);
					radioSat = (RadioButton) view.findViewById(R.id.radioButton_sat);

					// Only modes 1 and 2 have a radio button; mode 3 leaves both unchecked.
					if(modeCarto==1)
						radioPlan.setChecked(true);
					if(modeCarto==2)
						radioSat.setChecked(true);

					radioPlan.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							setMapMode(1);
						}
					});

					radioSat.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							setMapMode(2);
						}
					});

					layoutAuto =  (LinearLayout)view.findViewById(R.id.layoutAuto);
					layoutVelo =  (LinearLayout) view.findViewById(R.id.LayoutVelo);

					// The checkboxes start from the static flags, which onCreate loaded from
					// preferences, so layer choices survive a rebuilt view.
					checkBoxPistes.setChecked(cycleroad_display);
					checkBoxVelov.setChecked(velov_display);
					checkBoxArceaux.setChecked(arceau_display);
					checkBoxTraffic.setChecked(traffic_display);
					checkBoxRoadworks.setChecked(roadwork_display);
					checkBoxParkings.setChecked(parking_display);
					checkBoxEvents.setChecked(event_display);
					if(modeCarto==1)
						radioPlan.setChecked(true);

					// Cycle routes have no service refresh; toggling only rebuilds the overlay
					// list, though the spinner is still shown.
					checkBoxPistes.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
							showOverlays();
						}
					});

					// Pattern for the service-backed layers: checking the box shows the spinner
					// and asks for a reload, and unchecking only hides the layer. Before the
					// service is bound, a click just rebuilds the overlays.
					checkBoxVelov.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if(checkBoxVelov.isChecked()) {
								getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
								if(mService!=null)
									mService.refreshLayer(RefreshArguments.VELOV_ARGS);
							}
							showOverlays();
						}
					});

					checkBoxArceaux.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							showOverlays();
						}
					});

					checkBoxTraffic.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(checkBoxTraffic.isChecked()){
								getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
								if(mService!=null)
									mService.refreshLayer(RefreshArguments.TRAFFIC_ARGS);
							}
							showOverlays();
						}
					});

					checkBoxRoadworks.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(checkBoxRoadworks.isChecked()){
								getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
								if(mService!=null)
									mService.refreshLayer(RefreshArguments.ROADWORKS_ARGS);
							}
							showOverlays();
						}
					});

					checkBoxParkings.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(checkBoxParkings.isChecked()){
								getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
								if(mService!=null)
									mService.refreshLayer(RefreshArguments.PARKINGS_ARGS);
							}
							showOverlays();
						}
					});

					checkBoxEvents.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(checkBoxEvents.isChecked()){
								getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
								if(mService!=null)
									mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
							}
							showOverlays();
						}
					});
					//configuration du menu
					updateMapMenu();

					//creation de la vue avec les fonctionnalitéss Google API
					mapView = (MapView) view.findViewById(R.id.mapview);
					// The touch listener lets onTouch stop following the user's position when the
					// map is dragged.
					mapView.setOnTouchListener(this);
					//affichage du bouton zoom si l'écran n'est pas multitouch
					//zoom
					mapView.setBuiltInZoomControls(false);
					// The built-in zoom buttons appear only on screens without multitouch, where
					// pinch zoom is unavailable.
					if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
						mapView.setBuiltInZoomControls(true);
					}
					//liste d'overlay ajout ds la mapView
					mapOverlays = mapView.getOverlays();

					//mode de carto à utiliser


					setMapMode(modeCarto);

					/*******creation des differents layers***************/
					/*********on appelle le WMS*************************************/
					cyclable=new WMSLoader(context);
					// Every overlay must exist before showOverlays runs below, since it adds them
					// without null checks.
					arceaux=new GLArceauxOverlay(context);
					//courte attente active
					for(long i=0;i<9999;i++){}

					/*********on appelle le caching tuile traffic*************************************/
					wmsTraffic=new GLTrafficOverlay(context);


					// The point overlays get the current zoom level, which at this point is still
					// the MapView's initial one, as setZoom(13) runs later.
					traffic=new GLTraffic2Overlay(context);
					/*********** on créé l'overlay velov*******************/
					velov=new GLVelovOverlay(mActivity,mapView.getZoomLevel());
					/********** on créé l'overlay chantiers***************/
					roadwork=new GLRoadworkOverlay(mActivity,mapView.getZoomLevel());
					/********** on créé l'overlay événements*******/
					events=new GLEventsOverlay(mActivity,mapView.getZoomLevel());
					parking=new GLParkingsOverlay(context,mapView.getZoomLevel());

					/***********on créé la localisation **************************/
					locOverlay=new MyLocationOverlay(context,mapView);

					/**** affichage de l'ensemble des layers */
					showOverlays();
					/***** on centre la carte Grand Lyon ************************/
					GeoPoint coordGL = new GeoPoint(45748540,4852257);
					// mapController is static because the location callbacks recentre the map
					// through it.
					mapController = mapView.getController();
					mapController.setCenter(coordGL);
					mapController.setZoom(13);

					return view;
				} catch (InflateException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		/*********************Fuction d'affichages ***************/
		final void showOverlays() {
			mapView.getOverlays().clear();
			imgZoom.setVisibility(View.GONE);

			if (isTraffic == 1) {
				//Traffic, evenement, chantier, et parcking


				if (checkBoxTraffic.isChecked()){
					traffic_display = true;
					mapOverlays.add(wmsTraffic);
					mapOverlays.add(traffic);
				}
				else
					traffic_display = false;

				if (checkBoxEvents.isChecked()) {
					event_display = true;
					mapOverlays.add(events);
				}
				else{event_display=false;}
				if (checkBoxRoadworks.isChecked()){
					roadwork_display=true;
					mapOverlays.add(roadwork);
				}else{
					roadwork_display=false;
				}
				if (checkBoxParkings.isChecked()){
					parking_display=true;
					mapOverlays.add(parking);
				}
				else{
					parking_display=false;
				}
			} else {
				// Leaving car mode calls clean() on the traffic overlay before the cycling layers
				// are added.
				traffic.clean();
				//cyclo,velov,arceaux
				if (checkBoxPistes.isChecked()) {
					cycleroad_display = true;
					mapOverlays.add(cyclable);
				} else
					cycleroad_display = false;
				if (checkBoxArceaux.isChecked()) {
					arceau_display = true;
					mapOverlays.add(arceaux);
				} else
					arceau_display = false;
				if (checkBoxVelov.isChecked()) {
					velov_display = true;
					mapOverlays.add(velov);
				} else
					velov_display = false;
			}
			mapOverlays.add(locOverlay);
			mapView.invalidate();
		}
		/**fonction d'affichage du point de localisation**/
		public boolean displayLocation() {
			try {
				// Location is switched off when the marker is on and the map either follows the
				// position or is not the current page; otherwise it is switched on. The method
				// returns true only when it switches location on.
				if (locOverlay.isMyLocationEnabled() && (locationLock || mCurrentPage!=MAP_FRAGMENT)) {
					// disabling location view
					locationMenu.setIcon(android.R.drawable.ic_menu_mylocation);
					locOverlay.disableMyLocation();

					//rafraichissement des couches affichées
					if (velov_display) {
						// Only layers that are shown and not already locked are locked and
						// refreshed; Vélo'v has its timestamp zeroed even when its lock is held.
						velov.timestamp=0;
						if (!velov.lock) {
							velov.lock = true;
							velov.refresh_velov();
						}
					}
					if (parking_display && !parking.lock)
					{
						parking.lock=true;
						parking.timestamp=0;
						parking.refresh_parkings();
					}
					if (roadwork_display && !roadwork.lock) {
						roadwork.lock = true;
						roadwork.timestamp=0;
						roadwork.refresh_roadwork();
					}
					if (event_display && !events.lock) {
						events.lock = true;
						events.timestamp=0;
						events.refresh_events();
					}
					return false;
				} else {
					// enabling location view
					locationMenu.setIcon(android.R.drawable.ic_menu_compass);
					locOverlay.enableMyLocation();
					/*centrage et rafraichissement des couches au premier fix */
					locOverlay.runOnFirstFix(new Runnable() {
						public void run() {
							// On the first fix the map moves to the user. Zoom is raised to at
							// least 15: a map at 13 goes to 15, one at 17 stays at 17.
							mapController.animateTo(locOverlay.getMyLocation());
							if(mapView.getZoomLevel()<15)
								mapController.setZoom(15);



							if (velov_display) {
								velov.timestamp=0;
								if (!velov.lock) {
									velov.lock = true;
									velov.timestamp=0;
									velov.refresh_velov();
								}
							}
							if (parking_display && !parking.lock)
							{
								parking.lock=true;
								parking.timestamp=0;
								parking.refresh_parkings();
							}
							if (roadwork_display && !roadwork.lock) {
								roadwork.lock = true;
								roadwork.timestamp=0;
								roadwork.refresh_roadwork();
							}
							if (event_display && !events.lock) {
								events.lock = true;
								events.timestamp=0;
								events.refresh_events();
							}

						}
					});
					return true;
				}
			}
			catch (NullPointerException e) {
				// Null menu items or overlays, for example before the map view or menus exist, end
				// here and count as location not enabled.
				Log.e("MapsDemoActivity","NullPointerException on displayLocation.");
				return false;
			}
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Dragging while the map follows the position stops following and swaps to the
			// unlocked compass icon. Returning false leaves the touch to the MapView, so it still
			// pans.
			if (event.getAction()==MotionEvent.ACTION_MOVE) {
				// user moving the map, unlock current location
				if (locationFlag && locationLock) {
					locationLock=false;
					locationMenu.setIcon(android.R.drawable.ic_menu_compass);
				}
			}
			return false;
		}
	}


	/**
	 * Headless fragment, added by tag in the PagerAdapter constructor, that adds the traffic and
	 * cycling action items and publishes them in static fields for GLMapFragment.
	 */
	public static class MapMenuFragment extends SherlockFragment {

		public final static int  TRAFFIC_MENU_ID=1;
		public final static int  VELO_MENU_ID=2;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


			// The constant serves as both the item id and its order, so traffic comes before
			// cycling.
			trafficMenu = menu.add(0, TRAFFIC_MENU_ID, TRAFFIC_MENU_ID, getString(R.string.traffic_title));
			trafficMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Stored ids are what switchView and onOptionsItemSelected compare against.
			trafficMenuId=trafficMenu.getItemId();
			cycleMenu = menu.add(0, VELO_MENU_ID, VELO_MENU_ID, getString(R.string.soft_vehicles_title));
			cycleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			cycleMenuId=cycleMenu.getItemId();
			if(isTraffic==1){
				trafficMenu.setIcon(R.drawable.ic_menu_traffic_selected);
				cycleMenu.setIcon(R.drawable.ic_menu_velo);
			} else {
				trafficMenu.setIcon(R.drawable.ic_menu_traffic);
				cycleMenu.setIcon(R.drawable.ic_menu_velo_selected);
			}


		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	}

	/***************** Menu de localisation ******************/
	public static class LocationMenuFragment extends SherlockFragment {

		public final static int ID_MENU_LOCALISATION = 3;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


			locationMenu = menu.add(0, ID_MENU_LOCALISATION, ID_MENU_LOCALISATION, getString(R.string.localisation));
			locationMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// There are three icon states: no tracking; tracking while following the position
			// (lock icon); tracking without following.
			if (!locationFlag)
				locationMenu.setIcon(android.R.drawable.ic_menu_mylocation);
			else {
				if (locationLock)
					locationMenu.setIcon(R.drawable.ic_menu_compass_lock);
				else
					locationMenu.setIcon(android.R.drawable.ic_menu_compass);
			}

		}
	}

	/************* Page View Adapter ****************************/
	public static class PagerAdapter extends FragmentPagerAdapter implements TitleProvider, ViewPager.OnPageChangeListener
	{
		private static final String[] titles={ "Carte","Ev\u00e9nements", "Chantiers", "Parkings" ,"V\u00e9lo'v"};
		public List<Fragment> fragments;

		/**
		 * The two menu fragments are added only when no fragment with their tag exists, so
		 * rebuilding the adapter after recreation adds no duplicates.
		 */
		public PagerAdapter(FragmentManager fm, List<Fragment> frag) {
			super(fm);
			fragments=frag;
			FragmentTransaction ft = fm.beginTransaction();
			Fragment locationMenu =
				fm.findFragmentByTag("locationMenu");
			// Check if the fragment is already initialized


			if (locationMenu == null) {
				// If not, instantiate and add it to the activity
				locationMenu = new LocationMenuFragment();
				ft.add(locationMenu, "locationMenu");
			}
			Fragment mapMenu =
				fm.findFragmentByTag("mapMenu");
			// Check if the fragment is already initialized
			if (mapMenu == null) {
				mapMenu = new MapMenuFragment();
				// If not, instantiate and add it to the activity
				ft.add(mapMenu, "mapMenu");
			}
			ft.commit();
			updateFragmentVisibility();
		}


		void updateFragmentVisibility() {
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		/**
		 * The body is empty, so pages that move out of range are kept instead of being detached by
		 * the base class.
		 */
		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object object) {
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}


		/**
		 * Each instantiation sends a page tag. A list page is refreshed here only when its
		 * lastRefresh is not zero.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Log.d("MapsDemoActivity","instanciate item");

			Object o =super.instantiateItem(container, position);

			ATParams atp=new ATParams();
			switch (position) {
			case MAP_FRAGMENT:
				atp.setPage("Cartographie");
				break;
			case EVENTS_FRAGMENT:
				atp.setPage("Listes::Ev\u00e9nements");
				if(((EventsFragment)fragments.get(position)).lastRefresh!=0)
					((EventsFragment)fragments.get(position)).refresh();
				break;
			case CHANTIERS_FRAGMENT:
				atp.setPage("Listes::Chantiers");
				if(((RoadworkFragment)fragments.get(position)).lastRefresh!=0)
					((RoadworkFragment)fragments.get(position)).refresh();
				break;
			case PARKINGS_FRAGMENT:
				atp.setPage("Listes::Parkings");
				if(((ParkingFragment)fragments.get(position)).lastRefresh!=0)
					((ParkingFragment)fragments.get(position)).refresh();
				break;
			case VELOV_FRAGMENT:
				atp.setPage("Listes::V\u00e9lo'V");
				if(((VelovFragment)fragments.get(position)).lastRefresh!=0)
					((VelovFragment)fragments.get(position)).refresh();

				break;
			default:
				break;
			}
			atp.xt_sendTag();
			return o;
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the pre-built fragment; the base class calls this only when no fragment is
			// yet attached for the position.
			return fragments.get(position);

		}

		public int getCount() {
			return fragments.size();
		}
		public String getTitle(int position) {

			return titles[position];
		}
		public void onPageScrollStateChanged(int state) { }
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		/**
		 * Selecting a list page reloads it when its lastRefresh is not zero; the map page does
		 * nothing.
		 */
		public void onPageSelected(int position) {
			Log.d("MapsDemoActivity","onPageSelected..."+position);
			switch (position) {
			case MAP_FRAGMENT:
				break;
			case EVENTS_FRAGMENT:
				if(((EventsFragment)fragments.get(position)).lastRefresh!=0)
					((EventsFragment)fragments.get(position)).refresh();
				break;
			case PARKINGS_FRAGMENT:
				if(((ParkingFragment)fragments.get(position)).lastRefresh!=0)
					((ParkingFragment)fragments.get(position)).refresh();
				break;
			case VELOV_FRAGMENT:
				if(((VelovFragment)fragments.get(position)).lastRefresh!=0)
					((VelovFragment)fragments.get(position)).refresh();
				break;
			default:
				break;
			}
		}


	}

	/***********************Proprietes de la map ********************/
	private static int isTraffic=0;
	public static boolean autoRefresh=false;
	private static int modeCarto=1;
	private static boolean traffic_display=true;
	static boolean event_display=false;
	static boolean parking_display=true;
	static boolean roadwork_display=true;
	static boolean velov_display=true;
	private static boolean cycleroad_display=true;
	private static boolean arceau_display=false;

	/**
	 * Set in initialize; provider is null when no enabled provider meets the criteria, and
	 * startListening checks for that.
	 */
	private static LocationManager lm = null;
	private static String provider = null;
	public static Location location = null;
	/**
	 * locationFlag is true while updates run with a known fix; locationLock is true while the map
	 * follows the position.
	 */
	public static boolean locationFlag=false;
	public static boolean locationLock=false;
	/**Item de menu cliquable**/
	public static MenuItem cycleMenu;
	public static int cycleMenuId;
	public static MenuItem trafficMenu;
	public static int trafficMenuId;
	public static MenuItem locationMenu;

	public static int THEME =R.style.Theme_Custom_dark;
	private static GLViewPager mPager = null;
	public static PagerAdapter mPagerAdapter=null;
	private static List<Overlay> mapOverlays=null;
	public static MapView mapView=null;
	public static MapController mapController=null;
	static MyLocationOverlay locOverlay=null;
	public static ActionBar actionBar=null;
	public static ImageButton leftButton=null;
	public static ImageButton rightButton=null;
	/**
	 * Set to the map page when the map fragment builds its menu; displayLocation reads it.
	 */
	public static int mCurrentPage=0;
	public static boolean loading=true;
	public static int isRefreshing=0;
	public  static ImageButton imgZoom=null;

	public static MapsDemoActivity mActivity=null;


	/**
	 * Written on the main thread in onServiceConnected; volatile so other threads see the newest
	 * service. mBound turns true only once the service is not null.
	 */
	public static volatile GLInfotraficService mService;
	public static Boolean mBound = false;


	/*******************************pour le ATTag******************/
	public static ATTag attag = null;


	/**
	 * Receives updates at most every 2 s and 1 m of movement, as requested in startListening. It
	 * reaches the overlays through the map fragment in mPagerAdapter, so that fragment's view must
	 * exist.
	 */
	private final LocationListener locationListener = new LocationListener() {



		public void onStatusChanged(String provider, int status, Bundle extras) {	}
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }


		public void onLocationChanged(Location mlocation) {

			Toast.makeText(context, "Location changed", Toast.LENGTH_LONG);
			// The stored location comes from the last known fix, not from the argument.
			location = lm.getLastKnownLocation(provider);
			if (locationLock) //si l'on est bien en mode focus position
			{
				mapController.animateTo(locOverlay.getMyLocation());
			}
			// the first fix after location was turned on with none known turns the flags on
			if (!locationFlag)
				startListening();
			// Each shown layer whose lock is clear is locked and gets refresh_info; a locked layer
			// is skipped.
			if (velov_display &&  !((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).velov.lock) {  //				je ne fais le rafraichissement que si l'overlay n'est pas déjà en cours
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).velov.lock = true;
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).velov.refresh_info();
			}
			if (roadwork_display && !((GLMapFragment) mPagerAdapter.fragments.get(MAP_FRAGMENT)).roadwork.lock) {
				((GLMapFragment) mPagerAdapter.fragments.get(MAP_FRAGMENT)).roadwork.lock = true;
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).roadwork.refresh_info();
			}
			if (event_display && !((GLMapFragment) mPagerAdapter.fragments.get(MAP_FRAGMENT)).events.lock) {
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).events.lock = true;
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).events.refresh_info();
			}
			if (parking_display && !((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).parking.lock) {
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).parking.lock=true;
				((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).parking.refresh_info();
			}
		}
	};






	public static ServiceConnection sc = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder comes from GLInfotraficService, the only service bound
			// here.
			GLInfotraficService.GLBinder binder = (GLInfotraficService.GLBinder) service;
			mService = binder.getService();
			if(mService!=null){
				mBound = true;
			} else {
				Log.e("MapsDemoActivity","getService returns null.");
			}
		}
	};

	/** Called when the activity is first created. */

	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {

		if (mBound) { //si on est déjà bindé, on rebind
			Intent intent = new Intent(this, GLInfotraficService.class);
			bindService(intent, sc, Context.BIND_AUTO_CREATE);
			for(int iWaitService=0;;iWaitService++)
			{
				if(mService!=null && iWaitService>=50)
					break;	
			}
			if(mService==null)
				Log.e("MapsDemoActivity","We don't have service bound.");

		} else {  //si on n'est pas bindé, on bind...
			Intent intent = new Intent(this, GLInfotraficService.class);
			bindService(intent, sc, Context.BIND_AUTO_CREATE);
		}

		// Sets up the ATTag analytics with its two string resources; the ATParams tag calls
		// elsewhere depend on this.
		attag = ATTag.init(this, getString(R.string.xtsd),getString(R.string.xtsite));

		SharedPreferences settings = getSharedPreferences(PreferenceActivity.PREFS_NAME, MODE_PRIVATE);

		//Recuperation des données persistantes
		traffic_display = settings.getBoolean("flagTrafic", false);
		event_display = settings.getBoolean("flagEvt", true);
		parking_display = settings.getBoolean("flagParking", false);
		roadwork_display = settings.getBoolean("flagChantier", false);
		cycleroad_display = settings.getBoolean("flagPiste", false);
		velov_display = settings.getBoolean("flagVelov", false);
		arceau_display = settings.getBoolean("flagVelo", false);
		modeCarto = settings.getInt("valCarto", 1);
		isTraffic = settings.getInt("valModeDep", 1);
		autoRefresh=settings.getBoolean("flagRafraich", true);


		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTheme(THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialize();




	}

	private void initialize() {
		// After a rebind the spinner is shown if the service is still working.
		if(mBound && mService.isWorking() )
			setProgressBarIndeterminateVisibility(Boolean.TRUE);

		mActivity =MapsDemoActivity.this;



		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().show();

		setContentView(R.layout.main);
		context = getApplicationContext();

		actionBar=getSupportActionBar();

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.tabBarIndicator);

		leftButton=(ImageButton)super.findViewById(R.id.button_leftArrow);
		rightButton=(ImageButton)super.findViewById(R.id.button_rightArrow);

		// Let's get the ViewPager set up for paging
		List<Fragment> fragments = new Vector<Fragment>();

		// Order must match the page constants and the adapter's titles.
		fragments.add(Fragment.instantiate(this,GLMapFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,EventsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,RoadworkFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,ParkingFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,VelovFragment.class.getName()));

		// The adapter constructor also adds the two headless menu fragments.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
		mPager = (GLViewPager) super.findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		indicator.setViewPager(mPager);



		/*************************** LOCALISATION **************************/
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Coarse, low-power criteria; getBestProvider with true picks only enabled providers and
		// returns null if none fits.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		//critere de localisationss à prendre en compte dans la selection lastloc
		provider = lm.getBestProvider(criteria, true);
		//création du thread de rafraichissement
		if(autoRefresh){
			handler = new Handler();
			// ends once onDestroy clears handler and interrupts its sleep
			(refresher = new Thread(new Runnable() {
				public void run() {
					while(handler != null){
						try {

							//timer
							Thread.sleep(3*60*1000);
							handler.post(new Runnable() {
								public void run() {
							//update UI
								///ON VERIFIE QUE L'APPLI EST BIEN PREMIER PLAN
									if(mActivity.hasWindowFocus()){
										mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
									//rafraichissement...
									
										if(isTraffic==1){
											if(traffic_display)
												mService.refreshLayer(RefreshArguments.TRAFFIC_ARGS);
											if(event_display)
												mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
											if(parking_display)
												mService.refreshLayer(RefreshArguments.PARKINGS_ARGS);
											if(roadwork_display)
												mService.refreshLayer(RefreshArguments.ROADWORKS_ARGS);
										} else {
											if(velov_display)
												mService.refreshLayer(RefreshArguments.VELOV_ARGS);
										}
										Log.d("MapsDemoActivity","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!REFRESH!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
										mapView.postInvalidate();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			})).start();
		}
	}

	/********************** On active la localisation *********************/
	private void startListening() {
		// service de localisation
		if (provider == null) {
			Toast toast = Toast.makeText(
					context,
					"Aucune source de géolocalisation n'est disponible.\n\nAbandon.",
					Toast.LENGTH_SHORT);
			toast.show();
			stopListening();
		} else {
			//recuperation
			location = lm.getLastKnownLocation(provider);
			// Updates start even with no fix known yet; the first fix then comes back here.
			lm.requestLocationUpdates(provider, 2*1000, 1, locationListener);
			if (location!=null) {
				locationFlag=true;
				locationLock=true;

				// A known fix turns on both tracking and following, and the item takes the lock
				// icon.
				locationMenu.setIcon(R.drawable.ic_menu_compass_lock);
				mPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	/** on arrête la localisation **/
	private void stopListening(){
		// reset menu icon
		locationMenu.setIcon(android.R.drawable.ic_menu_mylocation);
		locationFlag=false;
		location = null;
		if (lm != null) {
			lm.removeUpdates(locationListener);
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	protected void onStop() {
		super.onStop();

	}

	/**
	 * Location is stopped only if it was running, and the map's location overlay is disabled. The
	 * service is unbound, the refresh thread stopped, and the app's whole cache directory is
	 * cleared on every destroy.
	 */
	protected void onDestroy() {
		if (locationFlag) {
			locationFlag=false;
			stopListening();
		}
		if (locOverlay != null)
			locOverlay.disableMyLocation();
		unbindService(sc);
		mBound = false;
		//pour la destruction du cache...
		deleteCache(context);
		handler = null;
		if (refresher != null)
			refresher.interrupt();
		finish();
		super.onDestroy();


	}

	/******************* Delete Cache **************************/
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();

			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {}
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false. For cache/a/b.txt it
	 * deletes b.txt, then a, then cache itself; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Nothing is written to the bundle, not even the base class's state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}




	@Override
	public void onResume() {
		super.onResume();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// This menu holds refresh_menu, which GLMapFragment looks up and attaches the service
		// intent to.
		getSupportMenuInflater().inflate(R.menu.option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast toast = Toast.makeText(context,
				"M\u00e9moire disponible faible...", Toast.LENGTH_LONG);
		toast.show();
	}







	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}


	/******************** Méthodes de gestions de mouvements**********************/

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Quitter l'application ?")
			.setMessage("\u00cates-vous s\u00fbr de vouloir fermer l'application ?")
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ATParams atp=new ATParams();
					atp.xt_click("", "Sortie de l'application", ATParams.clicType.exitPage);
					atp.xt_sendTag();
					mActivity.finish();
				}
			})
			.show();
			return false;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {



		ATParams atp=new ATParams();
		switch (item.getItemId()) {
		case android.R.id.home:
			break;
		//menu information
		case R.id.mention_menu:
			atp.xt_click("", "Accès aux mentions légales", ATParams.clicType.navigation);
			Intent i = new Intent(getApplicationContext(),
					RubInfoActivity.class);
			startActivity(i);
			break;
		// Tracking is turned on or off first, then displayLocation flips the map marker; if that
		// turns the marker on, startListening runs again. Every list page with a nonzero
		// lastRefresh is then reloaded.
		case LocationMenuFragment.ID_MENU_LOCALISATION:
			if (!locationFlag) {
				atp.xt_click("", "Activation du GPS", ATParams.clicType.action);
				startListening();
			} else {
				atp.xt_click("", "Désactivation du GPS", ATParams.clicType.action);
				stopListening();
			}
			if(((GLMapFragment)mPagerAdapter.fragments.get(MAP_FRAGMENT)).displayLocation()){
				atp.xt_click("", "Activation du GPS", ATParams.clicType.action);
				startListening();
			} 
			mapView.postInvalidate();

			if(((EventsFragment)mPagerAdapter.fragments.get(EVENTS_FRAGMENT)).lastRefresh!=0)
				((EventsFragment)mPagerAdapter.fragments.get(EVENTS_FRAGMENT)).refresh();
			if(((RoadworkFragment)mPagerAdapter.fragments.get(CHANTIERS_FRAGMENT)).lastRefresh!=0)
				((RoadworkFragment)mPagerAdapter.fragments.get(CHANTIERS_FRAGMENT)).refresh();
			if(((ParkingFragment)mPagerAdapter.fragments.get(PARKINGS_FRAGMENT)).lastRefresh!=0)
				((ParkingFragment)mPagerAdapter.fragments.get(PARKINGS_FRAGMENT)).refresh();
			if(((VelovFragment)mPagerAdapter.fragments.get(VELOV_FRAGMENT)).lastRefresh!=0)
				((VelovFragment)mPagerAdapter.fragments.get(VELOV_FRAGMENT)).refresh();
			break;
			//page préférence
		case R.id.preferences_menu:
			atp.xt_click("", "Accès aux préférences", ATParams.clicType.navigation);
			Intent i1 = new Intent(getApplicationContext(),
					PreferenceActivity.class);
			startActivity(i1);
			break;
		case R.id.legend_menu:
			atp.xt_click("", "Accès aux légendes", ATParams.clicType.navigation);
			Intent i3 = new Intent(getApplicationContext(),
					infoActivity.class);
			// Passes the travel mode as a long: 1 for car mode, 0 for cycling.
			i3.putExtra("ID", (long) (isTraffic));
			startActivity(i3);
		default:
			super.onOptionsItemSelected(item);
		}
		atp.xt_sendTag();
		return false;
	}





	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reads a number from the first digit, minus sign or dot (a minus makes it negative).
	 * The integer part is read, then fraction digits
	 * after a '.', but only while the string index is below 10. Example: "abc12.25" skips 3
	 * characters, reads 12, then 25/100, giving 12.25. "123456789.5" has its dot at index 9, so it
	 * yields 123456789.
	 */
	public static float parseFloat(String f){
		double ret = 0;
		int dec = 0;
		int len = f.length();
		int pos = 0;
		boolean neg = false;

		//Skip until we hit a digit, a negative sign or a dot
		while(pos < len &&
				!(f.charAt(pos) >= '0' && f.charAt(pos) <= '9') &&
				f.charAt(pos) != '-' && f.charAt(pos) != '.') pos ++;
		// A minus counts only as the first character kept after skipping, so "a-5" gives -5.
		if(pos < len && f.charAt(pos) == '-'){
			neg = true;
			pos++;
		}

		while(pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0'){
			dec = (dec * 10) + (f.charAt(pos) - '0'); // convert the character to decimal
			pos++;
		}

		// For "-3.5" the integer part gives -3, and the fraction 5/10 is subtracted, giving -3.5.
		// ".5" gives 0 plus 0.5, and an empty string gives 0.
		if(neg) ret = -dec;
		else ret = dec;

		if(pos < len && f.charAt(pos) == '.'){
			pos++;
			int mul = 1;
			dec = 0;
			// The cutoff at 10 counts from the start of the string, not from the dot.
			while(pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0' && pos < 10){
				dec = (dec * 10) + (f.charAt(pos) - '0');
				pos++;
				mul *= 10;
			}
			if(neg) ret -= (double)dec / (double)mul;
			else ret += (double)dec / (double)mul;
		}

		return (float)ret;
	}

	/**
	 * Volatile because the refresher thread reads it while onDestroy sets it to null on the main
	 * thread.
	 */
	private volatile Handler handler;
	private Thread refresher;




}

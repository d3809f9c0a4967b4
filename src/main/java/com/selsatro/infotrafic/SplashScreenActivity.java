/*
 * Shows a welcome screen while a background task runs first-launch setup or a popup, binds the map
 * service and refreshes the map layers enabled in saved preferences, then opens the map screen and
 * finishes. The task blocks on activityResult until onActivityResult sets it, so the child screen
 * must return before loading goes on. The service connection and service are static members of
 * MapsDemoActivity, shared with that screen.
 */
package com.selsatro.infotrafic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selsatro.infotrafic.data.GLInfotraficService;
import com.selsatro.infotrafic.data.GLInfotraficService.RefreshArguments;
import com.selsatro.infotrafic.data.GLdatabaseHelper;

import java.io.IOException;

public class SplashScreenActivity extends SherlockFragmentActivity {
	
    /**
     * Any return from a started screen sets the flag, whatever the request or result code, which
     * releases the polling loops in the background task.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResult = 1;
	}			
	
	// Static and volatile, so the wait ends even when the result reaches a recreated activity.
	// Each background task clears it before it opens its screen.
	private static volatile int activityResult = 0;

    @Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.welcome_screen);
        this.getSupportActionBar().hide();
        
        // Runs on a worker thread because it sleeps while polling; the starts, binding and finish
        // calls are made from that thread.
        new AsyncTask() {
        	int wait = 0;
			protected Object doInBackground(Object... arg0) {
				activityResult = 0;
								
				SharedPreferences settings = getSharedPreferences(PreferenceActivity.PREFS_NAME, MODE_PRIVATE);
				// A value of -1 means the key was never stored, which marks the first launch.
				int valModeDep = settings.getInt("valModeDep", -1);
				
				if (valModeDep == -1) {
			        // On first launch the database is created before the first-run screen opens;
			        // an IOException is only printed, and the task continues.
			        GLdatabaseHelper myDbHelper = new GLdatabaseHelper(getApplicationContext());
		 
		             
		            try {
		            	myDbHelper.createDatabase();
		            } catch (IOException ioe) {
		                ioe.printStackTrace();
		            }
		            myDbHelper.close();
					startActivityForResult(new Intent(SplashScreenActivity.this, FirstTimeActivity.class),1);
					// Polls every 100 ms until onActivityResult flips the flag.
					while (activityResult == 0) {
						SystemClock.sleep(100);
					}
				} else {
					startActivityForResult(new Intent(SplashScreenActivity.this, PopupActivity.class),1);
					while (activityResult == 0) {
						SystemClock.sleep(100);
					}
				}
								
				// These preference defaults differ from the static initializers below, so the
				// initializers never reach the refresh calls.
				traffic_display = settings.getBoolean("flagTrafic", false);
		        event_display = settings.getBoolean("flagEvt", true);
		        parking_display  = settings.getBoolean("flagParking",false);
		        roadwork_display = settings.getBoolean("flagChantier", false);
		        velov_display = settings.getBoolean("flagVelov", false);
				// Re-read after the child screen returns; if the key is still absent the default 1
				// selects the traffic layers.
				valModeDep = settings.getInt("valModeDep", 1);

		        Intent intent = new Intent(getApplicationContext(), GLInfotraficService.class);
		        bindService(intent, MapsDemoActivity.sc, Context.BIND_AUTO_CREATE);
		        bound = true;
		        int count = 0;
		        // spin until the service is connected and at least 50 iterations have passed
		        while ((MapsDemoActivity.mService == null) || (count < 50)) {
		        	count++;
		        }
		        if (MapsDemoActivity.mService == null) {
		        	Log.e("MapsDemoActivity", "We don't have service bound.");
		        }
				// Mode 1 refreshes the traffic, event, parking and roadwork layers; any other mode
				// refreshes only the bike layer.
				if (valModeDep == 1) {

		        	if (traffic_display) MapsDemoActivity.mService.refreshLayer(RefreshArguments.TRAFFIC_ARGS);
			        if (event_display) MapsDemoActivity.mService.refreshLayer(RefreshArguments.EVENTS_ARGS);
			        if (parking_display) MapsDemoActivity.mService.refreshLayer(RefreshArguments.PARKINGS_ARGS);
			        if (roadwork_display) MapsDemoActivity.mService.refreshLayer(RefreshArguments.ROADWORKS_ARGS);
				} else {
		        	if (velov_display) MapsDemoActivity.mService.refreshLayer(RefreshArguments.VELOV_ARGS);
				}
		        
		        // Waits WELCOMESCREENDISPLAY more milliseconds in 100 ms steps: 500 gives five
		        // sleeps.
		        while (wait < WELCOMESCREENDISPLAY) {
		        	SystemClock.sleep(100); 
		        	wait += 100;
		        }
		        
				// Finishing here triggers onDestroy, which releases this instance's binding.
				startActivity(new Intent(SplashScreenActivity.this, MapsDemoActivity.class));
				SplashScreenActivity.this.finish();
				return null;
			}
        }.execute(); 
    }
	
	@Override
	protected void onDestroy() {
		// Unbinds only the binding this instance's task made: the first-run screen binds the shared
		// connection too, and unbinding from a context that did not bind it throws.
		if (bound) unbindService(MapsDemoActivity.sc);
		super.onDestroy();
	}
	
	/**
	 * Milliseconds the welcome screen stays up after the layer refreshes are requested.
	 */
	private static final int WELCOMESCREENDISPLAY = 500;

	/**
	 * Set on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile boolean bound = false;

	/**
	 * Overwritten from preferences in the background task before any use.
	 */
	private static boolean traffic_display = true;
	private static boolean event_display = false;
	private static boolean parking_display = true;
	private static boolean roadwork_display = true;
	private static boolean velov_display = false;

}

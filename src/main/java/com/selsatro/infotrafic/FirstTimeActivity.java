/*
 * Shows a two-choice start screen; a click stores the preferred mode and four layer flags in the
 * preferences file PreferenceActivity reads, starts a bind to GLInfotraficService through the
 * application context, and closes the screen. The tag object on MapsDemoActivity.attag is created
 * here only if it is still null, so it is shared with that activity whichever of them opens first.
 * One click handler serves both layouts and tells them apart by identity.
 */
package com.selsatro.infotrafic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.at.ATParams;
import com.at.ATTag;
import com.selsatro.infotrafic.data.GLInfotraficService;

public class FirstTimeActivity extends SherlockFragmentActivity {
	LinearLayout layout_traffic;
	LinearLayout layout_cycle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstime);
		this.getSupportActionBar().hide();

		layout_traffic = (LinearLayout) findViewById(R.id.linearLayout_traffic);
		layout_cycle = (LinearLayout) findViewById(R.id.linearLayout_cycle);

		if (MapsDemoActivity.attag == null) {
			MapsDemoActivity.attag = ATTag.init(FirstTimeActivity.this,
					getString(R.string.xtsd), getString(R.string.xtsite));
		}

		ATParams atp = new ATParams();
		atp.setPage("Lancement: Choix du mode préféré");
		atp.xt_sendTag();

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(
						PreferenceActivity.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				if (v == layout_traffic) {
					ATParams atp = new ATParams();
					atp.xt_click("", "Choix du mode trafic",
							ATParams.clicType.exitPage);
					atp.xt_sendTag();

					// Mode 1 stands for the traffic layout and 2 for the cycle layout, matching
					// the modeDep1 and modeDep2 radios in PreferenceActivity.
					editor.putInt("valModeDep", 1);
				}
				if (v == layout_cycle) {
					ATParams atp = new ATParams();
					atp.xt_click("", "Choix du mode doux",
							ATParams.clicType.exitPage);
					atp.xt_sendTag();

					editor.putInt("valModeDep", 2);
				}

				// These four flags are forced on whatever the choice. Keys not written here, such
				// as flagParking, keep their stored value or fall back to the defaults in
				// PreferenceActivity.loadPreference.
				editor.putBoolean("flagTrafic", true);
				editor.putBoolean("flagEvt", true);
				editor.putBoolean("flagPiste", true);
				editor.putBoolean("flagVelov", true);
				editor.commit();

				// we connect to service, through the application, as this activity finishes at once
				Intent intent = new Intent(getApplicationContext(),
						GLInfotraficService.class);

				getApplicationContext().bindService(intent, MapsDemoActivity.sc,
						Context.BIND_AUTO_CREATE);

				if (MapsDemoActivity.mService == null) {
					Log.e(MapsDemoActivity.class.getSimpleName(),
							"We don't have service bound.");
				}

				finish();
			}
		};

		layout_traffic.setOnClickListener(handler);
		layout_cycle.setOnClickListener(handler);
	}
		
}

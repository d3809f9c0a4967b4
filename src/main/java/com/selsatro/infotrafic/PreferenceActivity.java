/*
 * Lets the user switch eight map layers and make two two-way choices, keeping them in the shared
 * preferences file named by PREFS_NAME, which FirstTimeActivity also writes. onCreate binds the
 * widgets, then loadPreference copies the stored values into the fields and onto the widgets, and
 * only afterwards does setEvents attach listeners. Each listener updates one field and calls
 * savePreference, which rewrites every key from the fields, so the fields must stay in step with
 * what is on screen.
 */
package com.selsatro.infotrafic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class PreferenceActivity extends SherlockFragmentActivity {

	/** Constant used to store preference */
	public static final String PREFS_NAME = "GLInfotrafic";

	/** Palette buttons */
	private ToggleButton btRafraich;
	private ToggleButton btTrafic;
	private ToggleButton btEvt;
	private ToggleButton btParking;
	private ToggleButton btChantier;
	private ToggleButton btPiste;
	private ToggleButton btVelov;
	private ToggleButton btVelo;

	private RadioGroup radioCarto;
	private RadioGroup radioModeDep;

	/** Current preference values, saved on each change */
	private boolean flagRafraich = false;
	private boolean flagTrafic = false;
	private boolean flagEvt = false;
	private boolean flagParking = false;
	private boolean flagChantier = false;
	private boolean flagPiste = false;
	private boolean flagVelov = false;
	private boolean flagVelo = false;
	/**
	 * valCarto and valModeDep are set to 1 or 2 by the radios, but loadPreference takes a stored
	 * value as it is.
	 */
	private int valCarto = 1;
	private int valModeDep = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(MapsDemoActivity.THEME);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		setContentView(R.layout.preferences);

		// Each lookup must find a view in R.layout.preferences. A missing id leaves a null field,
		// and the later setChecked or setOnClickListener call then throws.
		btRafraich = (ToggleButton) findViewById(R.id.btRafraich);
		btTrafic = (ToggleButton) findViewById(R.id.btTrafic);
		btEvt = (ToggleButton) findViewById(R.id.btEvt);
		btParking = (ToggleButton) findViewById(R.id.btParking);
		btChantier = (ToggleButton) findViewById(R.id.btChantier);
		btPiste = (ToggleButton) findViewById(R.id.btPiste);
		btVelov = (ToggleButton) findViewById(R.id.btVelov);
		btVelo = (ToggleButton) findViewById(R.id.btVelo);
		radioCarto = (RadioGroup) findViewById(R.id.radioCarto);
		radioModeDep = (RadioGroup) findViewById(R.id.radioModeDep);

		// loadPreference runs before setEvents, so restoring the widgets goes through no listener
		// and writes nothing back.
		loadPreference();

		setEvents();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Define all events
	 */
	private void setEvents() {

		/*********************************************************************
		 * GESTION DES CLICS
		 *********************************************************************/

		btRafraich.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ToggleButton flips its checked state before the click listener runs, so
				// isChecked already gives the new value. The same pattern repeats for each toggle
				// below.
				if (btRafraich.isChecked()) {
					flagRafraich = true;
				} else {
					flagRafraich = false;
				}
				savePreference();
			}
		});

		btTrafic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btTrafic.isChecked()) {
					flagTrafic = true;
				} else {
					flagTrafic = false;
				}
				savePreference();
			}
		});

		btEvt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btEvt.isChecked()) {
					flagEvt = true;
				} else {
					flagEvt = false;
				}
				savePreference();
			}
		});

		btParking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btParking.isChecked()) {
					flagParking = true;
				} else {
					flagParking = false;
				}
				savePreference();
			}
		});

		btChantier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btChantier.isChecked()) {
					flagChantier = true;
				} else {
					flagChantier = false;
				}
				savePreference();
			}
		});

		btPiste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btPiste.isChecked()) {
					flagPiste = true;
				} else {
					flagPiste = false;
				}
				savePreference();
			}
		});

		btVelov.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btVelov.isChecked()) {
					flagVelov = true;
				} else {
					flagVelov = false;
				}
				savePreference();
			}
		});

		btVelo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btVelo.isChecked()) {
					flagVelo = true;
				} else {
					flagVelo = false;
				}
				savePreference();
			}
		});

		RadioButton rbCarto1 = (RadioButton) findViewById(R.id.carto1);
		RadioButton rbCarto2 = (RadioButton) findViewById(R.id.carto2);
		// Listeners sit on the individual radio buttons rather than the group, so a click on the
		// button that is already checked still saves, rewriting the same value.
		rbCarto1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				valCarto = 1;
				savePreference();
			}
		});
		rbCarto2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				valCarto = 2;
				savePreference();
			}
		});

		// These set the same valModeDep key that FirstTimeActivity writes as 1 or 2.
		RadioButton rbModeDep1 = (RadioButton) findViewById(R.id.modeDep1);
		RadioButton rbModeDep2 = (RadioButton) findViewById(R.id.modeDep2);
		rbModeDep1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				valModeDep = 1;
				savePreference();
			}
		});
		rbModeDep2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				valModeDep = 2;
				savePreference();
			}
		});
	}

	/**
	 * Load Preferences and set the UI
	 */
	private void loadPreference() {
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// For keys never written, only flagRafraich and flagEvt start on, and both choices start
		// at 1. After FirstTimeActivity has run, flagTrafic, flagEvt, flagPiste and flagVelov are
		// stored as true, so those toggles show on.
		flagRafraich = settings.getBoolean("flagRafraich", true);
		flagTrafic = settings.getBoolean("flagTrafic", false);
		flagEvt = settings.getBoolean("flagEvt", true);
		flagParking = settings.getBoolean("flagParking", false);
		flagChantier = settings.getBoolean("flagChantier", false);
		flagPiste = settings.getBoolean("flagPiste", false);
		flagVelov = settings.getBoolean("flagVelov", false);
		flagVelo = settings.getBoolean("flagVelo", false);
		valCarto = settings.getInt("valCarto", 1);
		valModeDep = settings.getInt("valModeDep", 1);

		// Set the buttons and radios
		btRafraich.setChecked(flagRafraich);
		btTrafic.setChecked(flagTrafic);
		btEvt.setChecked(flagEvt);
		btParking.setChecked(flagParking);
		btChantier.setChecked(flagChantier);
		btPiste.setChecked(flagPiste);
		btVelov.setChecked(flagVelov);
		btVelo.setChecked(flagVelo);

		// Any value other than 1 checks the second radio. A stored valCarto of 3 shows carto2
		// while the field keeps 3, and every toggle click saves that 3 back until a carto radio
		// sets 1 or 2.
		if (valCarto == 1) {
			radioCarto.check(R.id.carto1);
		} else {
			radioCarto.check(R.id.carto2);
		}

		if (valModeDep == 1) {
			radioModeDep.check(R.id.modeDep1);
		} else {
			radioModeDep.check(R.id.modeDep2);
		}
	}

	/**
	 * Save preferences
	 */
	private void savePreference() {

		// The same file and mode FirstTimeActivity uses.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// All ten keys are written on every change, not only the one that changed, and commit
		// writes them before returning.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("valCarto", valCarto);
		editor.putInt("valModeDep", valModeDep);
		editor.putBoolean("flagRafraich", flagRafraich);
		editor.putBoolean("flagTrafic", flagTrafic);
		editor.putBoolean("flagEvt", flagEvt);
		editor.putBoolean("flagParking", flagParking);
		editor.putBoolean("flagChantier", flagChantier);
		editor.putBoolean("flagPiste", flagPiste);
		editor.putBoolean("flagVelov", flagVelov);
		editor.putBoolean("flagVelo", flagVelo);
		editor.commit();
	}

}

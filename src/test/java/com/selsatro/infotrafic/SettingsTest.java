/*
 * Tests PreferenceActivity, RubInfoActivity and the legend menu by clicking views in Robolectric
 * activities, then reading the saved SharedPreferences or the URLs the WebViews were asked to
 * load. The preference test then starts the main activity through Host to check that the saved
 * values set the map's mode, boxes and overlays.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences, the information pages and the legend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Mode 0 is Context.MODE_PRIVATE, and the test reads the same file that
	 * PreferenceActivity.PREFS_NAME names.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(PreferenceActivity.PREFS_NAME, 0);

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static String url(Activity a, int id) {
		// Robolectric's shadow records the last URL given to the WebView; nothing is rendered.
		return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	/** Each toggle flips its own flag and is saved at once; the radios store 2; the next start reads them. */
	@Test
	public void eachClickIsSavedAndTheNextStartReadsIt() {
		// Saving mode 1 before the screen starts makes modeDep1 checked, so that the click on
		// modeDep2 later has a change to save.
		prefs.edit().putInt("valModeDep", 1).commit();
		PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		int[] toggles = { R.id.btRafraich, R.id.btTrafic, R.id.btEvt, R.id.btParking, R.id.btChantier, R.id.btPiste,
				R.id.btVelov, R.id.btVelo };
		String[] flags = { "flagRafraich", "flagTrafic", "flagEvt", "flagParking", "flagChantier", "flagPiste",
				"flagVelov", "flagVelo" };
		for (int i = 0; i < toggles.length; i++) {
			boolean was = checked(screen, toggles[i]);
			screen.findViewById(toggles[i]).performClick();
			// The default is the old state, so a flag that was never saved reads as unchanged and
			// fails the check; for example, an unchecked btTrafic must leave flagTrafic true.
			assertEquals(flags[i], !was, prefs.getBoolean(flags[i], was));
		}
		assertTrue(checked(screen, R.id.modeDep1));
		screen.findViewById(R.id.carto2).performClick();
		// The default of 1 makes a missing save fail, since only a stored 2 passes.
		assertEquals(2, prefs.getInt("valCarto", 1));
		screen.findViewById(R.id.modeDep2).performClick();
		assertEquals(2, prefs.getInt("valModeDep", 1));

		// defaults were: refresh and events on, the rest off; all are flipped now
		MapsDemoActivity main = Host.start();
		Host.settle();
		// flagRafraich was on by default, so the click turned it off.
		assertFalse(MapsDemoActivity.autoRefresh);
		// The stored valCarto of 2 is expected to select the satellite radio button.
		assertTrue(checked(main, R.id.radioButton_sat));
		assertTrue(checked(main, R.id.checkBoxTrafic) && checked(main, R.id.checkBoxParkings)
				&& checked(main, R.id.checkBoxRoadworks));
		assertFalse(checked(main, R.id.checkBoxEvents));
		// cycling mode, with lanes, racks and Vélo'v on
		MapsDemoActivity.GLMapFragment map = (MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0);
		// The traffic, parking and roadwork boxes are checked, yet in cycling mode only the
		// cycling overlays are expected on the map, in this order, with the location overlay last.
		assertEquals(Arrays.asList(map.cyclable, map.arceaux, map.velov, MapsDemoActivity.locOverlay),
				MapsDemoActivity.mapView.getOverlays());
	}

	/** Four tab buttons over five pages; a second click on the shown tab goes back to the intro. */
	@Test
	public void informationTabsShowOnePageEachAndReselectShowsIntro() throws Exception {
		RubInfoActivity info = Robolectric.buildActivity(RubInfoActivity.class).setup().get();
		int[] pages = { R.id.myWebView, R.id.myWebView1, R.id.myWebView2, R.id.myWebView3, R.id.myWebView4 };
		String[] names = { "intro", "howit", "whoareus", "partners", "legal" };
		for (int i = 0; i < pages.length; i++) {
			assertEquals("file:///android_asset/html/" + names[i] + ".html", url(info, pages[i]));
			// Opening each asset makes the test fail with an IOException if a page's file is
			// missing.
			info.getAssets().open("html/" + names[i] + ".html").close();
		}
		int[] clicks = { R.id.bt1, R.id.bt3, R.id.bt3, R.id.bt4, R.id.bt2 };
		// Button n is expected to show page n. The second click on bt3, while page 3 is shown,
		// brings back page 0, the intro.
		int[] shown = { 1, 3, 0, 4, 2 };
		assertEquals(View.VISIBLE, info.findViewById(pages[0]).getVisibility());
		for (int c = 0; c < clicks.length; c++) {
			info.findViewById(clicks[c]).performClick();
			for (int i = 0; i < pages.length; i++)
				assertEquals(i == shown[c], info.findViewById(pages[i]).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void legendShowsTrafficPageInTrafficModeAndCyclingPageOtherwise() {
		MapsDemoActivity main = Host.start();
		Host.settle();
		Host.select(main, R.id.legend_menu);
		// getNextStartedActivity takes the oldest recorded intent off Robolectric's list, so the
		// second call below gets the legend started after the mode change.
		Activity legend = Host.launch(shadowOf(main).getNextStartedActivity());
		assertEquals("file:///android_asset/html/trafic.html", url(legend, R.id.myWebView));

		// The switch to cycling mode is settled before the legend is asked for again.
		Host.select(main, MapsDemoActivity.cycleMenuId);
		Host.settle();
		Host.select(main, R.id.legend_menu);
		legend = Host.launch(shadowOf(main).getNextStartedActivity());
		assertEquals("file:///android_asset/html/velo.html", url(legend, R.id.myWebView));
	}
}

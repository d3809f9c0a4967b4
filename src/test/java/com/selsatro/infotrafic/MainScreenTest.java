/*
 * Drives the main screen through Host and Robolectric: tab titles and swipes, arrow buttons and
 * menu items, the leave dialog and cache cleanup, the cycling mode, location and the refresh
 * thread. Many checks read static fields of MapsDemoActivity, such as mapView, locOverlay,
 * locationFlag and mPagerAdapter. These outlive one activity, so thread counts are taken against
 * what earlier tests left running. Location tests seed the shadow LocationManager before or after
 * start, then select the location menu item, which toggles locationFlag. parseFloat is checked on
 * its own as a static helper.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.selsatro.infotrafic.data.GLdatabaseProvider;
import com.selsatro.infotrafic.lists.SectionListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen, the mode switch and the location, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The Robolectric application, used for system services and the content resolver.
	 */
	private final Application app = RuntimeEnvironment.getApplication();


	/** A quick drag from right to left across the view. */
	private static void swipe(View v) {
		// All events share this down time, so the pager sees them as one gesture.
		long t = SystemClock.uptimeMillis();
		float w = v.getWidth(), y = v.getHeight() / 2f;
		// The touch starts at 90% of the width, at mid height.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
		// The finger lifts at 10% after 60 ms, making a long, fast fling to the left.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Idling the main looper runs the pager's scroll and page change before the caller reads
		// the current item.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fiveTabsNoSwipeOnMapArrowsAndActionBarItems() {
		MapsDemoActivity main = Host.start();
		Host.settle();
		// The tab strip's first child holds one view per tab, each with its title in text1.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabBarIndicator)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.add(((TextView) tabs.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		assertEquals(Arrays.asList("Carte", "Ev\u00e9nements", "Chantiers", "Parkings", "V\u00e9lo'v"), titles);

		GLViewPager pager = (GLViewPager) main.findViewById(R.id.pager);
		// On the map page a swipe must not change the page.
		swipe(pager);
		assertEquals(0, pager.getCurrentItem());
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		// From page 1, the same swipe moves on to page 2.
		swipe(pager);
		assertEquals(2, pager.getCurrentItem());

		tabs.getChildAt(4).performClick();
		// The arrows are set when the menu is built, so it is rebuilt after each tab change.
		Host.menu(main);
		// On the last tab only the left arrow shows, and on the first tab only the right one.
		assertEquals(View.VISIBLE, MapsDemoActivity.leftButton.getVisibility());
		assertEquals(View.INVISIBLE, MapsDemoActivity.rightButton.getVisibility());
		tabs.getChildAt(0).performClick();
		Host.menu(main);
		assertEquals(View.INVISIBLE, MapsDemoActivity.leftButton.getVisibility());
		assertEquals(View.VISIBLE, MapsDemoActivity.rightButton.getVisibility());

		Host.select(main, R.id.mention_menu);
		assertEquals(RubInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Host.select(main, R.id.preferences_menu);
		assertEquals(PreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Host.settle();
	}

	@Test
	public void backAsksBeforeLeavingAndLeavingClearsTheCache() throws Exception {
		MapsDemoActivity main = Host.start();
		Host.settle();
		// A file in a tiles folder of the cache, which leaving must delete.
		File tile = new File(main.getCacheDir(), "tiles/t.png");
		assertTrue(tile.getParentFile().mkdirs() && tile.createNewFile());

		// Back asks through an alert dialog instead of finishing at once.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the activity running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button finishes it.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		// Finishing alone does not run the lifecycle, so pause, stop and destroy are called by
		// hand. The cache folder goes during them.
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		host.callActivityOnDestroy(main);
		assertFalse(tile.getParentFile().exists());
	}

	@Test
	public void cyclingItemShowsCyclingLayersAndRefreshesVelov() {
		MapsDemoActivity main = Host.start();
		Host.settle();
		MapsDemoActivity.GLMapFragment map = (MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0);
		// Counts Vélo'v rows whose velovdispo differs from the empty string. There are none before
		// the cycling mode.
		assertEquals(0, Host.count(GLdatabaseProvider.VELOV_URI, "velovdispo<>?", ""));

		// cycleMenuId switches to cycling mode, hiding the car layout and showing the cycling one.
		Host.select(main, MapsDemoActivity.cycleMenuId);
		assertEquals(View.GONE, main.findViewById(R.id.layoutAuto).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutVelo).getVisibility());
		// the first run stored lanes and Vélo'v on, racks off
		assertEquals(Arrays.asList(map.cyclable, map.velov, MapsDemoActivity.locOverlay), MapsDemoActivity.mapView.getOverlays());
		// Settling lets the Vélo'v refresh started by the switch fill in all five stations'
		// availability.
		Host.settle();
		assertEquals(5, Host.count(GLdatabaseProvider.VELOV_URI, "velovdispo<>?", ""));
	}

	/** The texts of the list's distance views, row by row (headers left out). */
	private static List<String> distances(ListFragment list) {
		// Headers have a section name and data rows have null.
		SectionListAdapter rows = (SectionListAdapter) list.getListAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getSectionName(i) == null) {
				TextView d = (TextView) rows.getView(i, null, list.getListView()).findViewById(R.id.textView_events_distance);
				// A hidden distance view counts as "", so rows without a distance keep their place
				// in the result.
				out.add(d.getVisibility() == View.VISIBLE ? d.getText().toString() : "");
			}
		return out;
	}

	@Test
	public void locationItemCentresOnFixListsTenNearestAndAddsDistances() {
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.7483);
		here.setLongitude(4.846);
		// The fix is stamped with the current time.
		here.setTime(System.currentTimeMillis());
		// Every provider is enabled and returns the same last fix, so any provider the activity
		// asks gives this fix.
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, here);
		}
		MapsDemoActivity main = Host.start();
		Host.settle();
		// eight more events, further away than the four of the server
		for (int i = 0; i < 8; i++) {
			ContentValues far = new ContentValues();
			far.put("name", "Loin " + i);
			far.put("commune", "Loin");
			// Latitudes start at 45.8, at least 0.0517 degrees (over 5 km) north of the fix. All
			// eight therefore sort after the server's four and show in km.
			far.put("latitude", 45.8 + i * 0.01);
			far.put("longitude", 4.846);
			far.put("pbleme_type", "T");
			far.put("pbleme_desc", "D");
			far.put("icone", "MANIFESTATION");
			// Each event is written under id 10 + i.
			app.getContentResolver().update(Uri.parse(GLdatabaseProvider.EVENTS_URI + "/" + (10 + i)), far, null, null);
		}
		MapsDemoActivity.GLMapFragment map = (MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0);
		ListFragment events = (ListFragment) MapsDemoActivity.mPagerAdapter.fragments.get(1);

		Host.select(main, MapsDemoActivity.LocationMenuFragment.ID_MENU_LOCALISATION);
		Host.settle();
		assertTrue(MapsDemoActivity.locationFlag);
		GeoPoint centre = MapsDemoActivity.mapView.getMapCenter();
		// The centre is the fix in microdegrees: 45.7483 × 10^6 = 45748300 and 4.846 × 10^6 =
		// 4846000.
		assertEquals(45748300, centre.getLatitudeE6());
		assertEquals(4846000, centre.getLongitudeE6());
		assertEquals(15, MapsDemoActivity.mapView.getZoomLevel());
		List<String> shown = distances(events);
		// Of the 12 events, only the ten nearest are listed. The nearest shows metres, and the
		// tenth, one of the far ones, shows km with one decimal.
		assertEquals(10, shown.size());
		assertTrue(shown.get(0), shown.get(0).matches("\\d{1,3} m"));
		assertTrue(shown.get(9), shown.get(9).matches("\\d+\\.\\d km"));
		assertEquals(10, map.events.size());
		// Map snippets end with ", à", no-break spaces and the distance, with "mètres" for near
		// items and "km" for far ones.
		assertTrue(map.events.getItem(0).getSnippet().matches(".*, \u00e0\u00a0\\d+\u00a0m\u00e8tres"));
		assertTrue(map.events.getItem(9).getSnippet().matches(".*, \u00e0\u00a0\\d+\\.\\d\u00a0km"));

		// Selecting the item again turns location off.
		Host.select(main, MapsDemoActivity.LocationMenuFragment.ID_MENU_LOCALISATION);
		Host.settle();
		assertFalse(MapsDemoActivity.locationFlag);
		shown = distances(events);
		// Unlocated, all twelve events come back and the first row shows no distance.
		assertEquals(12, shown.size());
		assertEquals("", shown.get(0));
		assertEquals(12, map.events.size());
		assertFalse(map.events.getItem(0).getSnippet().contains("\u00e0\u00a0"));
	}

	/** Its rules as its comment states them: skip to the first digit or dot, fraction digits below index 10. */
	@Test
	public void parseFloatSkipsPrefixAndReadsFractionBelowIndexTen() {
		// Every digit of "45.748540" lies below index 10, so all fraction digits count and the
		// result is 45.74854.
		assertEquals(45.74854f, MapsDemoActivity.parseFloat("45.748540"), 0f);
		// "abc" is skipped up to the first digit.
		assertEquals(12.25f, MapsDemoActivity.parseFloat("abc12.25"), 0f);
		// Skipping also stops at a dot, giving 0.5.
		assertEquals(0.5f, MapsDemoActivity.parseFloat("x.5"), 0f);
		// In "abcdefgh1.5" the dot is at index 9 and the 5 at index 10, so the fraction is dropped
		// and 1 remains.
		assertEquals(1f, MapsDemoActivity.parseFloat("abcdefgh1.5"), 0f);
	}

	/** With no fix known, the location item still listens, and the first fix turns location on. */
	@Test
	public void locationItemWithNoKnownFixStartsOnFirstFix() {
		MapsDemoActivity main = Host.start();
		Host.settle();
		// With no last known fix, the item only starts listening, and locationFlag stays off until
		// a fix arrives.
		Host.select(main, MapsDemoActivity.LocationMenuFragment.ID_MENU_LOCALISATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.7483);
		here.setLongitude(4.846);
		here.setTime(System.currentTimeMillis());
		// The simulated GPS fix reaches the listener the item registered, which centres the map on
		// it.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		Host.settle();
		assertTrue(MapsDemoActivity.locationFlag);
		assertEquals(45748300, MapsDemoActivity.mapView.getMapCenter().getLatitudeE6());
		Host.select(main, MapsDemoActivity.LocationMenuFragment.ID_MENU_LOCALISATION);
		assertFalse(MapsDemoActivity.locationFlag);
	}

	/** The threads running the main screen's refresh loop. */
	private static Set<Thread> refreshLoops() {
		Set<Thread> loops = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : t.getValue())
				if (f.getClassName().startsWith(MapsDemoActivity.class.getName() + "$") && f.getMethodName().equals("run"))
					loops.add(t.getKey());
		return loops;
	}

	@Test
	public void destroyStopsLocationOverlayAndRefreshLoop() {
		// Threads from earlier tests may still be alive, so they are removed before counting.
		Set<Thread> earlier = refreshLoops();
		MapsDemoActivity main = Host.start();
		Host.settle();
		Set<Thread> loops = refreshLoops();
		loops.removeAll(earlier);
		// One start adds exactly one loop.
		assertEquals(1, loops.size());
		Host.select(main, MapsDemoActivity.LocationMenuFragment.ID_MENU_LOCALISATION);
		// Selecting location enables the my-location overlay.
		assertTrue(MapsDemoActivity.locOverlay.isMyLocationEnabled());

		// Destroy must disable the overlay and end the loop thread. The test waits until that
		// thread dies.
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		host.callActivityOnDestroy(main);
		assertFalse(MapsDemoActivity.locOverlay.isMyLocationEnabled());
		Host.await(() -> !loops.iterator().next().isAlive());
	}
}

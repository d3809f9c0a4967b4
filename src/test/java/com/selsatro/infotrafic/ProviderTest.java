/*
 * Robolectric tests that write to GLdatabaseProvider and query it through the app's
 * ContentResolver, then check the rows that come back. The provider's answers are expected to
 * depend on the static state of MapsDemoActivity: the zoom of its mapView, its location and its
 * locationFlag. setUp therefore resets that state before each test. Counts that no test writes,
 * such as the five parkings and the traffic sections, rest on rows the database already holds when
 * a test starts.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.maps.MapView;
import com.selsatro.infotrafic.data.GLdatabaseHelper;
import com.selsatro.infotrafic.data.GLdatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of GLdatabaseProvider that the lists, markers and detail screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// A new MapView starts at zoom 1, centred on 0,0, with no overlays, so a zoom or overlay
		// left by an earlier test does not carry over.
		MapsDemoActivity.mapView = new MapView(RuntimeEnvironment.getApplication(), null);
		// The flag is static and outlives a test, so it is reset here; only
		// locatedListsGiveTheTenNearest turns it on.
		MapsDemoActivity.locationFlag = false;
	}

	private int count(Uri uri, String[] projection) {
		// The projection is cloned so that nothing done to the array reaches the shared static
		// projections of GLdatabaseHelper; try-with-resources closes the cursor once it is
		// counted.
		try (Cursor c = resolver.query(uri, projection.clone(), null, null, null)) {
			return c.getCount();
		}
	}

	private static Uri uri(Uri base, Object last) {
		// The string concatenation turns a number or any object into the last path segment; for
		// example, uri(EVENTS_URI, 3) ends in /3.
		return Uri.withAppendedPath(base, "" + last);
	}

	/** Writes an event as the service does: an update on events/id. */
	private void event(int id, String commune, double latitude) {
		ContentValues v = new ContentValues();
		v.put("commune", commune);
		v.put("name", "Evénement " + id);
		v.put("latitude", latitude);
		// Every event has the same longitude, so its distance from a location at longitude 4.85
		// depends on latitude alone.
		v.put("longitude", 4.85);
		resolver.update(uri(GLdatabaseProvider.EVENTS_URI, id), v, null, null);
	}

	@Test
	public void nonDigitIdFailsQueryAndIsOnlyLoggedByUpdate() {
		// The middle character is a letter, not a digit; the test expects query to reject this URI
		// but update to change nothing.
		Uri bad = uri(GLdatabaseProvider.PARKING_URI, "1O1");
		try {
			resolver.query(bad, new String[] { "_id" }, null, null, null);
			fail("query accepted " + bad);
		} catch (IllegalArgumentException expected) {
			// unknown URI
		}
		ContentValues full = new ContentValues();
		full.put("dispo_auto", 0);
		// Update reports 0 rows instead of throwing, and the query below checks that no parking
		// took dispo_auto 0.
		assertEquals(0, resolver.update(bad, full, null, null));
		// The "1" in the projection is a constant column, so only the count of matching rows
		// matters here.
		try (Cursor c = resolver.query(GLdatabaseProvider.PARKING_URI, new String[] { "_id", "1" }, "dispo_auto = ?",
				new String[] { "-2" }, null)) {
			assertEquals(5, c.getCount()); // every parking still not reported
		}
	}

	@Test
	public void zoomFilters() {
		// traffic follows the live map's zoom, whatever the URI says
		int[] zooms = { 13, 14, 15, 16 };
		int[] sections = { 3, 3, 6, 9 }; // zoom 4 below 15; zoom 4 and 2; zoom 2, 3 and 1
		for (int i = 0; i < zooms.length; i++) {
			// Only the map's zoom changes between rounds, and the tests expect TRAFFIC_URI and
			// TRAFFIC_ZL_URI to give the same count at each zoom: 3 at zooms 13 and 14, 6 at 15
			// and 9 at 16.
			MapsDemoActivity.mapView.getController().setZoom(zooms[i]);
			assertEquals("zoom " + zooms[i], sections[i], count(GLdatabaseProvider.TRAFFIC_URI, GLdatabaseHelper.TRAFFIC_PROJECTION));
			assertEquals("zoom " + zooms[i], sections[i], count(GLdatabaseProvider.TRAFFIC_ZL_URI, GLdatabaseHelper.TRAFFIC_PROJECTION));
		}

		// roadworks: only importance 1 below zoom 15
		for (int id = 2301; id <= 2303; id++) {
			ContentValues v = new ContentValues();
			v.put("_id", id);
			// Ids 2301 to 2303 get importances 1 to 3; for example, 2302 gets 2.
			v.put("importance", id - 2300);
			resolver.update(uri(GLdatabaseProvider.ROADWORK_URI, id), v, null, null);
		}
		// The map is still at zoom 16 here, so the different counts at 14 and 15 must come from
		// the zoom in the URI. At 14 only 2301 (importance 1) is expected; at 15 all three are.
		assertEquals(1, count(uri(GLdatabaseProvider.ROADWORK_ZL_URI, 14), GLdatabaseHelper.ROADWORKS_PROJECTION_LIST));
		assertEquals(3, count(uri(GLdatabaseProvider.ROADWORK_ZL_URI, 15), GLdatabaseHelper.ROADWORKS_PROJECTION_LIST));
	}

	@Test
	public void locatedListsGiveTheTenNearest() {
		for (int id = 0; id < 12; id++)
			event(id, "Lyon", 45.70 + id * 0.01);
		MapsDemoActivity.location = new Location("");
		// Distances from 45.801 are 0.001 for id 10, 0.009 for 11, 0.011 for 9 and 0.021 for 8, so
		// the two farthest, ids 0 and 1, fall outside the ten.
		MapsDemoActivity.location.setLatitude(45.801);
		MapsDemoActivity.location.setLongitude(4.85);
		MapsDemoActivity.locationFlag = true;
		// The sort order asked for is commune,name, yet the rows are expected nearest first once a
		// location is set.
		try (Cursor c = resolver.query(GLdatabaseProvider.EVENTS_URI, GLdatabaseHelper.EVENTS_PROJECTION_LIST.clone(), null,
				null, "commune,name")) {
			assertEquals(10, c.getCount());
			int[] nearest = { 10, 11, 9, 8 };
			for (int expected : nearest) {
				c.moveToNext();
				assertEquals(expected, c.getInt(c.getColumnIndex("idevent")));
			}
		}
	}

	@Test
	public void eventZeroEmptiesTheTableAndInsertsGetACommune() {
		event(1, "Lyon 3e", 45.75);
		event(2, "Lyon 7e", 45.74);
		// Writing event 0 is expected to clear the other events; its empty commune is expected to
		// read back as Agglomération.
		event(0, "", 45.76);
		try (Cursor c = resolver.query(GLdatabaseProvider.EVENTS_URI, new String[] { "idevent", "commune", "1" }, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
			assertEquals("Agglomération", c.getString(1));
		}
	}
}

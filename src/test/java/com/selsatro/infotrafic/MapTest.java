/*
 * Checks the map page: which overlays each mode's check boxes and menu items add, what they draw
 * into an offscreen bitmap, how markers and balloons answer taps, and how overlays behave during
 * downloads. Tests reach MapsDemoActivity's static mapView, mapController and pager adapter. They
 * draw the map several times with settling between, so started downloads can finish. Private
 * overlay fields such as mapOverlay, paint, c and baseUrl are read and replaced by reflection
 * through get, set and field. Held is a local HTTP server whose requests block until released, so
 * a test can draw while a download is still open and count the requests made. The @After method
 * resets the static location fields that the located-snippet check sets.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.selsatro.infotrafic.MapsDemoActivity.GLMapFragment;
import com.selsatro.infotrafic.data.CustomItem;
import com.selsatro.infotrafic.data.GLCyclable2Overlay;
import com.selsatro.infotrafic.data.GLTraffic2Overlay;
import com.selsatro.infotrafic.data.GLTraffic2Overlay_old;
import com.selsatro.infotrafic.data.GLdatabaseProvider;
import com.selsatro.infotrafic.lists.single.DetailChantierActivity;
import com.selsatro.infotrafic.lists.single.DetailEventActivity;
import com.selsatro.infotrafic.lists.single.DetailVelovActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map: its layers in both modes, its markers and their balloons. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Colours compared exactly against drawn pixels. BLUE marks both the cycle lanes and a free
	 * parking's marker, and PURPLE marks the racks.
	 */
	static final int BLUE = 0xff1e64c8, PURPLE = 0xff8e24aa;
	/** The Vélo'v markers' colours: green, blue, orange, grey. */
	static final int[] STATIONS = { 0xff2e9e3e, BLUE, 0xfff08c00, 0xff888888 };

	@After
	public void notLocated() {
		// Location lives in static fields, which the next test would otherwise start with.
		MapsDemoActivity.locationFlag = false;
		MapsDemoActivity.location = null;
	}

	@Test
	public void trafficModeBoxesShowTheirLayers() throws Exception {
		MapsDemoActivity main = Host.start();
		Host.settle();
		GLMapFragment map = map();
		List<?> shown = MapsDemoActivity.mapView.getOverlays();
		// the first run ticks traffic (WMS image and sections coloured from the database) and events
		Set<Integer> colours = ConcurrentHashMap.newKeySet();
		set(map.traffic, "paint", new Paint() {
			@Override
			public void setColor(int color) {
				colours.add(color);
				super.setColor(color);
			}
		});
		assertTrue(shown.containsAll(Arrays.asList(map.wmsTraffic, map.traffic, map.events)));
		draw();
		// The WMS traffic image kept in mapOverlay must hold pixels of the colour marked O below.
		assertTrue(count((Bitmap) get(map.wmsTraffic, "mapOverlay"), 0xffff8800) > 0);
		// Exactly these three section colours, and no others, were set during the draws.
		assertEquals(new HashSet<>(Arrays.asList(0xff00df09, 0xffff8800, 0xffff0000)), colours); // V, O, R
		// Unticking traffic and events removes all three overlays.
		click(main, R.id.checkBoxTrafic);
		click(main, R.id.checkBoxEvents);
		assertTrue(Collections.disjoint(shown, Arrays.asList(map.wmsTraffic, map.traffic, map.events)));

		// roadworks: below zoom 15 only those of importance 1
		click(main, R.id.checkBoxRoadworks);
		draw();
		// At the starting zoom two of the four roadworks qualify, and at zoom 15 all four do.
		assertEquals(2, map.roadwork.size());
		MapsDemoActivity.mapController.setZoom(15);
		draw();
		assertEquals(4, map.roadwork.size());

		// parkings: below zoom 14 a zoom button instead of the markers
		MapsDemoActivity.mapController.setZoom(13);
		click(main, R.id.checkBoxParkings);
		Bitmap below = draw();
		Bitmap above = zoomHint(main, R.drawable.ico_parking_zoom, 14);
		// No free-parking blue appears below the threshold. After the button moves the map to 14,
		// at least one marker shows.
		assertEquals(0, count(below, BLUE));
		assertTrue(count(above, BLUE) > 0); // a free parking's marker

		click(main, R.id.radioButton_sat);
		// Reads the satellite state from MapView's private field.
		assertTrue((Boolean) get(MapsDemoActivity.mapView, "satellite"));
		click(main, R.id.radioButton_plan);
		assertFalse((Boolean) get(MapsDemoActivity.mapView, "satellite"));
	}

	@Test
	public void cyclingModeShowsLanesRacksAndStations() throws Exception {
		MapsDemoActivity main = Host.start();
		Host.settle();
		GLMapFragment map = map();
		// Switches to cycling mode, then ticks the racks: lanes, racks and stations become the
		// first three overlays, in that order.
		Host.select(main, MapsDemoActivity.MapMenuFragment.VELO_MENU_ID);
		click(main, R.id.checkBoxArceaux);
		assertEquals(Arrays.asList(map.cyclable, map.arceaux, map.velov), MapsDemoActivity.mapView.getOverlays().subList(0, 3));
		Bitmap below = draw();
		// the WMS images of the replacement server, in the lanes' and the racks' colours
		assertTrue(count((Bitmap) get(map.cyclable, "mapOverlay"), BLUE) > 0);
		assertTrue(count((Bitmap) get(map.arceaux, "mapOverlay"), PURPLE) > 0);
		// Vélo'v stations from zoom 16, a zoom button below it
		Bitmap above = zoomHint(main, R.drawable.ico_velov_zoom, 16);
		// Below zoom 16 none of the four station colours appears.
		assertEquals(0, count(below, STATIONS));
		assertTrue(count(above, STATIONS) > 0);
	}

	@Test
	public void markersOpenBalloonsAndDetails() throws Exception {
		MapsDemoActivity main = Host.start();
		Host.settle();
		GLMapFragment map = map();
		click(main, R.id.checkBoxRoadworks);
		click(main, R.id.checkBoxParkings);
		MapsDemoActivity.mapController.setZoom(15);
		draw();

		// The parking's balloon shows its name and status, has no arrow, and opens nothing when
		// clicked.
		View balloon = tap(map.parking, "Parking Saxe-Paul Bert");
		assertEquals("Parking Saxe-Paul Bert|Parking complet", texts(balloon));
		balloon.performClick();
		assertNull(shadowOf(main).getNextStartedActivity()); // no detail for a parking
		balloon = tap(map.roadwork, "Avenue Berthelot");
		// Roadwork and event balloons end with "›". opens() checks the detail class and the ID
		// extra.
		assertEquals("Avenue Berthelot|Travaux sur le réseau d'eau|›", texts(balloon));
		opens(balloon, DetailChantierActivity.class, 2302);
		// The index is found before the tap, so the accident's id can be read from the overlay.
		int accident = index(map.events, "Accident avenue");
		balloon = tap(map.events, "Accident avenue");
		assertEquals("Accident avenue Berthelot, voie de gauche fermée|Accident : Véhicule immobilisé|›", texts(balloon));
		opens(balloon, DetailEventActivity.class, map.events.getItem(accident).id);

		// Vélo'v, in the cycling mode: a marker per state, and the lists' locate button
		Host.select(main, MapsDemoActivity.MapMenuFragment.VELO_MENU_ID);
		Host.settle();
		// Each station state gets its own small marker. Titles start with the number and a space,
		// so "3001 " cannot match a longer number.
		assertEquals(R.drawable.ico_velov_vert_small, markerOf(map.velov, "3001 "));
		assertEquals(R.drawable.ico_velov_bleu_small, markerOf(map.velov, "3002 "));
		assertEquals(R.drawable.ico_velov_orange_small, markerOf(map.velov, "7001 "));
		assertEquals(R.drawable.ico_velov_gris_small, markerOf(map.velov, "7002 "));
		// showItem opens item 2's balloon without a tap.
		map.velov.showItem(2); // row 2: station 3002
		balloon = balloon();
		assertEquals("3002 - Saxe / Paul Bert|Disponibilité : 20 vélos, 0 bornes|›", texts(balloon));
		// The Vélo'v detail receives the row id, 2, not the station number.
		opens(balloon, DetailVelovActivity.class, 2);

		// located: the snippets add the distance
		MapsDemoActivity.location = new Location("gps");
		MapsDemoActivity.location.setLatitude(45.7573);
		MapsDemoActivity.location.setLongitude(4.8470);
		// Setting the static fix and flag by hand, then calling refresh_info, rebuilds the
		// snippets with a distance.
		MapsDemoActivity.locationFlag = true;
		map.velov.refresh_info();
		Host.settle();
		String snippet = map.velov.getItem(index(map.velov, "3002 ")).getSnippet();
		// Located snippets append ", à", a no-break space, the distance and "mètres".
		assertTrue(snippet, snippet.matches("Disponibilité : 20 vélos, 0 bornes, à\u00a0\\d+\u00a0mètres"));
	}

	/** GLTraffic2Overlay's test of a section against a piece's rectangle, here 0..10 x 0..10. */
	@Test
	public void sectionMeetsRectangle() throws Exception {
		Host.start();
		GLTraffic2Overlay traffic = map().traffic;
		set(traffic, "downloading", true); // the piece made here starts no drawing
		// PieceOfMap is an inner class, so its constructor takes the enclosing overlay first. The
		// corners and projection are null here.
		Class<?> piece = Class.forName(GLTraffic2Overlay.class.getName() + "$PieceOfMap");
		Constructor<?> make = piece.getDeclaredConstructor(GLTraffic2Overlay.class, GeoPoint.class, GeoPoint.class, Projection.class);
		make.setAccessible(true);
		Object p = make.newInstance(traffic, null, null, null);
		// The arguments are the rectangle's two corners, then the section's two end points, each
		// as x then y.
		Method meets = piece.getDeclaredMethod("interesectRect", int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		meets.setAccessible(true);
		// Sections crossing the square: a rising diagonal from (-5,-5) to (5,15), a falling one,
		// and the vertical x = 5 from y = -5 to 15.
		int[][] yes = { { -5, -5, 5, 15 }, { -5, 15, 5, -5 }, { 5, -5, 5, 15 } }; // the comment's example, descending, vertical
		// Sections missing it: x from 11 to 20 lies past x = 10, while the vertical from y = 20 to
		// 30 and the diagonal over y = 20..30 lie past y = 10.
		int[][] no = { { 11, 0, 20, 5 }, { 5, 20, 5, 30 }, { 0, 20, 10, 30 } }; // no X overlap, vertical above, no Y overlap
		for (int[] s : yes)
			assertTrue(Arrays.toString(s), (Boolean) meets.invoke(p, 0, 0, 10, 10, s[0], s[1], s[2], s[3]));
		for (int[] s : no)
			assertFalse(Arrays.toString(s), (Boolean) meets.invoke(p, 0, 0, 10, 10, s[0], s[1], s[2], s[3]));
	}

	static GLMapFragment map() {
		return (GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0);
	}

	static void click(MapsDemoActivity main, int id) {
		main.findViewById(id).performClick();
	}

	/** Checks the zoom hint shown below a layer's zoom, clicks it, and gives the map drawn at its level. */
	static Bitmap zoomHint(MapsDemoActivity main, int image, int level) {
		View zoom = main.findViewById(R.id.ico_zoom);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// The hint's image tells which layer asked for it.
		assertEquals(image, shadowOf(((ImageView) zoom).getDrawable()).getCreatedFromResId());
		// Clicking the hint zooms to the layer's level and hides the hint.
		zoom.performClick();
		Bitmap above = draw();
		assertEquals(level, MapsDemoActivity.mapView.getZoomLevel());
		assertEquals(View.GONE, zoom.getVisibility());
		return above;
	}

	/** Draws the map as the screen does, a few times over, letting the downloads it starts end. */
	static Bitmap draw() {
		MapView view = MapsDemoActivity.mapView;
		Bitmap b = null;
		// Five passes, because a draw can start downloads whose images only appear in a later
		// pass. Settling between passes lets them land, and only the last bitmap is returned.
		for (int i = 0; i < 5; i++) {
			b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(b));
			Host.settle();
		}
		return b;
	}

	/** How many pixels have one of the colours. */
	static int count(Bitmap b, int... colours) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// Each pixel counts once if it equals any of the colours.
		return (int) Arrays.stream(px).filter(c -> Arrays.stream(colours).anyMatch(k -> k == c)).count();
	}

	static int index(ItemizedOverlay<CustomItem> o, String title) {
		// Titles are matched by prefix and the first match wins. No match fails the test, with the
		// title as message.
		for (int i = 0; i < o.size(); i++)
			if (o.getItem(i).getTitle().startsWith(title))
				return i;
		throw new AssertionError(title);
	}

	static int markerOf(ItemizedOverlay<CustomItem> o, String title) {
		// getMarker(0) gives the item's marker for state 0, and the shadow yields the resource it
		// was made from.
		return shadowOf(o.getItem(index(o, title)).getMarker(0)).getCreatedFromResId();
	}

	/** Taps the marker where the map shows it, and returns the balloon it opened. */
	static View tap(ItemizedOverlay<CustomItem> o, String title) {
		MapView view = MapsDemoActivity.mapView;
		// Projects the item's point to screen pixels, so the tap lands where the marker is drawn
		// at the current centre and zoom.
		Point at = view.getProjection().toPixels(o.getItem(index(o, title)).getPoint(), null);
		// A down and an up at the same spot, with zero times, make a tap for the overlay.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0));
		return balloon();
	}

	static View balloon() {
		ViewGroup parent = (ViewGroup) MapsDemoActivity.mapView.getParent();
		// Balloons are added last to the map's parent, so its last child is the one just opened.
		return parent.getChildAt(parent.getChildCount() - 1);
	}

	/** The texts a view shows, joined by |. */
	static String texts(View v) {
		// Hidden views, with all their children, add nothing.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			// Empty texts are skipped so separators never double: a title, a snippet and "›" give
			// "A|B|›".
			if (!t.isEmpty())
				s.append(s.length() > 0 ? "|" : "").append(t);
		}
		return s.toString();
	}

	static void opens(View balloon, Class<?> detail, long id) {
		balloon.performClick();
		// Balloons start activities from MapsDemoActivity.mActivity, so that activity's shadow is
		// asked.
		Intent started = shadowOf(MapsDemoActivity.mActivity).getNextStartedActivity();
		assertEquals(detail.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("ID", -1));
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Field field(Class<?> c, String name) {
		try {
			// Only declared fields are found here, so inherited ones come from the recursive walk
			// up the superclasses. A name no class declares ends in a NullPointerException once
			// the walk passes Object.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return field(c.getSuperclass(), name);
		}
	}

	/** A reload closes the cursor it replaces; an event without an icon keeps its row, with the default marker. */
	@Test
	public void reloadsCloseOldCursorsAndKeepIconlessEvents() throws Exception {
		Host.start();
		Host.settle();
		GLMapFragment map = map();
		ContentValues v = new ContentValues();
		// A null icone makes an event with no icon, and the name is used to find it afterwards.
		v.putNull("icone");
		v.put("name", "Sans icône");
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(GLdatabaseProvider.EVENTS_URI + "/2"), v, null, null);
		// The cursors in use before the reload, kept to check that the reload closes them.
		Cursor events = (Cursor) get(map.events, "c"), roadworks = (Cursor) get(map.roadwork, "c");
		// timestamp is set to 0 before each refresh call.
		map.events.timestamp = 0;
		map.events.refresh_events();
		map.roadwork.timestamp = 0;
		map.roadwork.refresh_roadwork();
		Host.settle();
		assertTrue(events.isClosed());
		assertTrue(roadworks.isClosed());
		// The iconless event is kept and drawn with the default marker.
		assertEquals(R.drawable.ico_bou_bou_r, markerOf(map.events, "Sans icône"));
	}

	/** The overlays nothing creates yet: a redraw during a download, and a section that leaves the screen and comes back. */
	@Test
	public void oldTrafficOverlayDownloadsOnceAndDrawsEachVisiblePart() throws Exception {
		Host.start();
		Host.settle();
		MapView view = MapsDemoActivity.mapView;
		MapsDemoActivity.mapController.setCenter(new GeoPoint(45000000, 5000000)); // away from the other sections
		int w = view.getWidth(), h = view.getHeight();
		// up at a quarter of the width, out through the top, and down at three quarters
		Projection p = view.getProjection();
		// Four screen points turned into geo points. The second and third lie a quarter of the
		// height above the top edge, so the path leaves the screen and comes back.
		GeoPoint[] at = { p.fromPixels(w / 4, h / 2), p.fromPixels(w / 4, -h / 4), p.fromPixels(3 * w / 4, -h / 4), p.fromPixels(3 * w / 4, h / 2) };
		ContentValues section = new ContentValues();
		// Locale.US keeps a dot as the decimal separator. Microdegrees are divided by 10^6, and
		// the row stores comma-separated lists.
		section.put("latitude", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", Arrays.stream(at).map(g -> g.getLatitudeE6() / 1E6).toArray()));
		section.put("longitude", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", Arrays.stream(at).map(g -> g.getLongitudeE6() / 1E6).toArray()));
		MapsDemoActivity.mActivity.getContentResolver().update(Uri.withAppendedPath(GLdatabaseProvider.TRAFFIC_URI, "501"), section, null, null);
		Held wms = new Held();
		// The overlay's private baseUrl is then pointed at Held, so its download reaches the local
		// server.
		GLTraffic2Overlay_old old = new GLTraffic2Overlay_old(MapsDemoActivity.mActivity);
		set(old, "baseUrl", wms.url);
		Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		old.draw(canvas, view, false);
		// The first draw starts one WMS request, which Held holds open.
		Host.await(() -> wms.requests.get() == 1);
		old.draw(canvas, view, false); // during the download
		wms.go.countDown();
		Host.settle();
		// After the release there is still exactly one request, so the draw during the download
		// started no second one.
		assertEquals(1, wms.requests.get());
		String drawn = shadowOf((Bitmap) get(old, "pathBitmap")).getDescription();
		// With limit -1, split keeps trailing empty parts, so n occurrences give n + 1 parts. Two
		// MOVE_TO mean two separate lines, one per visible part.
		assertEquals(drawn, 2, drawn.split("MOVE_TO", -1).length - 1); // the two visible parts, each a line of its own
		// The overlay has closed its cursor after reading the sections.
		assertTrue(((Cursor) get(old, "c")).isClosed());
		// Stops the server at once, freeing its port and thread.
		wms.server.stop(0);
	}

	/** A cycle-lane tile redrawn while it downloads keeps the image it gets. */
	@Test
	public void cyclableTileRedrawnDuringItsDownloadIsKept() throws Exception {
		Host.start();
		Host.settle();
		MapView view = MapsDemoActivity.mapView;
		Held wms = new Held();
		GLCyclable2Overlay lanes = new GLCyclable2Overlay(MapsDemoActivity.mActivity);
		set(lanes, "baseUrl", wms.url);
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++)
			lanes.draw(canvas, view, false); // takes the zoom, then asks for the screen's tile
		Host.await(() -> wms.requests.get() == 1);
		lanes.draw(canvas, view, false); // during the download
		wms.go.countDown();
		Host.settle();
		// A draw after the image arrived must reuse it without a further request.
		lanes.draw(canvas, view, false);
		Host.settle();
		assertEquals(1, wms.requests.get());
		wms.server.stop(0);
	}

	/** A WMS server that counts its requests and answers each, a blank image, once go is counted down. */
	static class Held {
		/**
		 * Counted as soon as a request arrives, before it is held, so a test can wait on it while
		 * the request is blocked.
		 */
		final AtomicInteger requests = new AtomicInteger();
		/**
		 * Counted down once, after which every request is answered at once.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		final HttpServer server;
		final String url;

		Held() throws IOException {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8 by 8 blank PNG, encoded once and sent in answer to every request.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			// Port 0 lets the system pick a free port on the loopback address.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				requests.incrementAndGet();
				try {
					go.await();
				} catch (InterruptedException e) {
					// The handler may only throw IOException, so an interrupt is wrapped in one.
					throw new IOException(e);
				}
				ex.sendResponseHeaders(200, png.size());
				png.writeTo(ex.getResponseBody());
				// Closing ends the exchange, so the client gets the complete response.
				ex.close();
			});
			server.start();
			// The URL ends in a query whose bounding box and image size are format placeholders,
			// in the shape of the overlays' baseUrl.
			url = "http://localhost:" + server.getAddress().getPort() + "/wms?BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d";
		}
	}
}

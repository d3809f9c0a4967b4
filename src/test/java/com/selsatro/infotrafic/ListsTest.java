/*
 * Checks the pager's list pages through Robolectric. Each test starts the main screen with Host,
 * shows a page with list(), and binds rows straight from that page's adapter with row(). It then
 * reads texts, icon resource ids and colour filters off the bound views. Every list groups its
 * rows under header rows that take no clicks, so data rows start at position 1. Clicks, the locate
 * button and the refresh item are followed to the started detail screen, the map page or the
 * content provider. The pager adapter, map view and service are reached through static fields of
 * MapsDemoActivity.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatro.infotrafic.data.BalloonOverlayView;
import com.selsatro.infotrafic.data.CustomItem;
import com.selsatro.infotrafic.data.GLInfotraficService;
import com.selsatro.infotrafic.data.GLdatabaseProvider;
import com.selsatro.infotrafic.lists.single.DetailChantierActivity;
import com.selsatro.infotrafic.lists.single.DetailEventActivity;
import com.selsatro.infotrafic.lists.single.DetailVelovActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lists of the main screen's pager, and their binders' rules. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/** Shows a page of the pager, waits for its downloads and for the lists to reload, and gives that page's list. */
	static ListView list(MapsDemoActivity main, int page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		// Settling after the page change lets the page's loader and downloads finish, so the
		// list's count is final before the caller reads it.
		Host.settle();
		// The fragment comes from the static pager adapter, so it is the one the pager shows at
		// that index.
		return ((ListFragment) MapsDemoActivity.mPagerAdapter.fragments.get(page)).getListView();
	}

	/** A row of a list, bound by the list's adapter. */
	static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter inflate and bind a fresh view for the
		// position, even one that is off screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int image(View row, int id) {
		// The shadow records which resource the drawable was made from, so icons are compared by
		// resource id and not by pixels.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowsGroupedUnderPinnedCommuneHeader() {
		ListView list = list(Host.start(), MapsDemoActivity.PARKINGS_FRAGMENT);
		// Each commune header comes first, followed by its parkings, so positions 0, 3 and 6 are
		// headers.
		String[] rows = { "Lyon 3e", "Parking Part-Dieu", "Parking Saxe-Paul Bert", "Lyon 7e", "Parking Berthelot",
				"Parking Jean Macé", "Villeurbanne", "Parking Gratte-Ciel" };
		assertEquals(rows.length, list.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = row(list, i);
			// Header rows are bare TextViews, while parking rows are layouts whose title sits in
			// parkingTitle.
			boolean header = row instanceof TextView;
			assertEquals(rows[i], header ? ((TextView) row).getText().toString() : text(row, R.id.parkingTitle));
			// Headers report themselves disabled, so only data rows take clicks.
			assertEquals(!header, list.getAdapter().isEnabled(i));
		}
		// scrolled past the "Lyon 3e" header row, the list still draws that header on top
		list.setSelection(2);
		// setSelection scrolls after layout, so the test waits until row 2 is the first visible
		// one, with rows 0 and 1 off screen.
		Host.await(() -> list.getFirstVisiblePosition() == 2);
		List<String> drawn = new ArrayList<String>();
		// The canvas records every string drawn instead of rendering it. Both drawText overloads
		// are caught because the list's text may go through either.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				drawn.add(text.subSequence(start, end).toString());
			}
		});
		// With its own row scrolled away, "Lyon 3e" can only come from the pinned header. The
		// message lists everything that was drawn.
		assertTrue(drawn.toString(), drawn.contains("Lyon 3e"));
	}

	@Test
	public void rowsBindIconsColoursAndTexts() {
		MapsDemoActivity main = Host.start();
		ListView events = list(main, MapsDemoActivity.EVENTS_FRAGMENT);
		// Row 1 is a live event and row 3 an inactive one, each under its header.
		View active = row(events, 1), inactive = row(events, 3);
		assertEquals("Événement sportif : Course à pied", text(active, R.id.textView_events_legend));
		assertEquals("Manifestation", text(inactive, R.id.textView_events_legend)); // type and detail alike
		assertEquals(R.drawable.ico_manifesta, image(inactive, R.id.imageEvents));
		// A live event's icon keeps full colour, while an inactive one is fully greyed by its
		// filter.
		assertEquals(1f, saturation(active), 0.001);
		assertEquals(0f, saturation(inactive), 0.001);

		ListView roadworks = list(main, MapsDemoActivity.CHANTIERS_FRAGMENT);
		assertEquals("Réfection de chaussée", text(row(roadworks, 1), R.id.textView_roadwork_title));
		// Roadwork icons follow the row: row 1 red, row 3 orange.
		assertEquals(R.drawable.ico_list_roadwork_red, image(row(roadworks, 1), R.id.imageView_RoadWork));
		assertEquals(R.drawable.ico_list_roadwork_orange, image(row(roadworks, 3), R.id.imageView_RoadWork));
	}

	/** The saturation an event icon's colour filter keeps (its red-to-red factor, 1 or 0.213). */
	static float saturation(View row) {
		ColorMatrix m = new ColorMatrix();
		((ColorMatrixColorFilter) ((ImageView) row.findViewById(R.id.imageEvents)).getColorFilter()).getColorMatrix(m);
		// Inverts ColorMatrix.setSaturation, whose first cell is 0.213 × (1 − s) + s: a cell of 1
		// gives 1, and a cell of 0.213 gives 0.
		return (m.getArray()[0] - 0.213f) / (1 - 0.213f);
	}

	@Test
	public void parkingRowShowsCountFreeFullOrNC() {
		ListView list = list(Host.start(), MapsDemoActivity.PARKINGS_FRAGMENT);
		// Positions are not in parking order because rows sort by commune and then name: 104
		// (Berthelot) sits at 4, before 103 (Jean Macé) at 5.
		int[] positions = { 1, 2, 5, 4 }; // parkings 101, 102, 103, 104
		String[] texts = { "124", "Complet", "Libre", "NC" };
		int[] colours = { R.color.GL_green, R.color.GL_red, R.color.GL_green, android.R.color.darker_gray };
		for (int i = 0; i < positions.length; i++) {
			TextView free = (TextView) row(list, positions[i]).findViewById(R.id.parkingNb_auto);
			assertEquals(texts[i], free.getText().toString());
			// Each text also picks a colour: a count or Libre is green, Complet red, NC grey. The
			// expected text doubles as the failure message.
			assertEquals(texts[i], list.getResources().getColor(colours[i]), free.getCurrentTextColor());
		}
	}

	@Test
	public void velovIconFollowsBikesAndStands() {
		ListView list = list(Host.start(), MapsDemoActivity.VELOV_FRAGMENT);
		// Positions 0 and 3 are headers, so the four stations sit at 1, 2, 4 and 5.
		assertEquals(R.drawable.ico_velov_vert, image(row(list, 1), R.id.imageVelov)); // 3001: bikes and stands
		assertEquals(R.drawable.ico_velov_bleu, image(row(list, 2), R.id.imageVelov)); // 3002: bikes only
		assertEquals(R.drawable.ico_velov_orange, image(row(list, 4), R.id.imageVelov)); // 7001: stands only
		assertEquals(R.drawable.ico_velov_gris, image(row(list, 5), R.id.imageVelov)); // 7002: neither
	}

	@Test
	public void locateButtonShowsItemOnMap() {
		MapsDemoActivity main = Host.start();
		ListView list = list(main, MapsDemoActivity.EVENTS_FRAGMENT);
		// getChildAt(1) is the on-screen view of position 1, the first event under its header, so
		// the click goes through the adapter's own button.
		list.getChildAt(1).findViewById(R.id.btGeolocEvent).performClick();
		Host.settle();

		// The locate button moves the pager back to page 0, the map.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		CustomItem focus = ((MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0)).events.getFocus();
		// The events overlay focuses the item whose id matches the list row's id.
		assertEquals(list.getAdapter().getItemId(1), focus.id);
		ViewGroup map = (ViewGroup) MapsDemoActivity.mapView.getParent();
		// The balloon is added as the last child of the map's parent.
		View balloon = map.getChildAt(map.getChildCount() - 1);
		assertTrue(balloon instanceof BalloonOverlayView);
		assertEquals(View.VISIBLE, balloon.getVisibility());
	}

	@Test
	public void rowClickOpensDetailWithRowId() {
		MapsDemoActivity main = Host.start();
		int[] pages = { MapsDemoActivity.EVENTS_FRAGMENT, MapsDemoActivity.CHANTIERS_FRAGMENT, MapsDemoActivity.VELOV_FRAGMENT };
		Class<?>[] details = { DetailEventActivity.class, DetailChantierActivity.class, DetailVelovActivity.class };
		for (int i = 0; i < pages.length; i++) {
			ListView list = list(main, pages[i]);
			// Position 0 is a header, and clicking it must start no activity.
			list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0)); // a header opens nothing
			assertNull(shadowOf(main).getNextStartedActivity());
			long id = list.getAdapter().getItemId(1);
			list.performItemClick(list.getChildAt(1), 1, id);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(details[i].getName(), started.getComponent().getClassName());
			// The detail screen receives the row id in the long extra "ID", with -1 marking a
			// missing extra.
			assertEquals(id, started.getLongExtra("ID", -1));
		}
	}

	@Test
	public void refreshItemRefreshesListLayer() {
		MapsDemoActivity main = Host.start();
		list(main, MapsDemoActivity.PARKINGS_FRAGMENT);
		ContentValues blank = new ContentValues();
		// A value of -2 blanks the count, so only a fresh download can put 124 back.
		blank.put("dispo_auto", -2);
		Uri parking101 = Uri.withAppendedPath(GLdatabaseProvider.PARKING_URI, "101");
		main.getContentResolver().update(parking101, blank, null, null);

		// The refresh item has to reach the layer behind the current list page, here parkings, and
		// rewrite its rows.
		Host.select(main, R.id.refresh_menu);
		Host.settle();
		try (Cursor c = main.getContentResolver().query(parking101, new String[] { "dispo_auto", "1" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			// 124 is the count parking 101 shows in parkingRowShowsCountFreeFullOrNC, so the
			// server's value came back.
			assertEquals(124, c.getInt(0));
		}
	}

	/** Opened before the service is bound, the events list takes its rows and its refresh item does nothing. */
	@Test
	public void eventsListBeforeServiceIsBound() {
		// The first start fills the database, so the second activity's list finds rows without any
		// service.
		Host.start();
		Host.settle();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the static service and bound flag, then declaring the service unbindable,
		// leaves the new activity with no service at all.
		MapsDemoActivity.mService = null;
		MapsDemoActivity.mBound = false;
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, GLInfotraficService.class));
		MapsDemoActivity main = Host.launch(new Intent(app, MapsDemoActivity.class));
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MapsDemoActivity.EVENTS_FRAGMENT);
		ListFragment events = (ListFragment) MapsDemoActivity.mPagerAdapter.fragments.get(MapsDemoActivity.EVENTS_FRAGMENT);
		// Waits until the loaders end, so the list holds its rows before refresh is selected.
		Host.await(() -> !events.getLoaderManager().hasRunningLoaders());
		// Selecting refresh with no service must neither throw nor empty the list.
		Host.select(main, R.id.refresh_menu);
		assertTrue(events.getListView().getCount() > 0);
	}
}

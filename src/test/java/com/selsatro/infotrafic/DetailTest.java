/*
 * Checks the detail screens opened from the list pages against the data served by the local stub
 * server. open starts the app, clicks a row of a page and then launches the activity the main
 * screen asked for, because Robolectric records started activities without running them. The other
 * tests launch the roadwork screen directly with an ID extra.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatro.infotrafic.lists.single.DetailChantierActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail screens that a list row opens, and the roadwork's date label. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/** Clicks a row of a list page and launches the detail screen it asks for. */
	static Activity open(int page, int position) {
		MapsDemoActivity main = Host.start();
		ListView list = ListsTest.list(main, page);
		// Takes the child at the same index as the position, which holds while the list is
		// scrolled to its top; the id passed is the adapter's own, as a real click gives.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		// The main screen only records the intent; Host.launch runs it and settle waits for any
		// fetch the detail screen starts.
		Activity detail = Host.launch(shadowOf(main).getNextStartedActivity());
		Host.settle();
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void eventDetail() {
		Activity detail = open(MapsDemoActivity.EVENTS_FRAGMENT, 1);
		assertEquals("Course à pied dans l'agglomération", text(detail, R.id.txtTitre));
		assertEquals("Agglomération", text(detail, R.id.txtType));
		assertEquals("Événement sportif : Course à pied", text(detail, R.id.txtRoute));
	}

	@Test
	public void roadworkDetailFetchedFromServer() {
		Activity detail = open(MapsDemoActivity.CHANTIERS_FRAGMENT, 1); // 2301, Rue Paul Bert
		assertEquals("Rue Paul Bert", text(detail, R.id.txtTitre));
		assertEquals("Intervenant : Service de la voirie", text(detail, R.id.txtIntervenant));
		assertEquals("Entre la rue Garibaldi et la rue Duguesclin", text(detail, R.id.txtDetail));
		assertEquals("Du 03/03/2025 au 27/06/2025", text(detail, R.id.txtDate));
	}

	@Test
	public void roadworkOfOneDayShowsOneDate() {
		// Loading the roadworks page first fills the rows the detail screen reads for this ID.
		ListsTest.list(Host.start(), MapsDemoActivity.CHANTIERS_FRAGMENT); // the roadworks' rows, 2303 among them
		Activity detail = Host.launch(new Intent(RuntimeEnvironment.getApplication(), DetailChantierActivity.class).putExtra("ID", 2303L));
		Host.settle();
		assertEquals("Le 22/04/2025", text(detail, R.id.txtDate));
	}

	@Test
	public void velovDetail() {
		Activity detail = open(MapsDemoActivity.VELOV_FRAGMENT, 1); // 3001
		assertEquals("Part-Dieu / Vivier Merle", text(detail, R.id.txtTitre));
		assertEquals("Vélos disponibles : 12", text(detail, R.id.txtVeloDispo));
		assertEquals("Bornes libres : 18", text(detail, R.id.txtEmplacementLibre));
		ImageView icon = (ImageView) detail.findViewById(R.id.imgLogo);
		// Compares the resource the icon was created from, read through the drawable's shadow,
		// rather than the image itself.
		assertEquals(R.drawable.ico_velov_vert, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void roadworkWithNoRowOpensUnfilled() {
		Host.start();
		// ID 9999 matches no row, so the screen is expected to open with its title left empty
		// rather than fail.
		Activity detail = Host.launch(new Intent(RuntimeEnvironment.getApplication(), DetailChantierActivity.class).putExtra("ID", 9999L));
		Host.settle();
		assertEquals("", text(detail, R.id.txtTitre));
	}
}

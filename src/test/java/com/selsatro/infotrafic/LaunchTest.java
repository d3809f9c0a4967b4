/*
 * Tests the start of the app through the splash screen. The splash builds the database, asks for
 * the first-run choice or shows the news popup through startActivityForResult, then refreshes
 * layers and opens the main screen once the result comes back. Each test drives these screens by
 * hand through Host and returns the opened screen's result code to the splash as the system would.
 * It then checks the provider's row counts, the stored preferences or which activity starts next.
 */
package com.selsatro.infotrafic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.selsatro.infotrafic.data.GLdatabaseProvider;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The splash, the first-run choice and the news popup. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty in every
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(PreferenceActivity.PREFS_NAME, 0);



	/**
	 * Waits until the splash calls startActivityForResult and returns the intent it passed.
	 */
	private static Intent asked(ShadowActivity splash) throws InterruptedException {
		return Host.await(() -> {
			ShadowActivity.IntentForResult r = splash.getNextStartedActivityForResult();
			return r == null ? null : r.intent;
		});
	}

	private Activity splash() {
		// Clears the static binding an earlier test may have left, then registers the service's
		// binder before the splash is built.
		MapsDemoActivity.mService = null;
		MapsDemoActivity.mBound = false;
		Host.service();
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	@Test
	public void firstRunBuildsDatabaseWaitsForChoiceThenRefreshesAndOpensMain() throws Exception {
		Activity launcher = splash();
		ShadowActivity splash = shadowOf(launcher);
		Intent asked = asked(splash);
		assertEquals(FirstTimeActivity.class.getName(), asked.getComponent().getClassName());
		// The database and its parking rows exist before any choice is made.
		assertTrue(app.getDatabasePath("infotrafic.db").exists());
		assertEquals(5, Host.count(GLdatabaseProvider.PARKING_URI, null));
		// it waits for the choice: nothing else is opened meanwhile
		splash.getNextStartedActivity();
		// 100 idle rounds of 5 ms give the splash time to start something else; nothing may be
		// queued.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertNull(splash.getNextStartedActivity());

		Activity choice = Host.launch(asked);
		choice.findViewById(R.id.linearLayout_traffic).performClick();
		// Only once the choice's result comes back does the splash go on.
		splash.receiveResult(asked, shadowOf(choice).getResultCode(), null);
		Intent main = Host.await(splash::getNextStartedActivity);
		assertEquals(MapsDemoActivity.class.getName(), main.getComponent().getClassName());
		Host.await(launcher::isFinishing);
		// The flag shows that the connection received the binder Host.service registered.
		assertTrue(MapsDemoActivity.mBound);
		Host.await(() -> !MapsDemoActivity.mService.isWorking());
		// traffic mode with events on: the events table is filled from the server
		assertEquals(4, Host.count(GLdatabaseProvider.EVENTS_URI, null));
	}

	/** On a later run the popup comes first; mode 2 refreshes Vélo'v only, whatever the other flags. */
	@Test
	public void laterRunOpensPopupThenRefreshesOnlyTheStoredModesLayers() throws Exception {
		// A stored mode makes this a later run; commit writes synchronously, so the splash reads
		// these values.
		prefs.edit().putInt("valModeDep", 2).putBoolean("flagVelov", true).putBoolean("flagEvt", true).commit();
		ShadowActivity splash = shadowOf(splash());
		Intent asked = asked(splash);
		assertEquals(PopupActivity.class.getName(), asked.getComponent().getClassName());
		splash.getNextStartedActivity();

		Activity popup = Host.launch(asked);
		((PopupActivity) popup).selfDestruct(null);
		splash.receiveResult(asked, shadowOf(popup).getResultCode(), null);
		Intent main = Host.await(splash::getNextStartedActivity);
		assertEquals(MapsDemoActivity.class.getName(), main.getComponent().getClassName());
		Host.await(() -> !MapsDemoActivity.mService.isWorking());
		// Velov rows with their availability filled show that the refresh ran, while zero events
		// show that the events flag was ignored.
		assertEquals(5, Host.count(GLdatabaseProvider.VELOV_URI, "velovdispo<>?", ""));
		assertEquals(0, Host.count(GLdatabaseProvider.EVENTS_URI, null));
	}

	@Test
	public void cyclingChoiceStoresModeAndFourLayerFlags() {
		FirstTimeActivity choice = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		choice.findViewById(R.id.linearLayout_cycle).performClick();
		// The cycling choice stores mode 2, the mode the later-run test relies on.
		assertEquals(2, prefs.getInt("valModeDep", -1));
		for (String flag : new String[] { "flagTrafic", "flagEvt", "flagPiste", "flagVelov" })
			assertTrue(flag, prefs.getBoolean(flag, false));
		// The parking flag is not written at all, rather than set to false.
		assertFalse(prefs.contains("flagParking"));
		assertTrue(choice.isFinishing());
	}

	@Test
	public void popupShowsPortalAndLeavesByHomeOrCloseButton() {
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
		WebView page = (WebView) popup.findViewById(R.id.myWebView);
		// Only checks that a web address was loaded, not which one.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http"));
		// Both the action bar's home item and the button next to the web view must finish the
		// popup.
		popup.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(popup.isFinishing());

		popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
		((ViewGroup) popup.findViewById(R.id.myWebView).getParent()).getChildAt(1).performClick();
		assertTrue(popup.isFinishing());
	}

	/** Turned while the choice is open, the splash is made anew: the choice's result still lets it go on. */
	@Test
	public void splashRecreatedDuringChoiceStillOpensMain() throws Exception {
		MapsDemoActivity.mService = null;
		MapsDemoActivity.mBound = false;
		Host.service();
		ActivityController<SplashScreenActivity> turned = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent asked = asked(shadowOf(turned.get()));
		Activity choice = Host.launch(asked);
		choice.findViewById(R.id.linearLayout_traffic).performClick();
		// recreate destroys the splash and builds a new instance, as a rotation does; the choice's
		// result then goes to the new instance.
		turned.recreate();
		ShadowActivity splash = shadowOf(turned.get());
		splash.receiveResult(asked, shadowOf(choice).getResultCode(), null);
		Host.await(() -> {
			Intent next = splash.getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(MapsDemoActivity.class.getName());
		});
		// the new instance's own task opens the popup next, and ends once it is closed
		splash.receiveResult(asked(splash), Activity.RESULT_OK, null);
		// Waits for the new splash to finish and for the service's downloads, so that no work runs
		// on into the next test.
		Host.await(turned.get()::isFinishing);
		Host.await(() -> !MapsDemoActivity.mService.isWorking());
	}
}

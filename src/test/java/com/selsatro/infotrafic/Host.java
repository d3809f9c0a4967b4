/*
 * Test helper that plays the parts of the Android system the app relies on under Robolectric, and
 * waits for the app's background work. start drives the launch from the splash to the main screen
 * by calling service, launch and await in the order the system would, then points the map's WMS
 * layers at the local stub server. settle is called after actions that trigger downloads. The
 * state that start resets lives in static fields of MapsDemoActivity, which all tests of one run
 * share.
 */
package com.selsatro.infotrafic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Window;

import com.selsatro.infotrafic.data.GLInfotraficService;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * What Android does for the app and Robolectric does not: it launches the activities the app starts,
 * hands back their results, hands the service's binder to the connection that binds it, and shows
 * the options menu. It also runs the replacement server of stubs/ on this machine.
 */
public final class Host {

	/**
	 * The layer name fills %s at once; the doubled %% survive that first format as %f and %d, left
	 * for the bounding box and tile size, so String.format(WMS, "pvotronconwebcriter") still ends
	 * with BBOX=%f,%f,%f,%f and the size placeholders.
	 */
	static final String WMS = "http://localhost:8765/wms?SERVICE=WMS&LAYERS=%s&FORMAT=image/png&TRANSPARENT=TRUE"
			+ "&VERSION=1.3.0&REQUEST=GetMap&STYLES=&CRS=EPSG:4326&BBOX=%%f,%%f,%%f,%%f&WIDTH=%%d&HEIGHT=%%d";

	/**
	 * Support-v4's loader pool, read by reflection so settle can tell when it is idle.
	 */
	private static final ThreadPoolExecutor LOADERS;

	static {
		try {
			Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			// setAccessible lets the read succeed even when the field is not reachable from this
			// package.
			pool.setAccessible(true);
			LOADERS = (ThreadPoolExecutor) pool.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
		// Port 8765 matches the one in WMS; any reflective failure is swallowed.
		try {
			// StubServer lies in the default package, out of reach of a plain reference
			Class.forName("StubServer").getMethod("start", int.class).invoke(null, 8765);
		} catch (ReflectiveOperationException alreadyRunning) {
			// started by an earlier test class of this run
		}
	}

	/** Makes GLInfotraficService's binder the one a bindService call receives. */
	static GLInfotraficService service() {
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service directly, and its binder from onBind is registered for
		// the service's component, so the app's bindService connection receives it.
		GLInfotraficService service = Robolectric.setupService(GLInfotraficService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GLInfotraficService.class), service.onBind(null));
		return service;
	}

	/** Waits for the service's downloads to end and their results to reach the screens. */
	static void settle() {
		// Three rounds, because each stage can start work for another: a download ends in a
		// background task, and that task's result can start a loader query.
		for (int round = 0; round < 3; round++) {
			await(() -> !MapsDemoActivity.mService.isWorking());
			// the background tasks run one after another: a marker behind them tells they are done
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks in order, so this countdown runs only after every task
			// queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			await(() -> done.getCount() == 0);
			// the lists' CursorLoaders query on support-v4's own pool, then hand the cursor to the main looper
			await(() -> LOADERS.getActiveCount() == 0 && LOADERS.getQueue().isEmpty());
		}
	}

	/** Idles the main looper until the supplier answers, for at most 30 s. */
	static <T> T await(Supplier<T> answer) {
		// 600 tries with a 50 ms sleep make the 30 s limit; idling the main looper on each try
		// delivers the results posted to it.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = answer.get();
			// Any non-null answer other than false counts, so the same helper waits both on
			// conditions and on values such as a started Intent.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Launches the activity an intent names, and builds its options menu, as Android would. */
	@SuppressWarnings("unchecked")
	static <A extends Activity> A launch(Intent intent) {
		try {
			Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
			// Drives the lifecycle up to resume before the menu is built, then marks the activity
			// visible and top-resumed.
			ActivityController<A> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
			// the window builds the action bar's menu before the first layout, and again once the
			// pages' fragments have added their items
			menu(controller.get());
			A activity = controller.visible().topActivityResumed(true).get();
			menu(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the app from its launcher: the splash opens the first-run choice (where the traffic mode
	 * is clicked) or the news popup (closed), gets its result, then opens the main screen.
	 */
	static MapsDemoActivity start() {
		MapsDemoActivity.mService = null;
		MapsDemoActivity.mBound = false;
		service();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		Intent asked = await(() -> {
			ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
			return r == null ? null : r.intent;
		});
		// A for-result start is also queued as a plain start; consuming it here means the later
		// wait returns the main screen's intent.
		shadow.getNextStartedActivity();
		Activity opened = launch(asked);
		// The first-run choice is answered with the traffic mode and the popup is closed
		// otherwise; either one sets the result handed back below.
		if (opened instanceof FirstTimeActivity)
			opened.findViewById(R.id.linearLayout_traffic).performClick();
		else
			((PopupActivity) opened).selfDestruct(null);
		// Hands the opened screen's result back to the splash, as the system does when that screen
		// finishes.
		shadow.receiveResult(asked, shadowOf(opened).getResultCode(), null);
		MapsDemoActivity main = launch(await(shadow::getNextStartedActivity));
		// Fragment 0 of the pager is cast to the map fragment, and its three layers are re-pointed
		// at the stub server.
		MapsDemoActivity.GLMapFragment map = (MapsDemoActivity.GLMapFragment) MapsDemoActivity.mPagerAdapter.fragments.get(0);
		map.cyclable.init(String.format(WMS, "pvoamenagementcyclable"));
		map.arceaux.init(String.format(WMS, "pvostationnementvelo_640"));
		map.wmsTraffic.init(String.format(WMS, "pvotronconwebcriter"));
		return main;
	}

	/** A click on an item of the activity's options menu. */
	static void select(Activity activity, int id) {
		// Builds a fresh menu, so the item found reflects the activity's current state.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
	}

	/** How many rows the app's provider answers. */
	static int count(Uri uri, String selection, String... args) {
		// try-with-resources closes the cursor once it is counted.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	/** The options menu that the window shows for an activity. */
	static RoboMenu menu(Activity activity) {
		// Creates the menu and then prepares it, in the order the window calls them, so items
		// changed in the prepare step appear as shown.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}
}

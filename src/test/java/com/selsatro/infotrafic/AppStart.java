/*
 * Runs the whole launch through Host and prints, rather than asserts, a summary of the main
 * screen. It lists the tab titles, the action-bar menu titles, each layer checkbox whose row is
 * visible with its checked state, and the size of every itemized marker overlay on the shared map
 * view. Host.settle runs before anything is read, so the downloaded data has reached the overlays.
 */
package com.selsatro.infotrafic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Starts the app in its host (README: "Start the app") and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MapsDemoActivity main = Host.start();
		Host.settle();

		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabBarIndicator)).getChildAt(0);
		StringBuilder out = new StringBuilder("Onglets :");
		for (int i = 0; i < tabs.getChildCount(); i++)
			out.append(" [").append(((TextView) tabs.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(']');

		RoboMenu menu = Host.menu(main);
		out.append("\nBarre d'action :");
		for (int i = 0; i < menu.size(); i++)
			out.append(" [").append(menu.getItem(i).getTitle()).append(']');

		out.append("\nCouches :");
		for (int id : new int[] { R.id.checkBoxTrafic, R.id.checkBoxEvents, R.id.checkBoxRoadworks, R.id.checkBoxParkings,
				R.id.checkBoxPistes, R.id.checkBoxArceaux, R.id.checkBoxVelov }) {
			CheckBox box = (CheckBox) main.findViewById(id);
			// A checkbox counts only when its parent row is visible, so layers hidden for the
			// chosen mode are left out.
			if (((View) box.getParent()).getVisibility() == View.VISIBLE)
				out.append(" [").append(box.isChecked() ? "x" : " ").append("] ").append(box.getText());
		}

		out.append("\nMarqueurs :");
		for (Overlay overlay : MapsDemoActivity.mapView.getOverlays())
			if (overlay instanceof ItemizedOverlay)
				out.append(' ').append(overlay.getClass().getSimpleName()).append('=').append(((ItemizedOverlay<?>) overlay).size());
		System.out.println(out);
	}
}

/*
 * Shows five local HTML pages from the app's assets one at a time, with four buttons acting as
 * tabs that can be switched on and off. All five WebViews load their page in onCreate and stay
 * loaded, so switching only changes visibility. Each button's listener calls showOnglet with its
 * number; showOnglet hides every page, then either selects that tab or, if it is already selected,
 * deselects it and reverts to the intro page. numBt records the selected tab and drives both the
 * toggling and the button colours.
 */
package com.selsatro.infotrafic;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class RubInfoActivity extends SherlockFragmentActivity {	
	
	private WebView myWebView;
	private WebView myWebView1;
	private WebView myWebView2;
	private WebView myWebView3;
	private WebView myWebView4;

	/**
	 * Number of the selected tab from 1 to 4, or 0 when none is selected; it starts at 0.
	 */
	int numBt = 0;

	/** Palette buttons */
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(MapsDemoActivity.THEME);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		setContentView(R.layout.rub_info);

		myWebView = (WebView) findViewById(R.id.myWebView);
		myWebView1 = (WebView) findViewById(R.id.myWebView1);
		myWebView2 = (WebView) findViewById(R.id.myWebView2);
		myWebView3 = (WebView) findViewById(R.id.myWebView3);
		myWebView4 = (WebView) findViewById(R.id.myWebView4);
		
		// myWebView holds the intro page and is shown whenever a tab is deselected; myWebView1 to
		// myWebView4 belong to tabs 1 to 4.
		myWebView.loadUrl("file:///android_asset/html/intro.html");
		myWebView1.loadUrl("file:///android_asset/html/howit.html");
		myWebView2.loadUrl("file:///android_asset/html/whoareus.html");
		myWebView3.loadUrl("file:///android_asset/html/partners.html");
		myWebView4.loadUrl("file:///android_asset/html/legal.html");

		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		bt4 = (Button) findViewById(R.id.bt4);

		setEvents();
	}
	
	/**
	 * Leaves all five pages hidden, so callers must make one visible afterwards or the content
	 * area shows nothing.
	 */
	public void hideAllContent(){
		myWebView.setVisibility(View.GONE);
		myWebView1.setVisibility(View.GONE);
		myWebView2.setVisibility(View.GONE);
		myWebView3.setVisibility(View.GONE);
		myWebView4.setVisibility(View.GONE);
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
	 * Example: with numBt 0, showOnglet(1) sets numBt to 1, gives bt1 HL_color and the others
	 * HD_color, and shows myWebView1. A second showOnglet(1) resets numBt to 0, turns bt1 back to
	 * HD_color and shows the intro page myWebView.
	 */
	public void showOnglet(int tab) {
		hideAllContent();
		switch (tab) {
		case 1:
			// Deselecting recolours only this button, since every other button already has
			// HD_color from the last selection.
			if (numBt == 1) {
				numBt = 0;
				bt1.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView.setVisibility(View.VISIBLE);
			} else {
				numBt = 1;
				bt1.setBackgroundColor(getResources().getColor(
						R.color.HL_color));
				bt2.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt3.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt4.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView1.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (numBt == 2) {
				numBt = 0;
				bt2.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView.setVisibility(View.VISIBLE);
			} else {
				// Recolouring all four buttons here clears the previous tab's highlight; going
				// from tab 1 to tab 2, for example, turns bt1 back to HD_color.
				bt1.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt2.setBackgroundColor(getResources().getColor(
						R.color.HL_color));
				bt3.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt4.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				numBt = 2;
				bt2.setBackgroundColor(getResources().getColor(
						R.color.HL_color));
				myWebView2.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (numBt == 3) {
				numBt = 0;
				bt3.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView.setVisibility(View.VISIBLE);
			} else {
				numBt = 3;
				bt1.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt2.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt3.setBackgroundColor(getResources().getColor(
						R.color.HL_color));
				bt4.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView3.setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			if (numBt == 4) {
				numBt = 0;
				bt4.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				myWebView.setVisibility(View.VISIBLE);
			} else {
				numBt = 4;
				bt1.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt2.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt3.setBackgroundColor(getResources()
						.getColor(R.color.HD_color));
				bt4.setBackgroundColor(getResources().getColor(
						R.color.HL_color));
				myWebView4.setVisibility(View.VISIBLE);
			}
			break;
		// A tab outside 1 to 4 shows the intro and leaves numBt and the button colours
		// unchanged.
		default:
			myWebView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Define all events
	 */
	private void setEvents() {

		/*********************************************************************
		 * CLIC HANDLERS
		 *********************************************************************/
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnglet(1);
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnglet(2);
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnglet(3);
			}
		});
		bt4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnglet(4);
			}
		});

	}
}

/*
 * Shows a single remote web page in a WebView under an action bar whose home button acts as back.
 */
package com.selsatro.infotrafic;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class PopupActivity extends SherlockFragmentActivity {    

	private WebView myWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated layout picks it up.
		setTheme(MapsDemoActivity.THEME);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		setContentView(R.layout.info_popup);

		myWebView = (WebView) findViewById(R.id.myWebView);
		
		myWebView.loadUrl("http://www.traffic-portal.example/index.php?id=124");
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
	 * The View parameter matches the signature a layout's android:onClick handler requires.
	 */
	public void selfDestruct(View view) {
		finish();
	}
}

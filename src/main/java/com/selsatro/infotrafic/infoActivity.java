/*
 * Screen showing one of two bundled HTML pages chosen by an "ID" extra, sending a page tag when
 * created and letting the action bar home button go back.
 */
package com.selsatro.infotrafic;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;

public class infoActivity extends SherlockFragmentActivity {
	private WebView myWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout is inflated with the shared theme.
		setTheme(MapsDemoActivity.THEME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.info);
		ATParams atp = new ATParams();
		atp.setPage("Mentions l\u00e9gales");
		atp.xt_sendTag();
		
		// A missing extra yields -1; only ID 1 opens the traffic page, and any other value,
		// missing included, opens the bike page.
		long id = getIntent().getLongExtra("ID", -1); 
		myWebView = (WebView) findViewById(R.id.myWebView);
		if (id == 1) {
		    myWebView.loadUrl("file:///android_asset/html/trafic.html");			
		} else {
		    myWebView.loadUrl("file:///android_asset/html/velo.html");			
		}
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
        // Home is handled by onBackPressed above, and every item is still passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the details of one roadwork row picked by the "ID" long extra. onCreate binds the views,
 * hides the window and starts an AsyncTask. Its doInBackground queries the row by appending the id
 * to ROADWORK_URI and leaves the cursor in the field c. Its onPostExecute, back on the UI thread,
 * shows the window, stops the title-bar spinner and hands a non-empty cursor to loadContenu.
 * loadContenu sets the importance look through setTypeChantier, fills the texts, passes the title
 * to ATParams and turns the start and end epoch-second fields into dd/MM/yyyy text.
 */
package com.selsatro.infotrafic.lists.single;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;
import com.selsatro.infotrafic.data.GLdatabaseHelper;
import com.selsatro.infotrafic.data.GLdatabaseProvider;
import com.selsatro.infotrafic.lists.RoadworkFragment;

import java.sql.Date;
import java.sql.Timestamp;

public class DetailChantierActivity extends SherlockFragmentActivity {
		private TextView txtTitre;
		private TextView txtLieu;
		private TextView txtDate;
		private TextView txtDescription;
		private TextView txtDetail;
		private TextView txtInformation;
		private TextView txtIntervenant;
		private TextView txtTypeChantier;
		private LinearLayout layerTitre;
		private ImageView imgPicto;
		private LinearLayout loadingScreen;
		private ScrollView scrollView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 // Android requires the window feature to be requested before setContentView; the spinner it
	 // enables runs until onPostExecute switches it off.
	 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	 setTheme(MapsDemoActivity.THEME);
	 getSupportActionBar().setDisplayShowTitleEnabled(false);
     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 setProgressBarIndeterminateVisibility(true);
	 setContentView(R.layout.roadworks_single);
	 
	 imgPicto = (ImageView) findViewById(R.id.imgPicto);
	 txtTypeChantier = (TextView) findViewById(R.id.txtTypeChantier);
	 txtTitre = (TextView) findViewById(R.id.txtTitre);
	 txtLieu = (TextView) findViewById(R.id.txtLieu);
	 txtDate = (TextView) findViewById(R.id.txtDate);
	 txtDescription = (TextView) findViewById(R.id.txtDescription);
	 txtDetail = (TextView) findViewById(R.id.txtDetail);
	 txtInformation = (TextView) findViewById(R.id.txtInformation);
	 txtIntervenant = (TextView) findViewById(R.id.txtIntervenant);
	 loadingScreen = (LinearLayout) findViewById(R.id.loadingScreen);
	 layerTitre = (LinearLayout) findViewById(R.id.layerTitre);
	 scrollView = (ScrollView) findViewById(R.id.scrollViewRoadWork);
	 
     // A missing extra gives -1, and only positive ids are loaded, so both -1 and 0 end in the log
     // branch with the spinner still running.
     final long id = getIntent().getLongExtra("ID", -1);
	 if(id > 0){
		 // The window stays hidden until the background query has returned and, for a row,
		 // loadContenu has filled the views.
		 this.setVisible(false);
			 // Load the roadwork off the UI thread, then fill the views
			 new AsyncTask() {
				 // Written by doInBackground on the worker thread and read by onPostExecute, which
				 // AsyncTask runs on the UI thread after doInBackground returns.
				 Cursor c = null;
				@Override
				protected Object doInBackground(Object... params) {
					String [] projection = GLdatabaseHelper.ROADWORKS_PROJECTION_LIST;
					Uri uri = Uri.withAppendedPath(GLdatabaseProvider.ROADWORK_URI, "" + id);
					// The cursor is moved to its first row here when it has one, so loadContenu
					// reads columns without moving it again.
					c = managedQuery(uri, projection, null, null, "commune,nom");
					if (c.getCount() > 0) {
						c.moveToFirst();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					// If the query produced no cursor, the window stays hidden and the spinner
					// keeps turning.
					if(c != null){
						setVisible(true);
						DetailChantierActivity.this.setProgressBarIndeterminateVisibility(false);
						
						// An id with no row leaves the views unfilled.
						if (c.getCount() > 0)
							loadContenu(c);
						
					}
				}
			 }.execute();
	 }
		else {
			Log.e("MapsDemoActivity", "ID < 0");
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

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the importance value to a label, a title-block background and an icon; a value matching
	 * none of the three RoadworkFragment constants leaves all three as the layout set them.
	 */
	public void setTypeChantier(int importance) {
		switch (importance) {
		case RoadworkFragment.HIGH_IMPORTANCE:
			txtTypeChantier.setText(getString(R.string.pref_typePerturbation1));
			layerTitre.setBackgroundResource(R.color.pref_colorRouge);
			imgPicto.setImageResource(R.drawable.ico_list_roadwork_red);
			break;
		case RoadworkFragment.MIDDLE_IMPORTANCE:
			txtTypeChantier.setText(getString(R.string.pref_typePerturbation2));
			layerTitre.setBackgroundResource(R.color.pref_colorOrange);
			imgPicto.setImageResource(R.drawable.ico_list_roadwork_orange);
			break;
		case RoadworkFragment.LESSER_IMPORTANCE:
			txtTypeChantier.setText(getString(R.string.pref_typePerturbation3));
			layerTitre.setBackgroundResource(R.color.pref_colorVert);
			imgPicto.setImageResource(R.drawable.ico_list_roadwork_green);
			break;
		}
	}
	public void loadContenu(Cursor c) {
		 loadingScreen.setVisibility(View.GONE);
		 scrollView.setVisibility(View.VISIBLE);
		 
		setTypeChantier(c.getInt(c.getColumnIndex("importance")));
		txtTitre.setText(c.getString(c.getColumnIndex("nom")));
		
		// The page name is built from txtTitre, so it needs the title set just above; for a title
		// "X" the page is "Détails Chantier::X".
		ATParams atp = new ATParams();
		atp.setPage("Détails Chantier::"+txtTitre.getText());
		atp.xt_sendTag();
					
		txtLieu.setText(c.getString(c.getColumnIndex("commune")));
		 txtDescription.setText(c.getString(c.getColumnIndex("title")));
		 txtDetail.setText(c.getString(c.getColumnIndex("location")));
		 // The text is rendered as HTML, while the colour checks below test the raw string, markup
		 // included.
		 txtInformation.setText(Html.fromHtml(c.getString(c.getColumnIndex("information"))));
		 if (c.getString(c.getColumnIndex("information")).trim().contains("unique"))
		 {
			 txtInformation.setTextColor(0xff1bbbe9);
		 }
		 // This is checked after "unique", so information containing both words ends up red.
		 if (c.getString(c.getColumnIndex("information")).trim().contains("interdite"))
		 {
			 txtInformation.setTextColor(Color.RED);
		 }
		 txtIntervenant.setText("Intervenant : "+
		c.getString(c.getColumnIndex("contributor")));
		String datedeb = c.getString(c.getColumnIndex("debut"));
		String datefin = c.getString(c.getColumnIndex("end"));
			// debut and end hold seconds since the epoch as decimal strings; multiplying by 1000
			// gives milliseconds, so "86400" becomes 86400000. A null or non-numeric value makes
			// parseLong throw NumberFormatException.
			Timestamp dd = new Timestamp(Long.parseLong(datedeb)*1000);
			Date de = new Date(Long.parseLong(datefin)*1000);

			// The raw strings are compared, so only identical instants give the single-day "Le"
			// form; two different times on the same day still print "Du d au d".
			if (datedeb.equals(datefin)) {
			
				// getDate is the day of month, getMonth counts from 0 (hence the +1), and getYear
				// counts years since 1900; all use the default time zone. A day of 5 and month
				// index 2 print as "Le 05/03/" followed by the year.
				String text = "Le ";
				if (dd.getDate() < 10)
					text += "0";
				text += dd.getDate() + "/";
				if (dd.getMonth() + 1 < 10)
					text += "0";
				text += (dd.getMonth() + 1) + "/" + (dd.getYear() + 1900);
				txtDate.setText(text);

			} else {
				String text = "Du ";
				if (dd.getDate() < 10)
					text += "0";
				text += dd.getDate() + "/";
				if (dd.getMonth() + 1 < 10)
					text += "0";
				text += (dd.getMonth() + 1) + "/" + (dd.getYear() + 1900)
						+ " au ";
				if (de.getDate() < 10)
					text += "0";
				text += de.getDate() + "/";
				if (de.getMonth() + 1 < 10)
					text += "0";
				text += (de.getMonth() + 1) + "/" + (de.getYear() + 1900);
				txtDate.setText(text);

			}	 
	}
	
}

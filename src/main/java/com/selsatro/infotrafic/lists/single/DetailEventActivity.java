/*
 * Shows one traffic event, queried on the UI thread in onCreate from EVENTS_URI with the "ID"
 * extra minus one, and filled in by loadContenu when a row exists. loadContenu picks an icon by
 * resource name from the "icone" column and greys it for inactive events. It then passes the name
 * to ATParams and builds the place, problem and comment texts.
 */
package com.selsatro.infotrafic.lists.single;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;
import com.selsatro.infotrafic.data.GLdatabaseHelper;
import com.selsatro.infotrafic.data.GLdatabaseProvider;

public class DetailEventActivity extends SherlockFragmentActivity{

		private TextView txtTitre;
		private TextView txtDescription;
		private TextView txtType;
		private TextView txtRoute;
		private ImageView imgPicto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	 setTheme(MapsDemoActivity.THEME);
	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     getSupportActionBar().setDisplayShowTitleEnabled(false);
	 
	 setContentView(R.layout.detail_evenement);
	 
	 imgPicto = (ImageView) findViewById(R.id.imgLogo);
	 txtTitre = (TextView) findViewById(R.id.txtTitre);
	 txtType = (TextView) findViewById(R.id.txtType);
	 txtRoute = (TextView) findViewById(R.id.txtRoute);
	 txtDescription = (TextView) findViewById(R.id.txtDescription);
	 Intent myIntent = getIntent();
	 Cursor c = null;
	 String [] projection;
	 long id;
		 projection = GLdatabaseHelper.EVENTS_PROJECTION_LIST;
		 // An extra of 1 becomes row id 0, which passes the check below; a missing extra becomes
		 // -2 and is only logged.
		 id = myIntent.getLongExtra("ID",-1)-1;
		 if(id >= 0){
			 	Uri uri = Uri.withAppendedPath(GLdatabaseProvider.EVENTS_URI, "" + id);
				c = managedQuery(uri, projection, null, null, "commune,name");
				if (c.getCount() > 0) {
					loadContenu(c);
				}
		 }
			
			else {
				Log.e("MapsDemoActivity","ID < 0");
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
	
	public void loadContenu(Cursor c) {

		c.moveToFirst();
	
		String icone = c.getString(c.getColumnIndex("icone"));
		// Only the first nine characters are used, lower-cased, so "ABCDEFGHIJK" looks up drawable
		// ico_abcdefghi; a value shorter than nine characters makes substring throw.
		icone = "com.selsatro.infotrafic:drawable/ico_" + icone.substring(0, 9).toLowerCase();
		// getIdentifier returns 0 when no such drawable exists, in which case the layout's image
		// is kept and no filter is applied.
		if (getResources().getIdentifier(icone, null, null) != 0) {
			imgPicto.setImageResource(getResources().getIdentifier(icone, null,
					null));

			// Inactive events are shown in greyscale
			if (c
					.getInt(c
							.getColumnIndex("act")) == 0) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);

				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
						matrix);
				imgPicto.setColorFilter(filter);
			} else {
				ColorMatrix matrix = new ColorMatrix();
				// Saturation 1 is the identity matrix, so active events keep their normal colours.
				matrix.setSaturation(1);

				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
						matrix);
				imgPicto.setColorFilter(filter);
			}

		}
		txtTitre.setText(c.getString(c.getColumnIndex("name")));
		
		ATParams atp = new ATParams();
		atp.setPage("Détails événement::"+txtTitre.getText());
		atp.xt_sendTag();
		
		String location = c.getString(c
				.getColumnIndex("commune"));
		// An empty commune is shown as "Agglomération" instead of a blank line.
		if (location.length() == 0 || location == "")
			location = "Agglomération";
		txtType.setText(location);

		txtRoute.setText(c
				.getString(c
						.getColumnIndex("pbleme_type"))
				+ " : "
				+ c
						.getString(c
								.getColumnIndex("pbleme_desc")));
		String desc = c
				.getString(c
						.getColumnIndex("comments"));
		// The second comment goes on its own line only when that column is not null.
		if (c
				.getString(c
						.getColumnIndex("comments2")) != null)
			desc += "\n"
					+ c
							.getString(c
									.getColumnIndex("comments2"));
		txtDescription.setText(desc);
	}
}

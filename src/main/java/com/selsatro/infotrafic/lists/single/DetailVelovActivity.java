/*
 * Shows one bike-sharing station, queried on the UI thread in onCreate from VELOV_ID_URI with the
 * "ID" extra. loadContenu derives a status from the bike and stand counts and picks the matching
 * icon. It fills the title, station number and address, and shows each count or the NC string.
 * Finally it calls setCouleur with that status to colour the two counts.
 */
package com.selsatro.infotrafic.lists.single;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;
import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;
import com.selsatro.infotrafic.data.GLdatabaseHelper;
import com.selsatro.infotrafic.data.GLdatabaseProvider;

public class DetailVelovActivity extends SherlockFragmentActivity {
		private TextView txtTitre;
		private TextView txtStation;
		private TextView txtAdresse;
		private TextView txtVeloDispo;
		private TextView txtEmplacementLibre;
		private ImageView imgPicto;
		/**
		 * Status codes passed from loadContenu to setCouleur; they select colours and icons but
		 * are not colour values themselves.
		 */
		private static final int BLEU=1;
		private static final int VERT=2;
		private static final int ORANGE=3;
		private static final int GRIS=4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setTheme(MapsDemoActivity.THEME);
     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 getSupportActionBar().setDisplayShowTitleEnabled(false);
	 setContentView(R.layout.velov_single);
	 imgPicto = (ImageView) findViewById(R.id.imgLogo);
	 txtTitre = (TextView) findViewById(R.id.txtTitre);
	 txtStation = (TextView) findViewById(R.id.txtStation);
	 txtAdresse = (TextView) findViewById(R.id.txtAdresse);
	 txtVeloDispo = (TextView) findViewById(R.id.txtVeloDispo);
	 txtEmplacementLibre = (TextView) findViewById(R.id.txtEmplacementLibre);

	 Intent myIntent = getIntent();
	 Cursor c = null;
	 long id;
	 String [] projection;
		 projection = GLdatabaseHelper.VELOV_PROJECTION;
		 id = myIntent.getLongExtra("ID",-1);
		 // A missing extra gives -1; only positive ids are queried, and an id with no row is
		 // logged.
		 if (id > 0) {
			Uri uri = Uri.withAppendedPath(GLdatabaseProvider.VELOV_ID_URI, "" + id);
			c = managedQuery(uri, projection, null, null, "commune");
			if (c.getCount() > 0) {
				loadContenu(c);
			} else {
				Log.e("MapsDemoActivity", "Pas de résultat single pour l'id "+id);
			}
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

	public void setPicto(int color)
	{
		if (color==1)
			imgPicto.setImageResource(R.drawable.ico_velov_vert);
		else if (color==2)
			imgPicto.setImageResource(R.drawable.ico_velov_bleu);
		else
			imgPicto.setImageResource(R.drawable.ico_velov_orange);
	}
	/**
	 * Colours the counts by status. BLEU (bikes but no free stands) shows bikes green and stands
	 * red, and ORANGE the reverse. VERT shows both green, and any other value, GRIS included, uses
	 * the platform's default light-theme text colour.
	 */
	public void setCouleur(int color)
	{
		if (color==BLEU) {
			txtVeloDispo.setTextColor(getResources().getColor(R.color.pref_colorVert));
			txtEmplacementLibre.setTextColor(getResources().getColor(R.color.pref_colorRouge));
		} else if (color==ORANGE) {
			txtVeloDispo.setTextColor(getResources().getColor(R.color.pref_colorRouge));
			txtEmplacementLibre.setTextColor(getResources().getColor(R.color.pref_colorVert));
		} else if (color==VERT) {
			txtVeloDispo.setTextColor(getResources().getColor(R.color.pref_colorVert));
			txtEmplacementLibre.setTextColor(getResources().getColor(R.color.pref_colorVert));
		} else {
			txtVeloDispo.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			txtEmplacementLibre.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		}
	}
	public void loadContenu(Cursor cursor) {
		cursor.moveToFirst();
		// The status below comes from these integer reads, while the displayed numbers further
		// down are read again as strings.
		int dispo_v = cursor.getInt(cursor.getColumnIndex("velovdispo"));
		int dispo_s = cursor.getInt(cursor.getColumnIndex("bornedispo"));
		int color;
		// Bikes above 0 with no stand gives BLEU and the blue icon, no bike with stands gives
		// ORANGE, and both gives VERT; anything else, such as 0 and 0, falls to GRIS. For example
		// 3 bikes and 0 stands give BLEU.
		if (dispo_v > 0 && dispo_s == 0) {
			color = BLEU;
			imgPicto.setImageResource(R.drawable.ico_velov_bleu);
		} else if (dispo_v == 0 && dispo_s > 0) {
			color = ORANGE;
			imgPicto.setImageResource(R.drawable.ico_velov_orange);
		} else if (dispo_v > 0 && dispo_s > 0) {
			color = VERT;
			imgPicto.setImageResource(R.drawable.ico_velov_vert);
		} else {
			color = GRIS;
			imgPicto.setImageResource(R.drawable.ico_velov_gris);
		}
		txtTitre.setText(cursor.getString(cursor.getColumnIndex("title")));
		
		// The page name uses the title set just above, prefixed with "Détails Vélo'V::".
		ATParams atp = new ATParams();
		atp.setPage("Détails Vélo'V::"+txtTitre.getText());
		atp.xt_sendTag();
		
		txtStation.setText(getString(R.string.station_no) + " " + 
				cursor.getString(cursor.getColumnIndex("idvelov")));
		txtAdresse.setText(getString(R.string.address) + " : " + 
				cursor.getString(cursor.getColumnIndex("address")) + 
				", " + cursor.getString(cursor.getColumnIndex("commune")));
		// A null or blank count is shown as the NC string instead of a number; the same rule
		// applies to the bike count below.
		if (cursor.getString(cursor.getColumnIndex("bornedispo")) != null
				&& !cursor.getString(cursor.getColumnIndex("bornedispo")).trim().equalsIgnoreCase(""))
			txtEmplacementLibre.setText(getString(R.string.dispobornes) + " " + 
					cursor.getString(cursor.getColumnIndex("bornedispo")));
		else txtEmplacementLibre.setText(getString(R.string.dispobornes) + " " + getString(R.string.NC));
		if (cursor.getString(cursor.getColumnIndex("velovdispo")) != null
				&& !cursor.getString(cursor.getColumnIndex("velovdispo")).trim().equalsIgnoreCase(""))
			txtVeloDispo.setText(getString(R.string.dispovelo) +" " + 
					cursor.getString(cursor.getColumnIndex("velovdispo")));
		else txtVeloDispo.setText(getString(R.string.dispovelo) +" " + getString(R.string.NC));

		// Colours are applied after all texts are set, using the status worked out at the top.
		setCouleur(color);
	}
}

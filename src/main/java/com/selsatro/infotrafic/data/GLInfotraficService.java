/*
 * Downloads map layers as JSON from the configured base URL and writes them into the content
 * provider. RefreshArguments maps a layer code to the request action, layer name, provider URI,
 * key column and paired JSON and database columns. refreshLayer, reached through the binder, or
 * onStartCommand, reached through the "LAYER" extra, starts a JSONDownloader. refreshLayer marks
 * the layer busy in servicesFlag; the downloader clears that slot when it ends, and isWorking
 * reports whether any slot is still set. Each JSON object becomes one update on the layer URI with
 * its key appended; if the download or parse fails, the non-key columns are blanked instead.
 */
package com.selsatro.infotrafic.data;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.util.Log;

import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLInfotraficService extends Service {

	/**
	 * Returns the running service instance to clients bound in the same process.
	 */
	public class GLBinder extends Binder {
		public GLInfotraficService getService() {
			return GLInfotraficService.this;
		}
	}

	/**
	 * Defaults describe the traffic layer keyed on "ID". An unknown code keeps them, and
	 * REFRESH_ARGS changes only the action. Codes 1–7 double as indexes into servicesFlag.
	 */
	public class RefreshArguments {
		public static final int EVENTS_ARGS = 6;
		public static final int PARKINGS_ARGS = 1;
		public static final int REFRESH_ARGS = 7;
		public static final int ROADWORKS_ARGS = 4;

		public static final int ROADWORKS_SINGLE = 5;
		public static final int TRAFFIC_ARGS = 2;
		public static final int VELOV_ARGS = 3;
		private String action = "load";
		private String layer = "trafic";
		private String[] cols = { "ID" };
		private String[] colsDB = { BaseColumns._ID };

		private String command = "getLayer.php";
		private Uri uri = GLdatabaseProvider.TRAFFIC_URI;

		private String id = "ID";

		public RefreshArguments(final int layer_args) {

			switch (layer_args) {
			case PARKINGS_ARGS:
				action = "load";
				layer = "parking";
				command = "getLayer.php";
				uri = GLdatabaseProvider.PARKING_URI;
				id = "idparking";
				cols = GLdatabaseHelper.PARKING_JSON_COLS;
				colsDB = GLdatabaseHelper.PARKING_JSON_DB;
				break;
			case TRAFFIC_ARGS:
				action = "load";
				layer = "trafic";
				command = "getLayer.php";
				uri = GLdatabaseProvider.TRAFFIC_URI;
				id = "reference";
				cols = GLdatabaseHelper.TRAFFIC_JSON_COLS;
				colsDB = GLdatabaseHelper.TRAFFIC_JSON_DB;
				break;
			case VELOV_ARGS:
				action = "load";
				layer = "velov";
				command = "getLayer.php";
				uri = GLdatabaseProvider.VELOV_URI;
				id = "idvelov";

				cols = GLdatabaseHelper.VELOV_JSON_COLS;
				colsDB = GLdatabaseHelper.VELOV_JSON_DB;
				break;
			case ROADWORKS_ARGS:
				action = "load";
				layer = "roadwork";
				command = "getLayer.php";
				uri = GLdatabaseProvider.ROADWORK_URI;
				id = BaseColumns._ID;
				cols = GLdatabaseHelper.ROADWORKS_JSON_COLS;
				colsDB = GLdatabaseHelper.ROADWORKS_JSON_DB;
				break;

			case ROADWORKS_SINGLE:
				action = "get";
				layer = "roadwork";
				command = "getLayer.php";
				uri = GLdatabaseProvider.ROADWORK_URI;
				id = BaseColumns._ID;
				cols = GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS;
				colsDB = GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB;
				break;

			case EVENTS_ARGS:
				action = "load";
				layer = "event";
				command = "getLayer.php";
				uri = GLdatabaseProvider.EVENTS_URI;
				// With no key column, the update URI ends in the object's position in the array,
				// e.g. ".../3" for the fourth event.
				id = null;
				cols = GLdatabaseHelper.EVENTS_JSON_COLS;
				colsDB = GLdatabaseHelper.EVENTS_JSON_DB;
				break;
			case REFRESH_ARGS:
				action = "refresh_all";
				break;

			}

		}

		/**
		 * For example, the parking layer with key "12" gives PARKING_URI followed by "/12".
		 */
		public Uri get_uri(final String args) {
			return Uri.parse(this.uri.toString() + "/" + args);
		}

		/**
		 * The command keeps its default, getLayer.php.
		 */
		public RefreshArguments(final String _layer, final Uri _uri,
				final String _action, final String[] _cols,
				final String[] _colsDB) {
			action = _action;
			layer = _layer;
			cols = _cols;
			colsDB = _colsDB;
			id = "ID";
			uri = _uri;
		}

	}

	private class JSONDownloader extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Integer... params) {
			// params[0] picks the layer; the last parameter is the servicesFlag slot cleared at
			// the end.
			final int layer = params[0];
			final RefreshArguments args = new RefreshArguments(layer);
			JSONAdapter jsonAdapter;

			Log.e("MAPSDEMO", getBaseContext().getString(
					R.string.service_base_url)
					+ args.command
					+ "?action="
					+ args.action
					+ "&layer=" + args.layer + "&mobile=1");

			// For parkings the request is the base URL plus
			// "getLayer.php?action=load&layer=parking&mobile=1".
			jsonAdapter = new JSONAdapter(getBaseContext(),
					getBaseContext().getString(R.string.service_base_url)
							+ args.command + "?action=" + args.action
							+ "&layer=" + args.layer + "&mobile=1");

			try {
				final JSONArray jsonArray = jsonAdapter.getJson();
				final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < jsonArray.length(); i++) {
					lock = true;
					final JSONObject jsonObject = jsonArray.getJSONObject(i);
					final ContentValues values = new ContentValues();

					// A JSON array spreads its values over consecutive database columns: three
					// strings under cols[j] fill colsDB[j], colsDB[j+1] and colsDB[j+2], capped at
					// the end of colsDB. An empty array writes nothing. A plain value makes
					// getJSONArray throw, so it is stored as one string, and a missing name stores
					// "".
					for (int j = 0; j < args.cols.length; j++) {
						try {
							try {
								if (jsonObject.getJSONArray(args.cols[j]).length() > 0) {

									// Nombre de valeurs
									final int length = jsonObject.getJSONArray(
											args.cols[j]).length();
									int k;
									for (k = 0; k < length && j + k < args.colsDB.length; k++) {

										values.put(args.colsDB[j + k], jsonObject
												.getJSONArray(args.cols[j])
												.getString(k));

									}
									// The loop's j++ then moves on to the column after them.
									j += k - 1;
								}
							} catch (final JSONException e) {
								// Valeur simple si ce n'est pas un tableau
								values.put(args.colsDB[j],
										jsonObject.getString(args.cols[j]));
							}
						} catch (final JSONException e) {
							values.put(args.colsDB[j], "");
						}

					}

					// The key is read from the built values, so it comes from the database column
					// name in args.id, not the JSON name.
					String key = values.getAsString(args.id);
					if (key == null) {
						key = "" + i;
					}

					// Rows are only updated, never inserted.
					operations.add(ContentProviderOperation
							.newUpdate(args.get_uri(key)).withValues(values)
							.build());

				}
				Log.d("MapsDemoActivity",
						"************ENVOIE DES INFOS A LA BDD via GLdatabaseProvider************************");

				getContentResolver().applyBatch(
						GLdatabaseProvider.AUTHORITY,
						operations);
				// Notifying the layer URI makes registered observers query it again.
				getContentResolver().notifyChange(args.uri, null);
				Log.d("MapsDemoActivity",
						"************FIN DU TRAITEMENT DU JSON (normal)************************");

			} catch (final Exception e) {
				// On any failure, every column except the key is set to "" in all rows of the
				// layer.
				final ContentValues values = new ContentValues();
				for (final String colsname : args.colsDB) {
					if (colsname != args.id) {
						values.put(colsname, "");
					}
				}

				getContentResolver().update(args.uri, values, "1=1", null);
				getContentResolver().notifyChange(args.uri, null);

			}

			lock = false;
			// Clearing the flag lets isWorking turn false and refreshLayer accept this layer
			// again. The last parameter is the slot refreshLayer set (refresh-all downloads the
			// parkings under its own slot).
			servicesFlag[params[params.length - 1]] = false;

			return null;
		}

	}

	/**
	 * Shared by onStart and the downloaders; each finished download clears it, so a later onStart
	 * passes again.
	 */
	private static Boolean lock = false;
	private final IBinder mBinder = new GLBinder();

	private JSONDownloader jsonDownloader;

	/**
	 * One slot per layer code, 0 to 7.
	 */
	private static Boolean[] servicesFlag = { false, false, false, false,
			false, false, false, false };

	/*
	 * Condition permettant de créer un seul service à la fois
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		if (!lock) {
			lock = true;
			super.onStart(intent, startId);
		}
	}

	/*
	 * Lecture d'un Async !
	 */
	@Override
	public synchronized int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		try {

			// A null intent throws here, and the service then returns START_NOT_STICKY. This path
			// sets no servicesFlag slot and passes one parameter, so the downloader clears the
			// slot of the layer itself.
			final int layer = intent.getIntExtra("LAYER", -1);

			if (layer == RefreshArguments.REFRESH_ARGS) {
				jsonDownloader = new JSONDownloader();
				jsonDownloader
						.execute(RefreshArguments.PARKINGS_ARGS);

				// notify needs the application's monitor, hence the synchronized block; it wakes
				// one thread waiting on that object.
				synchronized (getApplication()) {
					getApplication().notify();
				}
			} else if (layer != -1) {
				jsonDownloader = new JSONDownloader();
				jsonDownloader.execute(layer);
			}
			// One pending refresh is counted off per request, never going below 0.
			MapsDemoActivity.isRefreshing -= 1;
			if (MapsDemoActivity.isRefreshing < 0) {
				MapsDemoActivity.isRefreshing = 0;
			}
		} catch (final NullPointerException e) {
			Log.e("MapsDemoActivity", "Erreur sur onStartCommand");
			e.printStackTrace();
			return Service.START_NOT_STICKY;
		}

		return Service.START_STICKY;
	}

	/**
	 * True while any layer's download is still marked busy.
	 */
	public Boolean isWorking() {
		for (int i = 0; i < servicesFlag.length; i++) {

			if (servicesFlag[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	/**
	 * layer must be within 0–7, the slots of servicesFlag. A call for a layer that is already busy
	 * is ignored until its download clears the slot.
	 */
	public void refreshLayer(final int layer) {

		if (servicesFlag[layer] == false) {

			servicesFlag[layer] = true;
			Log.d("MapsDemoActivity", "appel a refresh avec l'id " + layer
					+ "   ##############################################");
			try {

				if (layer == RefreshArguments.REFRESH_ARGS) {
					jsonDownloader = new JSONDownloader();
					jsonDownloader
							.execute(RefreshArguments.PARKINGS_ARGS, layer);

					synchronized (getApplication()) {
						getApplication().notify();
					}
				} else if (layer != -1) {

					if (layer == RefreshArguments.TRAFFIC_ARGS) {

						// On ne reset que le traffic
						Log.d("MapsDemoActivity", "Refresh de la couche traffic");
						// Traffic colours are cleared in every row before the download refills
						// them.
						final ContentValues values = new ContentValues();
						values.put("color", "");
						getContentResolver().update(GLdatabaseProvider.TRAFFIC_URI,
								values, "1=1", null);
					}

					// Penser à resetter les couches indépendamment
					if (layer == RefreshArguments.PARKINGS_ARGS) {
						// The parkings' availability is set to -2 in every row before the
						// download.
						final ContentValues values = new ContentValues();

						values.put("dispo_auto", -2);
						getContentResolver().update(
								GLdatabaseProvider.PARKING_URI, values, "1=1",
								null);
					}

					jsonDownloader = new JSONDownloader();
					jsonDownloader.execute(layer);

				}
				MapsDemoActivity.isRefreshing -= 1;
				if (MapsDemoActivity.isRefreshing < 0) {
					MapsDemoActivity.isRefreshing = 0;
				}
			} catch (final NullPointerException e) {
				Log.e("MapsDemoActivity", "Erreur sur onStartCommand");
				e.printStackTrace();

			}
		}

	}

}

package com.selsatro.infotrafic.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.selsatro.infotrafic.MapsDemoActivity;
import com.selsatro.infotrafic.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Provider vers la base de données SQLite.</b><br>
 * Unique point d'accès à la base SQLite.
 */
public class GLdatabaseProvider extends ContentProvider {
	
	private static final String PARKING_BASE_PATH = "parking";
	private static final String VELOV_BASE_PATH = "velov";
	private static final String TRAFFIC_BASE_PATH = "traffic";
	private static final String ROADWORK_BASE_PATH = "roadwork";
	private static final String EVENTS_BASE_PATH = "events";
	private static final String REFRESH_BASE_PATH = "refresh";
	public static final String AUTHORITY = "com.selsatro.infotrafic.data.GLdatabaseProvider";
	public static final Uri PARKING_URI = Uri.parse("content://" + AUTHORITY + "/" + PARKING_BASE_PATH);
	public static final Uri PARKING_ZL_URI = Uri.parse("content://" + AUTHORITY + "/zoom/" + PARKING_BASE_PATH);
	public static final Uri VELOV_ZL_URI = Uri.parse("content://" + AUTHORITY + "/zoom/" + VELOV_BASE_PATH);
	public static final Uri VELOV_ID_URI = Uri.parse("content://" + AUTHORITY + "/id/" + VELOV_BASE_PATH);	// On récupère un Velov à l'id avec ce lien
	public static final Uri VELOV_URI = Uri.parse("content://" + AUTHORITY + "/" + VELOV_BASE_PATH);
	public static final Uri TRAFFIC_URI = Uri.parse("content://" + AUTHORITY + "/" + TRAFFIC_BASE_PATH);
	public static final Uri TRAFFIC_ZL_URI = Uri.parse("content://" + AUTHORITY + "/zoom/" + TRAFFIC_BASE_PATH);
	public static final Uri ROADWORK_URI = Uri.parse("content://" + AUTHORITY + "/" + ROADWORK_BASE_PATH);
	public static final Uri ROADWORK_ZL_URI = Uri.parse("content://" + AUTHORITY + "/zoom/" + ROADWORK_BASE_PATH);
	public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTS_BASE_PATH);
	public static final Uri EVENTS_ZL_URI = Uri.parse("content://" + AUTHORITY + "/zoom/" + EVENTS_BASE_PATH);
	public static final Uri REFRESH_URI = Uri.parse("content://" + AUTHORITY + "/" + REFRESH_BASE_PATH);
	private static final int PARKINGS = 100;
	private static final int PARKING_ID = 110;
	private static final int PARKING_ZOOM = 120;
	private static final int VELOVS = 200;
	private static final int VELOV_ID = 210;
	private static final int VELOV_ZOOM = 220;
	private static final int VELOV_ID2 = 215;
	private static final int TRAFFIC = 300;
	private static final int TRAFFIC_ID = 310;
	private static final int TRAFFIC_ZOOM = 320;
	private static final int TRAFFIC_ZOOM_ID = 330;
	private static final int ROADWORK = 400;
	private static final int ROADWORK_ID = 410;
	private static final int ROADWORK_ZOOM = 420;
	private static final int EVENTS = 430;
	private static final int EVENTS_ID = 440;
	private static final int EVENTS_ZOOM = 450;
	private static final int REFRESH = 500;
	/**
	 * "#" matches digits only, so an id or zoom segment with any other character gives NO_MATCH.
	 * query() then throws IllegalArgumentException, and update() only logs it.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);	// Objet qui compare les URI entre eux
	static {
		sURIMatcher.addURI(AUTHORITY, PARKING_BASE_PATH, PARKINGS);	// Tous les parkings
		sURIMatcher.addURI(AUTHORITY, PARKING_BASE_PATH + "/#", PARKING_ID);	// Un parking par son id
		sURIMatcher.addURI(AUTHORITY, "zoom/" + PARKING_BASE_PATH + "/#", PARKING_ZOOM);	// Les parkings selon un niveau de zoom
		sURIMatcher.addURI(AUTHORITY, VELOV_BASE_PATH, VELOVS);	// Tous les Velov
		sURIMatcher.addURI(AUTHORITY, VELOV_BASE_PATH + "/#", VELOV_ID);	// Un Velov par son id
		sURIMatcher.addURI(AUTHORITY, "zoom/" + VELOV_BASE_PATH, VELOV_ZOOM);	// Les Velov selon un niveau de zoom
		sURIMatcher.addURI(AUTHORITY, "id/" + VELOV_BASE_PATH + "/#", VELOV_ID2);	// On récupère un Velov à l'id avec ce lien
		sURIMatcher.addURI(AUTHORITY, TRAFFIC_BASE_PATH, TRAFFIC);	// Tous les TRAFFIC
		sURIMatcher.addURI(AUTHORITY, TRAFFIC_BASE_PATH + "/#", TRAFFIC_ID);	// Un traffic par son id
		sURIMatcher.addURI(AUTHORITY, "zoom/" + TRAFFIC_BASE_PATH, TRAFFIC_ZOOM);	// Les traffic selon un niveau de zoom
		sURIMatcher.addURI(AUTHORITY, "zoom/" + TRAFFIC_BASE_PATH + "/#", TRAFFIC_ZOOM_ID);	// Les traffic selon un niveau de zoom
		sURIMatcher.addURI(AUTHORITY, ROADWORK_BASE_PATH, ROADWORK);	// Tous les roadworks
		sURIMatcher.addURI(AUTHORITY, ROADWORK_BASE_PATH + "/#", ROADWORK_ID);	// Un roadwork par son id
		sURIMatcher.addURI(AUTHORITY, "zoom/" + ROADWORK_BASE_PATH + "/#", ROADWORK_ZOOM);	// Les roadworks selon un niveau de zoom
		sURIMatcher.addURI(AUTHORITY, REFRESH_BASE_PATH, REFRESH);	// Rafraîchissement
		sURIMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH, EVENTS);	// Tous les events
		sURIMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH + "/#", EVENTS_ID);	// Un events par son id
		sURIMatcher.addURI(AUTHORITY, "zoom/" + EVENTS_BASE_PATH + "/#", EVENTS_ZOOM);	// Les events selon un niveau de zoom
	}
	private GLdatabaseHelper database;
	private SQLiteDatabase sqlDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		database = new GLdatabaseHelper(getContext());
		// Failures are only logged and onCreate still returns true, so the provider stays
		// registered. sqlDB then stays unassigned until update() sets it.
		try {
			Log.d("MapsDemo", "GLdatabaseProvider > appel à createDatabase");
			database.createDatabase();
			Log.d("MapsDemo", "GLdatabaseProvider > appel à openDatabase");
			database.openDatabase();
			Log.d("MapsDemo", "GLdatabaseProvider > fin d'appel à openDatabase");
			Log.d("MapsDemo", "GLdatabaseProvider > récupération de la base dans sqlDB via GetWritableDatabase");
			sqlDB = database.getWritableDatabase();
		} catch (IOException ioe) {
			Log.d("MapsDemoActivity", "!============================= Problème sur le create de la DB ================================!");
		} catch (SQLiteException sqle) {
			Log.d("MapsDemoActivity", "Probleme SQL !");
		}
		return true;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Only the first operation's first path segment is checked, so the batch is treated as
		// all-velov or all-traffic. An empty list throws IndexOutOfBoundsException here.
		if (operations != null && operations.get(0).getUri().getPathSegments().get(0).equals(VELOV_BASE_PATH)) {
			sqlDB.beginTransaction();
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put("bornedispo", "");
				updateValues.put("velovdispo", "");
				sqlDB.setTransactionSuccessful();
			} finally {
				sqlDB.endTransaction();
			}
		}
		
		if (operations != null && operations.get(0).getUri().getPathSegments().get(0).equals(TRAFFIC_BASE_PATH)) {
			sqlDB.beginTransaction();
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put("color", "");
				sqlDB.setTransactionSuccessful();
			} finally {
				sqlDB.endTransaction();
			}
		}
		
		// The whole batch runs in one transaction. If any operation throws,
		// setTransactionSuccessful is skipped and endTransaction rolls every change back.
		ContentProviderResult[] results;
		sqlDB.beginTransaction();
		try {
			results = super.applyBatch(operations);
			sqlDB.setTransactionSuccessful();
		} finally {
			sqlDB.endTransaction();
		}
		return results;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		boolean sortDistance = false;
		int uriType = sURIMatcher.match(uri);
		
		Integer zoomLvl;
		switch (uriType) {
			// Les PARKING
			case PARKINGS:	sortDistance = true;
					queryBuilder.setTables("parking");
					break;
			case PARKING_ID:	sortDistance = true;
					queryBuilder.setTables("parking");
					queryBuilder.appendWhere("idparking=" + uri.getLastPathSegment());
					break;
			case PARKING_ZOOM:	queryBuilder.setTables("parking");
									break;
			
			// Les VELOV
			case VELOVS:	sortDistance = true;
					queryBuilder.setTables("velov");
					break;
			case VELOV_ID:	sortDistance = true;
					queryBuilder.setTables("velov");
					queryBuilder.appendWhere("idvelov=" + uri.getLastPathSegment());
					break;
			case VELOV_ZOOM:	queryBuilder.setTables("velov");
									break;
			case VELOV_ID2:	queryBuilder.setTables("velov");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
			
			// Les TRAFFIC
			// Pas de break : on applique aussi le filtre de zoom
			case TRAFFIC: queryBuilder.setTables("traffic");
			case TRAFFIC_ZOOM:
			case TRAFFIC_ZOOM_ID:
					queryBuilder.setTables("traffic");
					// The zoom comes from the live map, not from the URI, so the number in a
					// zoom/traffic/# URI is ignored, and zoom/traffic alone reads the same rows.
					zoomLvl = MapsDemoActivity.mapView.getZoomLevel();
					//Ajout d'un filtre en fonction du zoom courant
					if (zoomLvl < 15)
						queryBuilder.appendWhere("zoom=4 and color<>''");
					else if (zoomLvl == 15)
						queryBuilder.appendWhere("zoom in (4,2) and color<>''");
					else if (zoomLvl > 15)
						queryBuilder.appendWhere("zoom in (2,3,1) and color<>''");
					break;
			case TRAFFIC_ID:
					queryBuilder.setTables("traffic");
					queryBuilder.appendWhere("reference=" + uri.getLastPathSegment());
					break;
			case REFRESH:
					break;

			// Les ROADWORK
			case ROADWORK:
					sortDistance = true;
					queryBuilder.setTables("roadwork");
					break;
			case ROADWORK_ID:
					Log.d("MapsDemoActivity", "update single chantier");
					sortDistance = true;
					// Before reading, this roadwork row is fetched from the service and written
					// through update(). That call inserts the row when no _id matches. Any failure
					// is only logged, and the query below still reads whatever the local table
					// holds.
					try {
						// On met à jour la base pour ce chantier depuis le service
						String url = getContext().getString(R.string.service_base_url) + "getLayer.php" + "?action=get&layer=" + "roadwork" + "&mobile=1" + "&id="+ uri.getLastPathSegment();
						JSONAdapter adapter = new JSONAdapter(getContext(), url);
						Log.d("MapsDemoActivity", "appel de " + getContext().getString(R.string.service_base_url) + "getLayer.php" + "?action=get&layer=" + "roadwork" + "&mobile=1" + "&id="+ uri.getLastPathSegment());
						
						JSONArray listeJsons = adapter.getJson();
						int i, j, k;
						for(i = 0; i < listeJsons.length(); i++) {
							JSONObject objet = listeJsons.getJSONObject(i);
							
							ContentValues values = new ContentValues();
							for (j = 0; j < GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS.length; j++) {
								try {	// Si une propriété est un tableau
									try {
										// An array property of n elements fills n consecutive DB
										// column names, starting at ROADWORKS_JSON_SINGLE_DB[j].
										// An empty array puts nothing.
										if (objet.getJSONArray(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]).length() > 0) {	// Si le tableau n'est pas vide, on traverse tous les éléments
											int taille = objet.getJSONArray(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]).length();
											for (k = 0; k < taille && j + k < GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB.length; k++) {
												Log.d("MapsDemoActivity", "col " + GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j+k] + " = " + objet.getJSONArray(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]).getString(k).toString());
												values.put(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j+k], objet.getJSONArray(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]).getString(k));
											}
											// The loop's j++ then moves on to the column after them.
											j += k - 1;
										}
									} catch (JSONException jsonexc) {	// Sinon, il n'y a pas de tableau, on met à jour simplement
										Log.d("MapsDemoActivity", "col " + GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j] + " = " + objet.getString(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]));
										values.put(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j], objet.getString(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_COLS[j]));
									}
								} catch (JSONException e) {	// Propriété absente : valeur vide
									Log.e("MapsDemoActivity", "Exception JSON...");
									Log.d("MapsDemoActivity", "col " + GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j] + " = " + "''");
									values.put(GLdatabaseHelper.ROADWORKS_JSON_SINGLE_DB[j], "");
								}
							}
							
							// On met à jour les données
							Log.d("MapsDemoActivity", "update...");
							update(Uri.parse(ROADWORK_URI.toString() + "/" + uri.getLastPathSegment()), values, null, null);
						}
					} catch (Exception e) {
						Log.e("MapsDemoActivity", "Erreur dans la récupération de l'enregistrement JSON");
						e.printStackTrace();
					}

					queryBuilder.setTables("roadwork");
					queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
					break;
			case ROADWORK_ZOOM:	queryBuilder.setTables("roadwork");
									// The # pattern guarantees only digits, but a segment too long
									// for an int still makes parseInt throw NumberFormatException.
									// Below zoom 15 only importance=1 roadworks are kept.
									zoomLvl = Integer.parseInt(uri.getLastPathSegment());
									//Ajout d'un filtre en fonction du zoom courant
									if (zoomLvl < GLdatabaseHelper.ROADWORK_ZOOM)
										queryBuilder.appendWhere("importance=1");
									break;

			// Les EVENTS
			case EVENTS:	sortDistance = true;
					queryBuilder.setTables("events");
					break;
			case EVENTS_ID:	sortDistance = true;
					queryBuilder.setTables("events");
					queryBuilder.appendWhere("idevent=" + uri.getLastPathSegment());
					break;
			case EVENTS_ZOOM:	queryBuilder.setTables("events");
									zoomLvl = Integer.parseInt(uri.getLastPathSegment());
									break;
			// Also reached for URIs that match the table but not its form, such as zoom/parking
			// with no number.
			default:	throw new IllegalArgumentException("Unknown URI");
		}
		
		// Si la localisation est activée
		if (MapsDemoActivity.locationFlag) {
			Double longitude = MapsDemoActivity.location.getLongitude();
			Double latitude = MapsDemoActivity.location.getLatitude();
			/* longitude,latitude : position de l'utilisateur
			0.48667853587588222317793660052903 : carré du cosinus de la latitude */
			String distExp = "((" + latitude + " -latitude)*(" + latitude + "-latitude) + (" + longitude + "-longitude)*(" + longitude + "-longitude)*0.48667853587588222317793660052903) as distance";
			// On rajoute le champ virtuel distance dans la projection
			projection[projection.length-1] = distExp;
		}
		String sort = null;
		// Si l'ordre d'affichage doit découler de la distance à l'utilisateur
		if ((MapsDemoActivity.locationFlag) && (sortDistance)) {
			// Pour faire le Order By par distance
			sort = "distance limit 0,10";
		} else {
			// Cas standard
			sort = sortOrder;
		}
		// Construction de la requête sur la base SQLite
		Cursor cursor = queryBuilder.query(database.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sort
			);
		// Notifie le curseur des changements sur cette URI
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		int uriType = sURIMatcher.match(uri);
		// The writable database is fetched again on every update, so this method does not rely on
		// onCreate having set sqlDB.
		sqlDB = database.getWritableDatabase();
		String id;
		switch (uriType) {
			// Les PARKING
			case PARKINGS:
					Log.e("MapsDemoActivity", "Mise à jour globale de la table parking non autorisée. Veuillez faire passer un identifiant.");
					break;
			case PARKING_ID:	id = uri.getLastPathSegment();
					rowsUpdated = sqlDB.update("parking", values, "idparking=" + id, null);
					break;

			case VELOVS:
			case TRAFFIC:
					// The whole table: the service blanks a layer this way.
					rowsUpdated = sqlDB.update(uri.getLastPathSegment(), values, selection, selectionArgs);
					break;
			case TRAFFIC_ZOOM:
			case REFRESH:
					break;

			// Les VELOV
			case VELOV_ID:	id = uri.getLastPathSegment();
					rowsUpdated = sqlDB.update("velov", values, "idvelov=" + id, null);
					break;

			// Les TRAFFIC
			case TRAFFIC_ID:
			case TRAFFIC_ZOOM_ID:
					id = uri.getLastPathSegment();
					rowsUpdated = sqlDB.update("traffic", values, "reference=" + id, null);
					break;

			// Les ROADWORK
			case ROADWORK_ID:
					id = uri.getLastPathSegment();
					// Upsert: when no row has this _id, the same values are inserted.
					// insertOrThrow raises SQLException if that insert fails.
					if ((rowsUpdated = sqlDB.update("roadwork", values, "_id=" + id, null)) == 0) {
						sqlDB.insertOrThrow("roadwork", null, values);
						rowsUpdated = 1;
					}
					break;

			case ROADWORK: 
					Log.e("MapsDemoActivity", "Mise à jour globale de la table roadwork non autorisée. Veuillez faire passer un identifiant.");
					break;

			// Les EVENTS
			case EVENTS_ID: id = uri.getLastPathSegment();
					// An id of 0 acts as a reset: the whole events table is emptied before row 0
					// is written.
					if (Integer.decode(id) == 0) {
						sqlDB.execSQL("DELETE FROM events;");
					}
					if ((rowsUpdated = sqlDB.update("events", values, "idevent=" + id, null)) == 0) {
						// S'il n'y a pas eu de mise à jour, on insère l'événement
						values.put("idevent", id);
						// The default commune is applied only on the insert path; an update keeps
						// an empty commune as given.
						if (values.getAsString("commune") == null || values.getAsString("commune").length() == 0) {
							values.remove("commune");
							values.put("commune", "Agglomération");
						}
						rowsUpdated = sqlDB.insert("events", null, values) == -1 ? 0 : 1;
					}
					break;
			case EVENTS: 
					Log.e("MapsDemoActivity", "Mise à jour globale de la table events non autorisée. Veuillez faire passer un identifiant.");
					break;
			
			default: Log.e("MapsDemoActivity", "uriType = " + uriType);
					break;
		}
		return rowsUpdated;
	}
}

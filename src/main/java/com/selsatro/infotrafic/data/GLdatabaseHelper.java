/*
 * Installs and manages a prebuilt SQLite database, built by joining two asset files, and names the
 * tables, columns, projections, JSON keys and server commands for parking, traffic, bike stations,
 * roadworks and events. createDatabase is the entry point. checkDatabase decides whether the file
 * on disk is usable by comparing its stored version to DB_VERSION. If it is not,
 * getReadableDatabase makes the framework create the file, copyDatabase overwrites it, and close
 * releases it. The roadwork and events tables are then dropped and recreated on every call, and
 * openDatabase later opens the same file read-write into myDataBase, which close releases.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends SQLiteOpenHelper so the framework's open, create and upgrade callbacks use the same file
 * name and version that the manual copy and checks use.
 */
public class GLdatabaseHelper extends SQLiteOpenHelper {
	
	//Fichier de la bdd (assets)
	private static final String XAA = "xaa";
	/**
	 * copyDatabase reads XAA and then XAB and appends them, so the installed database is exactly
	 * their concatenation in that order.
	 */
	private static final String XAB = "xab";
	
	//Table de zoom 
	public static final String CARTO_ZOOM_MIN = " in (2,3,1)";
	/**
	 * Like CARTO_ZOOM_MIN above, these begin with an operator, so placed after a column name they
	 * complete a condition: TRAFFIC_ZOOM + CARTO_ZOOM_GDERUE gives "zoom in (4,2)".
	 */
	public static final String CARTO_ZOOM_MAX = "=4";
	public static final String CARTO_ZOOM_GDERUE = " in (4,2)";
	
	//Parking
		public static final int PARKING_ZOOM=14;
		public static final String PARKING_LAYER = "parking";
		public static final String PARKING_JSON_ID = "ID";
		public static final String PARKING_JSON_AVAILABILITY="E";
		/**
		 * The trailing "1 as distance" adds a column named distance holding the constant 1 in
		 * every returned row; the other projections below do the same.
		 */
		public static final String[] PARKING_PROJECTION = { "_id", "idparking", "dispo_auto", "nbauto",
			"nbmoto", "nbvelo", "commune", "latitude", "longitude", "title", "1 as distance" };	
	
		public static final String PARKING_JSON_ACTION = "load";
		public static final String PARKING_COMMAND = "getLayer.php";
		public static final String PARKING_ID = "_id";
		public static final String PARKING_IDPARKING = "idparking";
		public static final String PARKING_TABLE = "parking";
		public static final String PARKING_DISPO = "dispo_auto";
		public static final String PARKING_NBAUTO = "nbauto";
		public static final String PARKING_NBMOTO = "nbmoto";
		public static final String PARKING_NBVELO = "nbvelo";
		public static final String PARKING_COMMUNE = "commune";
		public static final String PARKING_LATITUDE = "latitude";
		public static final String PARKING_LONGITUDE = "longitude";
		public static final String PARKING_TITLE = "title";
		public static final String PARKING_ORDERBY = "commune,title";

		/**
		 * Read by position with PARKING_JSON_DB: JSON key "ID" goes with column idparking and "E"
		 * with dispo_auto, so both arrays must keep the same length and order.
		 */
		public static final String[] PARKING_JSON_COLS = new String[] {PARKING_JSON_ID, PARKING_JSON_AVAILABILITY};
		public static final String[] PARKING_JSON_DB = new String[] {PARKING_IDPARKING, PARKING_DISPO};
		
	//Traffic
		public static final int TRAFFIC_ZOOM_RAPPROHE=1;
		public static final int TRAFFIC_ZOOM_PTRUE=3;
		public static final int TRAFFIC_ZOOM_GDRUE=2;
		public static final int TRAFFIC_ZOOM_ECARTE=4;
		public static final String TRAFFIC_LAYER = "trafic";
		public static final String TRAFFIC_JSON_ID = "ID";
		public static final String TRAFFIC_JSON_COLOR="E";
		public static final String[] TRAFFIC_PROJECTION = { "_id", "idtraffic", "reference", "zoom",
				"latitude", "longitude", "color", "1 as distance" };
		
		public static final String TRAFFIC_ZOOM = "zoom";
		public static final String TRAFFIC_JSON_ACTION = "load";
		public static final String TRAFFIC_COMMAND = "getLayer.php";
		public static final String TRAFFIC_ID = "_id";
		public static final String TRAFFIC_TABLE = "traffic";
		public static final String TRAFFIC_IDTRONCON = "idtraffic";
		public static final String TRAFFIC_REF = "reference";
		public static final String TRAFFIC_LATITUDE = "latitude";
		public static final String TRAFFIC_LONGITUDE = "longitude";
		public static final String TRAFFIC_COLOR = "color";
		public static final String TRAFFIC_ORDERBY = "";

		/**
		 * Paired by position with TRAFFIC_JSON_DB: "E" goes with color and "ID" with reference,
		 * not with idtraffic.
		 */
		public static final String[] TRAFFIC_JSON_COLS = new String[] {TRAFFIC_JSON_COLOR, TRAFFIC_JSON_ID};
		public static final String[] TRAFFIC_JSON_DB = new String[] {TRAFFIC_COLOR, TRAFFIC_REF};
		
	//Velov
		public static final int VELOV_ZOOM=16;
		public static final String VELOV_LAYER = "velov";
		public static final String VELOV_JSON_ID="nb";
		public static final String VELOV_JSON_DISPO_B="freebs";
		public static final String VELOV_JSON_DISPO_V="freebk";
		public static final String[] VELOV_PROJECTION = { "_id", "idvelov", "total", "bornedispo",
				"velovdispo", "latitude", "longitude", "address", "commune", "position",
				"title", "1 as distance" };
		
		public static final String VELOV_JSON_ACTION = "load";
		public static final String VELOV_COMMAND = "getLayer.php";
		public static final String VELOV_ID = "_id";
		public static final String VELOV_IDSTATION = "idvelov";
		public static final String VELOV_TABLE = "velov";
		public static final String VELOV_BORNES = "total";
		public static final String VELOV_DISPO_B = "bornedispo";
		public static final String VELOV_DISPO_V = "velovdispo";
		public static final String VELOV_COMMUNE = "commune";
		public static final String VELOV_LATITUDE = "latitude";
		public static final String VELOV_LONGITUDE = "longitude";
		public static final String VELOV_TITLE = "title";
		public static final String VELOV_ADDRESS = "address";
		public static final String VELOV_POSITION = "position";
		public static final String VELOV_ORDERBY = "commune,idvelov";

		/**
		 * Paired by position with VELOV_JSON_DB: nb→idvelov, freebs→bornedispo, freebk→velovdispo.
		 */
		public static final String[] VELOV_JSON_COLS = new String[] {VELOV_JSON_ID, VELOV_JSON_DISPO_B, VELOV_JSON_DISPO_V};
		public static final String[] VELOV_JSON_DB = new String[] {VELOV_IDSTATION, VELOV_DISPO_B, VELOV_DISPO_V};
	
	//Travaux 
		public static final int ROADWORK_ZOOM=15;
		public static final String ROADWORKS_LAYER = "roadwork";
		public static final String ROADWORKS_JSON_ID = "ID";
		public static final String ROADWORKS_JSON_COMMUNE = "C";
		public static final String ROADWORKS_JSON_NAME = "N";
		public static final String ROADWORKS_JSON_TITLE = "T";
		public static final String[] ROADWORKS_PROJECTION_LIST = { "_id", "commune", "nom", "title",
			"latitude", "longitude", "importance", "texte_importance", "location", 
			"debut", "end", "contributor", "information", "1 as distance" };
		public static final int ROADWORK_HIGH=1;
		public static final int ROADWORK_LESSER=3;
		
		public static final String ROADWORKS_JSON_SINGLE = "get";
		public static final String ROADWORKS_JSON_ACTION = "load";
		public static final String ROADWORKS_COMMAND = "getLayer.php";
		public static final String ROADWORKS_ID = "_id";
		public static final String ROADWORKS_TABLE = "roadwork";
		public static final String ROADWORKS_COMMUNE = "commune";
		public static final String ROADWORKS_NAME = "nom";
		public static final String ROADWORKS_TITLE = "title";
		public static final String ROADWORKS_LATITUDE = "latitude";
		public static final String ROADWORKS_LONGITUDE = "longitude";
		public static final String ROADWORKS_IMPORTANCE = "importance";
		public static final String ROADWORKS_TIMPORTANCE = "texte_importance";
		public static final String ROADWORKS_LOCATION = "location";
		public static final String ROADWORKS_DEBUT = "debut";
		public static final String ROADWORKS_END = "end";
		public static final String ROADWORKS_CONTRIBUTOR = "contributor";
		public static final String ROADWORKS_INFORMATION = "information";
		public static final String ROADWORKS_ORDERBY = "commune,nom";

		public static final String ROADWORKS_JSON_LATITUDE = "LAT";
		public static final String ROADWORKS_JSON_LONGITUDE = "LNG";
		public static final String ROADWORKS_JSON_IMPORTANCE = "I";
		public static final String ROADWORKS_JSON_LOCATION = "L";
		public static final String ROADWORKS_JSON_DEBUT = "D";
		public static final String ROADWORKS_JSON_END = "F";
		public static final String ROADWORKS_JSON_CONTRIBUTOR = "V";
		public static final String ROADWORKS_JSON_TIMPORTANCE="TI";
		public static final String ROADWORKS_JSON_INFORMATION = "P";

		/**
		 * Paired by position with ROADWORKS_JSON_DB; here the JSON "ID" goes into _id, the table's
		 * INTEGER PRIMARY KEY, so duplicate IDs collide on that key.
		 */
		public static final String[] ROADWORKS_JSON_COLS = new String[] {ROADWORKS_JSON_ID, ROADWORKS_JSON_COMMUNE, ROADWORKS_JSON_NAME,
			ROADWORKS_JSON_TITLE, ROADWORKS_JSON_LATITUDE, ROADWORKS_JSON_LONGITUDE, ROADWORKS_JSON_IMPORTANCE};
		public static final String[] ROADWORKS_JSON_DB = new String[] {ROADWORKS_ID, ROADWORKS_COMMUNE, ROADWORKS_NAME,
			ROADWORKS_TITLE, ROADWORKS_LATITUDE, ROADWORKS_LONGITUDE, ROADWORKS_IMPORTANCE};

		/**
		 * The second pairing for roadworks covers the detail fields D, F, V, TI, P and L, mapped
		 * in order onto debut, end, contributor, texte_importance, information and location.
		 */
		public static final String[] ROADWORKS_JSON_SINGLE_COLS = new String[] {ROADWORKS_JSON_DEBUT, ROADWORKS_JSON_END,
			ROADWORKS_JSON_CONTRIBUTOR, ROADWORKS_JSON_TIMPORTANCE, ROADWORKS_JSON_INFORMATION, ROADWORKS_JSON_LOCATION};
		public static final String[] ROADWORKS_JSON_SINGLE_DB = new String[] {ROADWORKS_DEBUT, ROADWORKS_END,
			ROADWORKS_CONTRIBUTOR, ROADWORKS_TIMPORTANCE, ROADWORKS_INFORMATION, ROADWORKS_LOCATION};

	//Evenements 
		public static final int EVENTS_ZOOM=14;
		public static final String EVENTS_LAYER = "event";
		public static final String EVENTS_TABLE = "events";
		public static final String EVENTS_ID = "_id";
		public static final String EVENTS_ID_EVENT = "idevent";
		public static final String EVENTS_NAME = "name";
		public static final String EVENTS_COMMUNE = "commune";
		public static final String EVENTS_LATITUDE = "latitude";
		public static final String EVENTS_LONGITUDE = "longitude";
		public static final String EVENTS_TYPE = "type";
		public static final String EVENTS_ICONE = "icone";
		public static final String EVENTS_COMMENTS = "comments";
		public static final String EVENTS_COMMENTS2 = "comments2";
		public static final String EVENTS_DEBUT = "date_debut";
		public static final String EVENTS_END = "date_fin";
		public static final String EVENTS_NAT_TYPE = "pbleme_type";
		public static final String EVENTS_NAT_DESC = "pbleme_desc";
		public static final String EVENTS_ACTIVE = "act";
		public static final String EVENTS_ORDERBY = "commune,name";

		public static final String[] EVENTS_PROJECTION_LIST = {"_id", EVENTS_ID_EVENT, EVENTS_TYPE, EVENTS_COMMUNE, EVENTS_NAME, EVENTS_COMMENTS, EVENTS_COMMENTS2, EVENTS_LATITUDE, EVENTS_LONGITUDE, 
			EVENTS_ICONE, EVENTS_NAT_TYPE, EVENTS_NAT_DESC, EVENTS_DEBUT, EVENTS_END, EVENTS_ACTIVE, "1 as distance"};
		public static final String EVENTS_JSON_ACTION = "load";
		public static final String EVENTS_COMMAND = "getLayer.php";

		/**
		 * The events schema has no defaults, unlike the roadwork one, so columns left out of an
		 * insert are stored as NULL.
		 */
		private static final String EVENTS_SQL_CREATE="create table " + EVENTS_TABLE+
			" (_id INTEGER PRIMARY KEY,idevent integer, name VARCHAR, commune VARCHAR,type VARCHAR,icone VARCHAR,latitude FLOAT,longitude FLOAT,date_debut NUMERIC, date_fin NUMERIC, comments VARCHAR, comments2 VARCHAR, pbleme_type VARCHAR,pbleme_desc VARCHAR, act NUMERIC);";

		public static final String EVENTS_JSON_LAT = "LAT";
		public static final String EVENTS_JSON_LNG = "LNG";
		public static final String EVENTS_JSON_TYPE = "T";
		public static final String EVENTS_JSON_ACT = "ACT";
		public static final String EVENTS_JSON_DEBUT = "D";
		public static final String EVENTS_JSON_FIN = "F";
		public static final String EVENTS_JSON_COM = "COM";
		public static final String EVENTS_JSON_ICONE = "I";
		public static final String EVENTS_JSON_COMMUNE = "C";
		public static final String EVENTS_JSON_NAT_TYPE = "N";
		public static final String EVENTS_JSON_NAT_DESC = "SSN";
		public static final String EVENTS_JSON_SINGLE = "load";

		/**
		 * Both arrays hold 13 entries and pair by position; COM appears three times, so paired
		 * this way the same JSON value fills name, comments and comments2.
		 */
		public static final String[] EVENTS_JSON_COLS = new String[] {EVENTS_JSON_TYPE, EVENTS_JSON_DEBUT, EVENTS_JSON_ACT,
			EVENTS_JSON_LAT, EVENTS_JSON_LNG, EVENTS_JSON_COMMUNE,  EVENTS_JSON_NAT_TYPE, EVENTS_JSON_NAT_DESC, 
			EVENTS_JSON_ICONE, EVENTS_JSON_FIN, EVENTS_JSON_COM, EVENTS_JSON_COM, EVENTS_JSON_COM};
		public static final String[] EVENTS_JSON_DB = new String[] {EVENTS_TYPE, EVENTS_DEBUT, EVENTS_ACTIVE,  EVENTS_LATITUDE, EVENTS_LONGITUDE,
			EVENTS_COMMUNE, EVENTS_NAT_TYPE, EVENTS_NAT_DESC, EVENTS_ICONE, EVENTS_END, EVENTS_NAME, EVENTS_COMMENTS, EVENTS_COMMENTS2};

		//Version info
		// Path to the device folder with databases, taken from the context like the helper's own file
		private final String DB_PATH;
		private static final String DB_NAME = "infotrafic.db";
		// Database Version
		private static final int DB_VERSION = 5;
		
		private static final String TILES_SEC_MM_SQL_CREATE="create table " + "tiles_sections_mm"+" (_id INTEGER PRIMARY KEY, idTiles integer, idSections integer, zoomLevel integer);";
		private static final String TILES_SQL_CREATE="create table " + "tiles"+" (_id INTEGER PRIMARY KEY, latitudeA integer, longitudeA integer,latitudeB integer, longitudeB integer,x_pos integer,y_pos integer);";
		private static final String SECTIONS_SQL_CREATE="create table " + "sections"+" (_id INTEGER PRIMARY KEY,idtraffic integer, latitudeA integer, longitudeA integer,latitudeB integer, longitudeB integer, color VARCHAR);";
		/**
		 * Columns left out of an insert get these defaults: commune NULL, text columns '', and the
		 * numeric and coordinate columns 0.
		 */
		private static final String ROADWORKS_SQL_CREATE="create table " + ROADWORKS_TABLE+" ( _id INTEGER PRIMARY KEY, commune VARCHAR default null, nom VARCHAR default '',title VARCHAR default '',latitude FLOAT default 0,longitude FLOAT default 0,importance NUMERIC default 0, texte_importance VARCHAR default '', location VARCHAR default '',debut NUMERIC default 0, end NUMERIC default 0, contributor VARCHAR default '',information VARCHAR default '');";
		
		/**
		 * Kept to reach the application assets when copying the database.
		 */
		private final Context myContext;
		/**
		 * Set by createDatabase before copying and cleared only at the end of copyDatabase, so
		 * while it is true a further copy attempt is skipped.
		 */
		private boolean lock = false;
		private Boolean createFlag = false;

		/**
		 * Holds only the connection opened by openDatabase. It is separate from the framework's
		 * connection, and both are released by close.
		 */
		private SQLiteDatabase myDataBase; 

		/**
		 * Constructor
		 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
		 * @param context
		 */
		public GLdatabaseHelper(Context context) {
			// Passing DB_NAME and DB_VERSION makes getReadableDatabase create and open the file at
			// the same location DB_PATH + DB_NAME points to.
			super(context, DB_NAME, null, DB_VERSION);
			this.myContext = context;
			// Appending "/" lets DB_PATH + DB_NAME form the full file path used by every manual
			// open and by the copy.
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		}

		/**
		 * Creates a empty database on the system and rewrites it with your own database.
		 * */
		public synchronized void createDatabase() throws IOException{
			// False when the file is missing, cannot be opened as a database, or carries a version
			// other than DB_VERSION.
			boolean dbExist = checkDatabase();
			Log.d("MapsDemoActivity", "createDatabase");
			if(!dbExist){
				// Guards against starting a copy while an earlier one has not finished; in that
				// case the copy is skipped and only the table reset below runs.
				if(lock == false){
					lock=true;
					Log.d("MapsDemoActivity", "Création de la bdd...");
					// Makes the framework create the database folder and an empty file, so the
					// FileOutputStream in copyDatabase has a place to write.
					getReadableDatabase();
					try {
						copyDatabase();
						// Releases the framework connection that was opened on the file before its
						// bytes were replaced.
						close();
					} catch (IOException e) {
						e.printStackTrace();
						// Wrapping the IOException in an Error makes the failure unchecked, so
						// callers that catch only IOException will not catch it.
						throw new Error("Error copying database");
					}
				}
				else{
					Log.d("MapsDemoActivity", "La bdd existe déjà, on ne la créée pas.");
				}
			}
			//Ensuite on drop et on recréer les tables
			SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			// This reset runs on every call, even when the file already existed, so the roadwork
			// and events tables always start empty.
			try{
				// Plain DROP TABLE throws when the table is absent; because both drops share one
				// try, a missing roadwork table also skips the events drop.
				checkDB.execSQL("DROP TABLE "+ROADWORKS_TABLE+";");
				checkDB.execSQL("DROP TABLE "+EVENTS_TABLE+";");
			}
			catch(SQLException e){
				//Table does not exists...
			}
			// Unlike the drops, failures here are not caught and reach the caller.
			checkDB.execSQL(ROADWORKS_SQL_CREATE);
			checkDB.execSQL(EVENTS_SQL_CREATE);
			checkDB.close();
		}

		/**
		 * Copies your database from your local assets-folder to the just created empty database in the
		 * system folder, from where it can be accessed and handled.
		 * This is done by transfering bytestream.
		 * */
		private void copyDatabase() throws IOException{
			//Open your local db as the input stream
			String outFileName = DB_PATH + DB_NAME;
			// Both assets are opened before the output file, so a missing asset throws before the
			// existing database is truncated.
			InputStream xaa = myContext.getAssets().open(XAA);
			InputStream xab = myContext.getAssets().open(XAB);
			// Open the empty db as the output stream
			FileOutputStream myOutput = new FileOutputStream(outFileName);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends each loop; the 1024-byte buffer is
			// reused for both inputs.
			int length;
			while ((length = xaa.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			// Runs only after XAA is exhausted, so XAB's bytes follow XAA's directly in the output
			// file.
			while ((length = xab.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			//Close the streams
			myOutput.flush();
			// The streams are closed only when no exception occurred on the way here.
			myOutput.close();
			xaa.close();
			xab.close();
			// Clears the guard set in createDatabase and records in createFlag that a copy
			// completed.
			lock = false;
			createFlag = true;
		}

		/**
		 * Check if the database already exist to avoid re-copying the file each time you open the application.
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDatabase(){
			// Stays null when the open fails, and is reset to null on a version mismatch; null is
			// what the final test reads as "no usable database".
			SQLiteDatabase checkDB = null;
			try{
				String myPath = DB_PATH + DB_NAME;
				// Opening read-only throws SQLiteException if the file is missing or is not a
				// database; that is caught below and counts as absent.
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
				Log.d("MapsDemoActivity", "version de la bdd : "+checkDB.getVersion());
				// A file whose stored version differs, for example 4 against DB_VERSION 5, is
				// treated as absent, so createDatabase recopies it from the assets.
				if(checkDB.getVersion()!=DB_VERSION){
					checkDB.close();
					checkDB = null;
				}
			}catch(SQLiteException e){
				Log.d("MapsDemoActivity", "database doesn't exist yet");
			}
			// Closes the connection in the success case; the mismatch path has already closed it
			// and set it to null.
			if(checkDB != null)checkDB.close();
			return checkDB != null ? true : false;
		}

		/**
		 * Left empty because the tables come from the copied file and from createDatabase, not
		 * from statements run here.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// see createDatabase()
		}

		/**
		 * Only logs; no schema change is made here, and version differences are handled by
		 * checkDatabase triggering a fresh copy.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("MapsDemoActivity", "**********************************************************************************");
			Log.w("MapsDemoActivity", "Appel a GLdatabaseHelper.onUpgrade.");
			Log.w("MapsDemoActivity", "oldversion : "+oldVersion+" ; newVersion : "+newVersion);
			Log.w("MapsDemoActivity", "#####*************************#####################**************************#####");
		}

		/**
		 * Expects the file to exist, so createDatabase should run first; otherwise the open throws
		 * SQLException.
		 */
		public void openDatabase() throws SQLException{
			//Open the database
			String myPath = DB_PATH + DB_NAME;
			// Replaces myDataBase without closing any connection already held there.
			myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		}

		/**
		 * Closes the connection from openDatabase as well as the framework's own connection, so
		 * one call releases both.
		 */
		@Override
		public synchronized void close() { 
			if(myDataBase != null) myDataBase.close(); 
			super.close();
		}
	
}

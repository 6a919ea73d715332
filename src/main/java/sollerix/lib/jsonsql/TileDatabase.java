/*
 * Creates or opens a SQLite file of map tiles in a per-name directory and keeps its schema at the
 * requested version. The constructor makes the directory and an empty database file if absent,
 * then compares the stored user version. Version 0 builds the tables; an older version drops and
 * rebuilds them, losing every stored tile. In both cases the new version is stamped inside one
 * transaction. Later callers get read-write handles from openDatabase.
 */
package sollerix.lib.jsonsql;

import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class TileDatabase {
	private final String path;
	private final int version;
	private final String name;

	public TileDatabase(String name, String tilemap, int version) {
		this(Preferences.getVectorMapPath(), name, tilemap, version);
	}

	public TileDatabase(String path, String name, String tilemap, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		// The directory is path plus name; the file goes one level below it, e.g. "/maps", "alps",
		// "z.db" gives "/maps/alps/z.db".
		path = path + name;
		// create dir...
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
		this.name = tilemap;
		this.version = version;
		String databasePath = path + File.separator + tilemap;
		File databaseFile = new File(databasePath);
		
		if (!databaseFile.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			db.close();
			FileUtils.notifyMediaScanner(databaseFile);
		}
		this.path = databaseFile.getAbsolutePath();
		/*
		 * Check database version, upgrade if needed.
		 */
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		int dbVersion = db.getVersion();
		// A stored version newer than the requested one matches neither branch below, but it is
		// still overwritten with the requested version.
		if (dbVersion != this.version) {
			db.beginTransaction();
			try {
				if (dbVersion == 0) {
					createTables(db);
				} else if (dbVersion <= this.version) {
					upgradeTables(db, dbVersion, this.version);
				}
				db.setVersion(this.version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		db.close();
	}

	public synchronized SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		// Returns null when the file cannot be opened, so callers must check the result.
		if (path != null) {
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception ex) {
			}
		}
		return db;
	}
	
	public synchronized void createTables(SQLiteDatabase db) {
		
		// The composite key orders tiles by zoom, then row, then column; the three indexes add
		// lookups on each coordinate alone.
		db.execSQL("CREATE TABLE tiles(tilez LONG NOT NULL,tilex LONG NOT NULL,tiley LONG NOT NULL,data BLOB,PRIMARY KEY(tilez,tiley,tilex));");
		db.execSQL("CREATE INDEX pk_tilez ON tiles (tilez ASC)");
		db.execSQL("CREATE INDEX pk_tilex ON tiles (tilex ASC)");
		db.execSQL("CREATE INDEX pk_tiley ON tiles (tiley ASC)");
		db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, key, value TEXT)");

	}

	public synchronized void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		/* no migration, the tables are dropped and created again */
		db.execSQL("DROP TABLE IF EXISTS tiles");
		db.execSQL("DROP TABLE IF EXISTS settings");
		createTables(db);
	}

}

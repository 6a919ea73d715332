/*
 * Base for an app database file whose schema comes from the table definitions a subclass returns.
 * The constructor makes sure the file exists, then raises its stored user version to the requested
 * one in a single transaction. Version 0 runs every table's create SQL; an older version runs each
 * table's migration steps newer than the stored one. Handles are then opened on demand, retrying
 * while the file is locked.
 */
package sollerix.lib.jsonsql;

import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;

public abstract class VersionedDatabase {
	private final String path;
	private final int version;
	private final String name;

	public VersionedDatabase(String name, int version) {
		this(StoragePaths.getAppStoragePath(), name, version);
	}

	public VersionedDatabase(String path, String name, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		this.name = name;
		this.version = version;
		String databasePath = path + name;
		File databaseFile = new File(databasePath);
		File databaseDir = databaseFile.getParentFile();
		// Only the immediate parent directory is created here, not any missing ancestors.
		databaseDir.mkdir();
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
		// A stored version above the requested one matches neither branch, so the tables and the
		// stored version stay unchanged.
		if (dbVersion != this.version) {
			db.beginTransaction();
			try {
				if (dbVersion == 0) {
					createTables(db);
					db.setVersion(this.version);
				} else if (dbVersion <= this.version) {
					upgradeTables(db, dbVersion, this.version);
					db.setVersion(this.version);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		db.close();
	}

	private synchronized SQLiteDatabase openWithRetry(int openMode) {
		SQLiteDatabase db = null;
		if (path != null) {
			// Up to five attempts 250 ms apart, so a lock held past roughly 1.25 s yields null;
			// any other failure stops at once with null.
			for (int i = 0; i < 5; ++i) {
				try {
					db = SQLiteDatabase.openDatabase(path, null, openMode);
					break;
				} catch (SQLiteDatabaseLockedException lockedEx) {
					// database is locked, wait and retry
					try {
						Thread.sleep(250);
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
					break;
				}
			}
		}
		return db;
	}
	
	protected abstract TableList getTables();

	public synchronized void createTables(SQLiteDatabase db) {
		for (TableDefinition table : getTables()) {
			db.execSQL(table.getCreateSql());
			// Called from the constructor, onCreate runs inside the same transaction, right after
			// its own table's CREATE.
			table.onCreate(db);
		}
	}

	public synchronized void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableDefinition table : getTables()) {
			// Steps run table by table in registration order, not sorted by version across tables;
			// a failing statement is logged and skipped, and the version is still raised
			// afterwards.
			for (MigrationStep step : table.getStepsAfter(oldVersion)) {
				try {
					db.execSQL(step.getSql());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		return openWithRetry(SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * As SQLiteOpenHelper's: the same writable database, read-only only when it cannot be opened
	 * for writing. Callers write through it (temp track points, tracks, profiles, way points).
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = openWithRetry(SQLiteDatabase.OPEN_READWRITE);
		return db != null ? db : openWithRetry(SQLiteDatabase.OPEN_READONLY);
	}

}

/*
 * Holds the two process-wide database helpers, which are created once in init, and hands out
 * readable or writable handles from them. Callers get null before init, and for signs also when
 * the app info reports that signs are unsupported.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Databases {
	private static AdventuresDbHelper adventuresDb;
	private static SignsDbHelper signsDb;
	
	public static void init(Context context) {
		if (adventuresDb == null)
			adventuresDb = AdventuresDbHelper.create(context);
		// The signs helper is created only for apps that support signs. Repeated init calls keep
		// the existing helpers.
		if (signsDb == null && AppBase.getAppInfo().isSupportsSigns()) 
			signsDb = SignsDbHelper.create(context);
	}
	
	public static SQLiteDatabase adventuresWritable() {
		return adventuresDb == null ? null : adventuresDb.getWritableDatabase();
	}
	
	public static SQLiteDatabase adventuresReadable() {
		return adventuresDb == null ? null : adventuresDb.getReadableDatabase();
	}
	
	public static SignsDbHelper signsDbHelper() {
		return signsDb;
	}
	
	public static SQLiteDatabase signsReadable() {
		// Support is checked again on every call, not only at init.
		return AppBase.getAppInfo().isSupportsSigns() && signsDb != null ? signsDb.getReadableDatabase() : null;
	}
	
	public static SQLiteDatabase signsWritable() {
		return AppBase.getAppInfo().isSupportsSigns() && signsDb != null ? signsDb.getWritableDatabase() : null;
	}
	
	/**
	 * This closes nothing itself. It resets pending sign track ids to 0 through clearTrackIds and
	 * ignores any failure.
	 */
	public static void closeSigns() {
		if (signsDb != null) {
			try {
				signsDb.clearTrackIds();
			} catch (Exception ex) {
				// don't care
			}
		}
	}
}

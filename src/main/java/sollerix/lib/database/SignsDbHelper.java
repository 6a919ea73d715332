/*
 * Declares the "signs" database at version 5 with its four tables, built once and then reused. It
 * also reassigns signs whose track_id is -1.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableList;
import sollerix.lib.jsonsql.VersionedDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SignsDbHelper extends VersionedDatabase {
	
	private SignsDbHelper(Context context) {
		super("signs", 5);
	}
	
	public static SignsDbHelper create(Context context) {
		return new SignsDbHelper(context);
	}
	
	private TableList tables;
	
	@Override
	protected TableList getTables() {
		if (tables == null) {
			tables = new TableList();
			tables.add(new SignsTable());
			tables.add(new SignItemsTable());
			tables.add(new AutocompleteTable());
			tables.add(new SignPathsTable());
		}
		return tables;
	}
	
	public void assignTrackId(long trackId) {
		SQLiteDatabase db = super.getWritableDatabase();
		// Only rows still marked -1 are changed, so signs already tied to a track keep their id.
		// The helper's own handle is closed afterwards.
		db.execSQL("update signs set track_id = " + trackId + " where track_id = -1");
		db.close();
	}
	
	public void clearTrackIds() {
		// Uses 0 as the replacement id for pending signs.
		assignTrackId(0);
	}
}

/*
 * Defines the sign_paths table, a fixed set of numbered path slots that each hold a text value.
 * The slots are seeded when the table is created.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SignPathsTable extends TableDefinition {
	/**
	 * The number of slots inserted by onCreate.
	 */
	final private int pathCount = 20;
	
	public SignPathsTable(){
		super("sign_paths");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("path_number NUMBER, ");
		sb.append("path_sub TEXT )");
		sb.append(";");
		return sb.toString();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The loop inserts rows with path_number 1 to 20 inclusive, each with an empty path_sub,
		// so slot numbers start at 1.
		for (int page = 1; page < (1 + pathCount); page++) {
			ContentValues cv = new ContentValues();
			cv.put("path_number", page);
			cv.put("path_sub", "");
			db.insert("sign_paths", null, cv);
		}
	}
}

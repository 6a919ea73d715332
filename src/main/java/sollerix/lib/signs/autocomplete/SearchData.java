/*
 * Stores native/English entry pairs in the signs database's autocomplete table and finds them by
 * prefix. saveEntry upper-cases both texts and inserts the pair only when no row has the same two
 * upper-cased values. search upper-cases the query, runs a LIKE prefix match on the chosen
 * language's upper-case column, ordered by its original text, and copies the rows into an
 * in-memory cursor wrapped in a SearchAdapter.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.database.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class SearchData {

	public static enum SearchType { Native, English}

	private String lastQuery = "";
	private Locale locale = Locale.getDefault();
	/**
	 * The first %s is the column matched against the pattern, the second the column to sort by.
	 */
	private String queryTemplate = "select * from autocomplete where %s like ? order by %s";
	private MatrixCursor cursor;
	private SearchType searchType;
	
	public static void saveEntry(String native_entry, String en_entry) {
		if (native_entry == null) native_entry = "";
		if (en_entry == null) en_entry = "";

		// A null entry counts as empty; a pair with both sides empty is never stored, while a pair
		// with one empty side is stored with an empty string.
		if (native_entry.length() == 0 && en_entry.length() == 0) return; 

		// controleren of invoer al voorkomt 
		Locale locale = Locale.getDefault();
		String nat_upper = native_entry.toUpperCase(locale);
		String en_upper = en_entry.toUpperCase(locale);
		
		SQLiteDatabase db = Databases.signsReadable();
		boolean already_exists = false;

		// Both upper-case columns must match, so "Ab"/"cd" and "AB"/"CD" count as the same pair.
		Cursor dbCursor = db.rawQuery("select _id from autocomplete where nat_upper = ? and en_upper = ?", new String[] { nat_upper, en_upper });
		if (dbCursor.getCount() > 0) already_exists = true;
		db.close();
		
		if (!already_exists) {
			// The insert uses its own writable handle, opened after the read handle is closed.
			SQLiteDatabase writedb = Databases.signsWritable();
			ContentValues values = new ContentValues();
			values.put("nat_normal", native_entry);
			values.put("nat_upper", nat_upper);
			values.put("en_normal", en_entry);
			values.put("en_upper", en_upper);
			writedb.insert("autocomplete", null, values);
			writedb.close();
		}	
	}
	
	public SearchAdapter search(Context context, String query, SearchType searchType) {
		if (query == null)  query = "";
		// Upper-casing with the same default locale used when saving lets the match on the *_upper
		// columns ignore case.
		query = query.toUpperCase(locale);
		SearchAdapter adapter;

		if (cursor == null || this.searchType != searchType || !lastQuery.equals(searchType)) {

			String[] listCursorFields = new String[] { 
				"nat_normal", 
				"en_normal", 
				"nat_upper", 
				"en_upper", 
				"_id"
				};
			// Column order matters: SearchAdapter.bindView reads positions 0 and 1 as native and
			// English text.
			cursor = new MatrixCursor(listCursorFields);

			// An empty or null query skips the database and yields an empty cursor, so no
			// suggestions are shown.
			if (query.length() > 0) {
				SQLiteDatabase db = Databases.signsReadable();
				
				// For a Native search with query "ab", this runs "select * from autocomplete where
				// nat_upper like ? order by nat_normal" with argument "AB%".
				Cursor dbCursor = db.rawQuery(
					String.format(queryTemplate, 
					(searchType == SearchType.Native ? "nat_upper" : "en_upper"), 
					(searchType == SearchType.Native ? "nat_normal" : "en_normal")),
					new String[] { query + "%" });
					
			     while (dbCursor.moveToNext()) {
			    	 // Columns are copied by name, so the table's own column order does not
			    	 // matter; _id is carried as a string.
			    	 cursor.addRow(new Object[] { 
			    			 dbCursor.getString(dbCursor.getColumnIndex(listCursorFields[0])),
			    			 dbCursor.getString(dbCursor.getColumnIndex(listCursorFields[1])),
			    			 dbCursor.getString(dbCursor.getColumnIndex(listCursorFields[2])),
			    			 dbCursor.getString(dbCursor.getColumnIndex(listCursorFields[3])),
			    			 dbCursor.getString(dbCursor.getColumnIndex(listCursorFields[4])) });
			     }
			} // eof if
			adapter = new SearchAdapter(context, cursor, searchType);
		} else {
			adapter = new SearchAdapter(context, cursor, searchType); 
		}		
		return adapter;
	}
	
	
	
}

/*
 * Keeps past search queries of one search type in a sorted in-memory list, backed by the search
 * table reached through Databases. The constructor loads and sorts the stored values. addEntry
 * lowercases a query and records it as the last query; a new, non-empty query is also added to the
 * list and inserted as a row. filter wraps the entries that start with the lowercased query in a
 * MatrixCursor for a SearchAdapter.
 */
package sollerix.lib.search;

import sollerix.lib.database.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchHistory {
    private ArrayList<String> history;
    private String searchType;
    private String lastQuery = "";
    private Locale locale;

    public SearchHistory(String type) {
        searchType = type;
        locale = Locale.getDefault();
        history = loadEntries();
        Collections.sort(history, new StringComparator());
    }

    /**
     * Plain String ordering, so entries sort by character code and case-sensitively.
     */
    private class StringComparator implements Comparator {
        public int compareStrings(String str1, String str2) {
            return str1.compareTo(str2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareStrings((String)o1, (String)o2);
        }
    }

    /**
     * Deletes rows of every search type; lists already loaded into SearchHistory instances keep
     * their entries.
     */
    public static void clearAll() {
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL("delete from search");
        db.close();
    }

    public SearchAdapter filter(Context context, String query) {
        // CursorAdapter needs an _id column, and each row's id is the entry's index in the sorted
        // list.
        String[] columns = {"_id", "query"};
        if (query == null) query = "";
        query = query.toLowerCase(locale);
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        for (int i = 0; i < history.size(); i += 1) {
            String entry = history.get(i);
            // An empty query matches every entry; entries loaded from the database are compared as
            // stored, without lowercasing.
            if (entry.startsWith(query))
                matrixCursor.addRow(new Object[] {i, entry});
        }
        return new SearchAdapter(context, matrixCursor);
    }

    public String addEntry(String query)
    {
        if (query == null) query = "";
        query = query.toLowerCase(locale);
        // lastQuery is updated even when the query is empty or already present, and a duplicate
        // returns before any database write.
        lastQuery = query;
        for (String existing : history) {
            if (existing.equals(query))
                return query;
        }
        if (query.length() > 0) {
            history.add(query);
            // Sorting again after each add keeps filter results in alphabetical order.
            Collections.sort(history, new StringComparator());
            SQLiteDatabase db = Databases.adventuresWritable();
            ContentValues values = new ContentValues();
            values.put("search_type", searchType);
            values.put("search_value", query);
            db.insert("search", null, values);
            db.close();
        }
        return query;
    }

    public ArrayList<String> loadEntries() {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = Databases.adventuresReadable();
        Cursor cursor = db.rawQuery("select search_value from search where search_type = ?",
                new String[] {String.valueOf(searchType)});
        while (cursor.moveToNext())
            list.add(cursor.getString(0));
        cursor.close();
        db.close();
        return list;
    }

    public String getLastQuery() {
        return lastQuery;
    }
}

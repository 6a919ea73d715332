/*
 * List of CategoryInfo, loaded either from every row of poi_group or from a JSON object of
 * category blocks. update and save act on the database once per listed category. update deletes
 * rows with the same group key and save inserts one row per entry, so update followed by save
 * replaces stored categories instead of adding duplicates. find looks a category up by group key.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Custom POI categories, read from the poi_group table or from the "poi_groups" block of the
 * adventure list, where each key is the group key.
 */
public class CategoryRegistry extends ArrayList<CategoryInfo> {

    /**
     * Loads all stored categories.
     */
    public CategoryRegistry() {
        SQLiteDatabase db = Databases.adventuresWritable();
        // Without a database the list stays empty.
        if (db == null) return;
        Cursor cursor = db.rawQuery("select * from poi_group", null);
        while (cursor.moveToNext()) {
            super.add(new CategoryInfo(cursor));
        }
        cursor.close();
        db.close();
    }

    public CategoryRegistry(JSONObject json) {
        if (json == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key whose value is not a JSON object, or whose CategoryInfo fails to build, is
            // skipped.
            try {
                super.add(new CategoryInfo(key, json.getJSONObject(key)));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Null when no category has that group key.
     */
    public CategoryInfo find(String groupKey) {
        for (CategoryInfo info : this) {
            // Linear scan; with duplicate keys the first match wins, and a null groupKey never
            // matches.
            if (info.getName().equals(groupKey)) return info;
        }
        return null;
    }

    /**
     * Removes the stored rows of the categories in this list, so that save stores them anew.
     */
    public void update() {
        SQLiteDatabase db = Databases.adventuresReadable();
        if (db == null) return;
        for (CategoryInfo info : this) {
            db.delete("poi_group", "group_key = ?", new String[]{ info.getName() });
        }
        db.close();
    }

    public void save() {
        SQLiteDatabase db = Databases.adventuresReadable();
        if (db == null) return;
        for (CategoryInfo info : this) {
            db.insert("poi_group", null, info.toContentValues());
        }
        db.close();
    }
}

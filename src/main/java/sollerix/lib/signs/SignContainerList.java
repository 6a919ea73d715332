/*
 * Builds a grouped summary of the top-level rows of the signs table (parent = 0). Each row is
 * classed as Adventure when adv_id is positive, otherwise as Track when track_id is positive,
 * otherwise as Alone, and its name is looked up in the adventures database. Rows that share an
 * adventure or track id collapse into one entry whose count is raised, and all Alone rows collapse
 * into a single entry. The constructor does all the work and drops containers that stay empty
 * before it returns.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SignContainerList extends ArrayList<SignContainer> {

    /**
     * One container is created per ContainerType value before the scan, so findContainer finds
     * every type while rows are grouped; empty ones are pruned only at the end.
     */
    public SignContainerList() {
        // init list
        for (SignContainer.ContainerType type : SignContainer.ContainerType.values())
            super.add(new SignContainer(type));

        // fill it
        final SQLiteDatabase signsDb = Databases.signsReadable();
        final SQLiteDatabase advDb = Databases.adventuresReadable();
        final String nameColumn = AdventuresTable.defaultNameColumn();

        // Ids that already have an entry; a repeated id raises the existing entry's count instead
        // of adding a second entry.
        final List<Long> advixes = new ArrayList<Long>();
        final List<Long> tixes = new ArrayList<Long>();

        final Cursor cursor = signsDb.rawQuery("select * from signs where parent = 0", null);
        while (cursor.moveToNext()) {
            final SignEntry entry = new SignEntry();

            // adv_id is checked first, so a row with both a positive adv_id and a positive
            // track_id counts only as an adventure.
            final long advId = cursor.getLong(cursor.getColumnIndex("adv_id"));
            if (advId > 0) {
                boolean exists = false;
                for (long v : advixes)
                    if (v == advId) {
                        exists = true;
                        break;
                    }
                if (exists) {
                    // continue skips the grouping step below, so a repeated row adds only to the
                    // count; three rows with adv_id 7 give one entry with count 3.
                    findContainer(SignContainer.ContainerType.Adventure).findById(advId).increment();
                    continue;
                } else {
                    advixes.add(advId);

                    entry.setId(advId);
                    entry.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
                    entry.setSelected(cursor.getInt(cursor.getColumnIndex("selected")) != 0);
                    entry.setType(SignContainer.ContainerType.Adventure);
                    // Name from the adventures table matched on tn_id, using the column that
                    // AdventuresTable.defaultNameColumn picks; an empty string when no row
                    // matches.
                    entry.setName(queryFirstString(advDb, "adventures", nameColumn, "tn_id", advId));
                }
            } else {
                final long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
                if (trackId > 0) {
                    boolean exists = false;
                    for (long v : tixes)
                        if (v == trackId) {
                            exists = true;
                            break;
                        }
                    if (exists) {
                        findContainer(SignContainer.ContainerType.Track).findById(trackId).increment();
                        continue;
                    }
                    else {
                        tixes.add(trackId);

                        entry.setId(trackId);
                        entry.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
                        entry.setSelected(cursor.getInt(cursor.getColumnIndex("selected")) != 0);
                        entry.setType(SignContainer.ContainerType.Track);
                        // Track names come from the tracks table of the same adventures database,
                        // matched on _id.
                        entry.setName(queryFirstString(advDb, "tracks", "name", "_id", trackId));
                    }
                }
            }

            // 3 main groups from entries: adventures, tracks, alone
            final SignContainer container = findContainer(entry.getType());
            // An entry that reached here untouched still has its default Alone type. Only the
            // first such entry is kept, renamed to the shared resource text and forced visible and
            // unselected; later ones only raise its count.
            if (entry.getType() == SignContainer.ContainerType.Alone) {
                if (container.size() == 0) {
                    entry.setVisible(true);
                    entry.setSelected(false);
                    entry.setName(AppBase.getAppContext().getString(R.string.signs_type_alone_text));
                    container.add(entry);
                } else {
                    findContainer(SignContainer.ContainerType.Alone).get(0).increment();
                }
            } else {
                container.add(entry);
            }
        }
        cursor.close();
        signsDb.close();
        advDb.close();

        // After pruning, findContainer returns null for any type that had no rows.
        removeEmptyContainers();
    }

    /**
     * Builds the query text by concatenation and returns the first column of the first matching
     * row, or "" when there is none; the cursor is closed before returning.
     */
    private String queryFirstString(final SQLiteDatabase db, final String table, final String column, final String idColumn, final long id) {
        final Cursor cursor = db.rawQuery("select " + column + " from " + table + " where " + idColumn + " = " + id, null);
        final String result = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return result;
    }

    /**
     * The scan restarts after every removal because removing inside the for-each would throw
     * ConcurrentModificationException; each pass removes at most one empty container.
     */
    private void removeEmptyContainers() {
        boolean removed;
        do {
            removed = false;
            for (SignContainer container : this)
                if (container.size() == 0) {
                    remove(container);
                    removed = true;
                    break;
                }
        } while (removed);
    }

    /**
     * Linear search by type that returns the first match, or null once that type's container has
     * been pruned.
     */
    public SignContainer findContainer(SignContainer.ContainerType type) {
        SignContainer result = null;
        for (SignContainer container : this)
            if (type == container.getType()) {
                result = container;
                break;
            }
        return result;
    }
}

/*
 * Loads every row of sign_paths, ordered by number and then suffix, as soon as it is constructed.
 */
package sollerix.lib.signs;

import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SignPathList extends ArrayList<SignPath> {

    public SignPathList() { this.reload(); }

    /**
     * Clears and refills the list from the signs database, opening and closing a readable
     * connection on each call, so earlier SignPath objects and their checked flags are replaced.
     */
    public void reload() {
        super.clear();

        final SQLiteDatabase db = Databases.signsReadable();
        final Cursor cursor = db.rawQuery("select * from sign_paths order by path_number, path_sub", null);
        final int idxId = cursor.getColumnIndex("_id");
        final int idxNum = cursor.getColumnIndex("path_number");
        final int idxSub = cursor.getColumnIndex("path_sub");
        while (cursor.moveToNext()) {
            super.add(new SignPath(cursor.getLong(idxId), cursor.getInt(idxNum), cursor.getString(idxSub)));
        }
        cursor.close();

        db.close();
    }

}

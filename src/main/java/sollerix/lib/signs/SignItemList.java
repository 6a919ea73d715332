/*
 * A list of SignItem with helpers to fill it from the sign_items table and to filter it by
 * direction.
 */
package sollerix.lib.signs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SignItemList extends ArrayList<SignItem> {

	/**
	 * Appends every item of the sign in sort_pos order without clearing the list first. A null
	 * database or a signId of 0 leaves the list unchanged, and the caller keeps ownership of the
	 * database.
	 */
	public void loadBySign(SQLiteDatabase database, long signId) {

		if (database != null && signId != 0) {

			String query = "select * from sign_items where sign_id = " + signId
					+ " order by sort_pos";
			Cursor cursor = database.rawQuery(query, null);
			while (cursor.moveToNext()) {
				super.add(new SignItem(cursor));
			}
			cursor.close();

		}

	}

	/**
	 * Returns a new list holding the same item objects whose direction matches, in the same order;
	 * it is empty when none match.
	 */
	public SignItemList findByDirection(Sign.Direction direction) {

		SignItemList result = new SignItemList();
		for (SignItem item : this) {
			if (item.getDirection() == direction) {
				result.add(item);
			}
		}
		return result;

	}

}

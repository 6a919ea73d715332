/*
 * A list of Sign with static loaders for top-level signs (parent 0) and lookups by direction and
 * id. The static loaders open and close their own readable handle from Databases, while
 * loadChildren uses the handle passed in and leaves it open.
 */
package sollerix.lib.signs;

import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SignList extends ArrayList<Sign> {

	public static SignList loadRoots() {

		SignList list = new SignList();
		SQLiteDatabase dbSigns = Databases.signsReadable();
		Cursor cursor = dbSigns
				.rawQuery("select * from signs where parent = 0", null);
		while (cursor.moveToNext()) {
			list.add(new Sign(cursor));
		}
		cursor.close();
		dbSigns.close();
		return list;
	}

	/**
	 * Chooses the container key the same way as SignExpandableAdapter: the adventure id, the track
	 * id, or for any other type the signs tied to neither.
	 */
	public static SignList loadByContainer(SignContainer.ContainerType type, long id) {

		SignList list = new SignList();

		String query;
		if (type == SignContainer.ContainerType.Adventure) {
			query = "select * from signs where parent = 0"
					+ " and adv_id = " + id;
		} else if (type == SignContainer.ContainerType.Track) {
			query = "select * from signs where parent = 0"
					+ " and track_id = " + id;
		} else {
			query = "select * from signs where parent = 0"
					+ " and adv_id = 0" + " and track_id = 0";
		}

		SQLiteDatabase dbSigns = Databases.signsReadable();
		Cursor cursor = dbSigns.rawQuery(query, null);
		while (cursor.moveToNext()) {
			list.add(new Sign(cursor));
		}
		cursor.close();
		dbSigns.close();
		return list;
	}

	/**
	 * Converts the angle with Sign.Direction.fromAngle, then searches as findByDirection does.
	 */
	public Sign findByDirectionValue(int degrees) {
		return findByDirection(Sign.Direction.fromAngle(degrees));
	}

	/**
	 * Direction Null never matches and returns null; otherwise the first sign in list order wins,
	 * and null means none matched.
	 */
	public Sign findByDirection(Sign.Direction direction) {
		if (direction != Sign.Direction.Null) {
			for (Sign sign : this) {
				if (sign.getDirection() == direction) {
					return sign;
				}
			}
		}
		return null;
	}

	/**
	 * Skips the item when a sign with the same id is already present; the lock covers only this
	 * method, not other list operations.
	 */
	public synchronized void addUnique(Sign item) {
		for (Sign sign : this) {
			if (sign.getId() == item.getId()) {
				return;
			}
		}
		super.add(item);
	}

	/**
	 * Each child row is completed by Sign.load on the same database before it is added; a null db
	 * or an id of 0 does nothing.
	 */
	public void loadChildren(SQLiteDatabase db, long id) {
		if (db != null && id != 0) {
			String query = "select * from signs where parent = " + id;
			Cursor cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				Sign sign = new Sign(cursor);
				super.add(sign.load(db));
			}
			cursor.close();
		}
	}

	/**
	 * Unlike findByDirection, Null is compared here like any other value.
	 */
	public boolean containsDirection(Sign.Direction direction) {
		for (Sign sign : this) {
			if (sign.getDirection() == direction) {
				return true;
			}
		}
		return false;
	}
}

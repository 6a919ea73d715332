/*
 * Holds one entry of a sign and maps it to and from a row of the sign_items table. load fills the
 * fields from a cursor positioned on a row, and save writes them back. save inserts when rowId is
 * zero and otherwise updates the row with that _id, so a saved item keeps its row id for later
 * saves.
 */
package sollerix.lib.signs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SignItem {

	private long rowId;
	private long signId;
	private Sign.Direction direction;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private int icon;
	private String paths = "";
	/**
	 * Used as the ordering column when SignItemList.loadBySign reads the items of a sign.
	 */
	private int sortPos;

	private boolean flag;

	public SignItem() {
	}

	public SignItem(Sign.Direction direction) {
		this.direction = direction;
	}

	/**
	 * The cursor must already be on a row; a null cursor leaves every field at its default,
	 * including a null direction.
	 */
	public SignItem(Cursor cursor) {
		load(cursor);
	}

	/**
	 * On insert, the id returned by SQLiteDatabase.insert becomes rowId, so the next call updates
	 * that same row. direction must be set, because its id is written.
	 */
	public long save(SQLiteDatabase database) {

		ContentValues values = new ContentValues();
		values.put("sign_id", signId);
		values.put("direction", direction.getId());
		values.put("name_nat", nameNat);
		values.put("name_en", nameEn);
		values.put("comment", comment);
		values.put("icon", icon);
		values.put("paths", paths);
		values.put("sort_pos", sortPos);

		if (rowId == 0) {
			rowId = database.insert("sign_items", null, values);
		} else {
			database.update("sign_items", values, "_id=" + rowId, null);
		}

		return rowId;
	}

	public Sign.Direction getDirection() {
		return direction;
	}

	public void load(Cursor cursor) {
		if (cursor != null) {
			// Columns are looked up by name, so the query must return every column read here; the
			// stored direction id is turned back into an enum by Sign.Direction.fromId.
			rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			signId = cursor.getLong(cursor.getColumnIndex("sign_id"));
			direction = Sign.Direction.fromId(cursor.getInt(cursor
					.getColumnIndex("direction")));
			nameNat = cursor.getString(cursor.getColumnIndex("name_nat"));
			nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
			comment = cursor.getString(cursor.getColumnIndex("comment"));
			icon = cursor.getInt(cursor.getColumnIndex("icon"));
			paths = cursor.getString(cursor.getColumnIndex("paths"));
			sortPos = cursor.getInt(cursor.getColumnIndex("sort_pos"));
		}
	}

	public void setNameNat(String nameNat) {
		this.nameNat = nameNat;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public long getRowId() {
		return rowId;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public int getIcon() {
		return icon;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNameNat() {
		return nameNat;
	}

	public void setPaths(String paths) {
		this.paths = paths;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getComment() {
		return comment;
	}

	public String getPaths() {
		return paths;
	}

	public int getSortPos() {
		return sortPos;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setSignId(long signId) {
		this.signId = signId;
	}


}

/*
 * Maps one htmlpois row to a plain object. The three-argument constructor opens the readable
 * adventures database, looks the row up by poi id or else by exact coordinates, and closes it
 * again; parse turns a string such as "12.5/40.1" into that lookup. save writes the fields back,
 * inserting or updating by rowId, and getName picks the name for the device language. The caller
 * owns the database passed to save; only the constructor opens and closes one.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * A point of interest read from or saved to htmlpois. rowId 0 means it has no stored row yet.
 */
@SuppressLint("DefaultLocale")
public class HtmlPoi {
	private double lat;
	private double lon;
	private String nameLocal;
	private String nameEn;
	private String poiId = "";
	/**
	 * Database _id of the row, 0 when there is none; set by readCursor and by save after an
	 * insert.
	 */
	private long rowId;
	
	public HtmlPoi() {
		// Every field starts empty with rowId 0, so save on a new object inserts.
		assign(0, 0, "", "", 0, "");
	}
	
	/**
	 * Loads the matching row. When nothing matches, the object keeps the given coordinates and id
	 * with rowId 0, so save inserts it.
	 */
	public HtmlPoi(double lat, double lon, String poiId) {
		// The database is closed here, and loadFromDb closes its cursor, so the object holds
		// neither afterwards.
		SQLiteDatabase db = Databases.adventuresReadable();
		loadFromDb(db, lat, lon, poiId);
		db.close();
	}
	
	private void assign(double lat, double lon, String nameLocal, String nameEn, long rowId, String poiId) {
		this.lat = lat;
		this.lon = lon;
		this.rowId = rowId;
		this.nameLocal = (nameLocal == null ? "" : nameLocal);
		this.nameEn = (nameEn == null ? "" : nameEn);
		this.poiId = (poiId == null ? "" : poiId);
	}
	
	private void loadFromDb(SQLiteDatabase db, double lat, double lon, String poiId) {
		Cursor cursor;
		// Set first so the id survives the early return below.
		this.poiId = poiId;
		// A non-empty poi id takes precedence over coordinates.
		if (poiId != null && poiId.length() != 0) {
			cursor = db.rawQuery("select * from htmlpois where poi_id = ?", new String[] { poiId });
		} else {
			// Without an id, a zero latitude or longitude skips the lookup and leaves every field
			// except poiId at its default; the names stay null.
			if (lat == 0.0 || lon == 0.0)
				return;
			// Stored coordinates must equal these doubles exactly to match.
			cursor = db.rawQuery("select * from htmlpois where lat = " + Double.toString(lat) + " and lon = " + Double.toString(lon), null);
		}
		if (cursor.moveToFirst()) {
			// Only the first matching row is used; any further matches are ignored.
			readCursor(cursor);
		} else {
			// With no match the lookup values are kept, with empty names and rowId 0.
			assign(lat, lon, "", "", 0, poiId);
		}
		cursor.close();
	}
	
	/**
	 * A string without '/' is taken whole as a poi id; otherwise the first two parts are parsed as
	 * numbers. Returns null for null input or for a string that splits into nothing, such as "/".
	 */
	public static HtmlPoi parse(String s) {
		HtmlPoi poi = null;
		if (s != null) {
			// split drops trailing empty strings, so "abc/" yields one part and is kept whole as
			// the id "abc/".
			String[] vals = s.split("/");
			if (vals.length >= 1) {
				double lat = 0;
				double lon = 0;
				String poiId = "";
				if (vals.length == 1) {
					poiId = s.trim();
				} else {
					// The first part is the longitude and the second the latitude: "12.5/40.1"
					// gives lon 12.5 and lat 40.1. Further parts are ignored, and "/40.1" gives
					// lon 0, which then skips the lookup.
					lon = parseCoordinate(vals[0]);
					lat = parseCoordinate(vals[1]);
				}
				poi = new HtmlPoi(lat, lon, poiId);
			}
		}
		return poi;
	}
	
	private static double parseCoordinate(String s) {
		double result = 0;
		// Any parse failure, null included, yields 0, which the lookup treats as no coordinate.
		try { result = Double.parseDouble(s); } catch (Exception ex) { }
		return result;
	}
	
	/**
	 * Columns are looked up by name, so the column order of select * does not matter. A null name
	 * or poi_id column becomes "" through assign.
	 */
	public void readCursor(Cursor cursor) {
		assign(
			cursor.getDouble(cursor.getColumnIndex("lat")),
			cursor.getDouble(cursor.getColumnIndex("lon")),
			cursor.getString(cursor.getColumnIndex("name_local")),
			cursor.getString(cursor.getColumnIndex("name_en")),
			cursor.getLong(cursor.getColumnIndex("_id")),
			cursor.getString(cursor.getColumnIndex("poi_id"))
		);
	}
	
	/**
	 * rowId 0 inserts and keeps the new row id (-1 if the insert fails); any other value updates
	 * that row. app_id is always set to the current app.
	 */
	public void save(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("name_local", nameLocal);
		cv.put("name_en", nameEn);
		cv.put("poi_id", poiId);
		cv.put("app_id", AppBase.getAppId());
		if (rowId == 0) {
			// rowId becomes the new row id, so a second save updates instead of inserting again.
			rowId = db.insert("htmlpois", null, cv);
		} else {
			// Only the row with this _id is changed; if that row no longer exists, nothing is
			// written.
			db.update("htmlpois", cv, "_id=" + rowId, null);
		}
	}
	
	public String getPoiId() {
		return poiId;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public boolean hasName() {
		// getName returns null only when both names are null, which can happen after a skipped
		// lookup.
		String name = getName();
		return name != null && name.length() != 0;
	}
	
	/**
	 * English speakers get nameEn with nameLocal as the fallback. Every other language gets
	 * nameLocal first.
	 */
	public String getName() {
		String name;
		// The language is checked on every call, so a locale change takes effect without
		// reloading. Example: with language "de", an empty nameLocal and nameEn "Castle", the
		// result is "Castle".
		if (Locale.getDefault().getLanguage().toLowerCase().equals("en")) {
			name = nameEn;
			if (name == null || name.length() == 0)
				name = nameLocal;
		} else {
			name = nameLocal;
			if (name == null || name.length() == 0)
				name = nameEn;
		}
		return name;
	}
	
	public void setNameLocal(String name) {
		nameLocal = (name == null ? "" : name);
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setNameEn(String name) {
		nameEn = (name == null ? "" : name);
	}
	
	public double getLon() {
		return lon;
	}
	
	
}

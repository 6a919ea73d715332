/*
 * Collects POI names scraped from two info HTML files and merges English and local names into
 * HtmlPoi entries. Each entry is keyed either by id or by coordinates. The whole set then replaces
 * the htmlpois rows for the current app. reload runs the read, parse and save sequence on an
 * AsyncTask background thread: the non-local file first, then the local one, then saveAll.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.help.ActivityAppInfo;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class PoiList extends ArrayList<HtmlPoi> {

	private double parseCoord(String s) {
		double result = 0;
		// Text that cannot be parsed becomes 0.
		try { result = Double.parseDouble(s); } catch (Exception ex) { }
		return result;
	}
	
	public HtmlPoi findByCoords(double lat, double lon) {
		for (HtmlPoi poi : this) {
			// Uses exact double equality, so a match needs the same parsed values.
			if (poi.getLat() == lat && poi.getLon() == lon)
				return poi;
		}
		return null;
	}
	
	public HtmlPoi findById(String poiId) {
		for (HtmlPoi poi : this) {
			if (poi.getPoiId().equals(poiId))
				return poi;
		}
		return null;
	}
	
	/**
	 * key is either a poi id (no '/') or two coordinates joined by '/'. A match found by id
	 * loses its coordinates and a match found by coordinates loses its id; with no match, a new
	 * entry is added.
	 */
	public void putName(String key, String value, boolean local) {
		if (key == null)
			return;
		// For "12.5/40.1" the first part is the longitude (12.5) and the second is the latitude
		// (40.1). Any parts after the second are ignored.
		String[] vals = key.split("/");
		// A key such as "/" splits into zero elements and is skipped.
		if (vals.length < 1)
			return;
		HtmlPoi poi;
		double lat = 0;
		double lon = 0;
		String poiId = "";
		if (vals.length == 1) {
			poiId = key;
			poi = findById(key);
			if (poi != null) {
				poi.setLat(0);
				poi.setLon(0);
			}
		} else {
			lon = parseCoord(vals[0]);
			lat = parseCoord(vals[1]);
			poi = findByCoords(lat, lon);
			if (poi != null)
				poi.setPoiId("");
		}
		// The new entry keeps whichever of id or coordinates was given; the other stays at "" or
		// 0.
		if (poi == null) {
			poi = new HtmlPoi();
			poi.setLat(lat);
			poi.setLon(lon);
			poi.setPoiId(poiId);
			add(poi);
		}
		if (local) {
			poi.setNameLocal(value);
		} else {
			poi.setNameEn(value);
		}
	}
	
	public void parseHtml(String html, boolean local) {
		for (;;) {
			// Each pass consumes html from the front. The key runs from just after the
			// 15-character marker `<div id="start_` up to the next quote.
			int p1 = html.indexOf("<div id=\"start_");
			if (p1 < 0)
				break;
			int quote = html.indexOf("\"", p1 + 15);
			if (quote < 0)
				break;
			String key = html.substring(p1 + 15, quote);
			String endTag = "<br id=\"end_" + key;
			// The search for the matching end marker starts inside the start tag. If either marker
			// is missing, the loop stops and the rest of the text is dropped.
			int p2 = html.indexOf(endTag, p1 + 15);
			if (p2 < 0)
				break;
			// The stored name HTML includes the start tag and stops just before the end marker.
			String nameHtml = html.substring(p1, p2);
			// The remaining text starts at the end marker, so the next search starts past this
			// entry.
			html = html.substring(p2);
			if (key.length() == 0) {
				String url = "<a href=\"poi://";
				int p3 = nameHtml.indexOf(url);
				if (p3 > 0) {
					p3 += url.length();
					int p4 = nameHtml.indexOf("\"", p3);
					key = nameHtml.substring(p3, p4);
				}
			}
			putName(key, nameHtml, local);
		}
	}
	
	/**
	 * The current app's rows are deleted before every entry is inserted again, so the table
	 * mirrors this list.
	 */
	public void saveAll() {
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("delete from htmlpois where app_id = '" + AppBase.getAppId() + "'");
		for (HtmlPoi poi : this) 
			poi.save(db);
		db.close();
	}
	
	@SuppressWarnings("rawtypes")
	private static class PoiLoadTask extends AsyncTask {
		protected Void loadPoiFiles(Void... param) {
			PoiList main = new PoiList();
			File f = ActivityAppInfo.findInfoFile(AppBase.getAppContext(), false);
			if (f != null && f.exists()) {
				String html = ActivityAppInfo.readFileText(f);
				main.parseHtml(html, false);
			}
			f = ActivityAppInfo.findInfoFile(AppBase.getAppContext(), true);
			if (f != null && f.exists()) {
				String html = ActivityAppInfo.readFileText(f);
				main.parseHtml(html, true);
			}
			main.saveAll();
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPoiFiles();
		}
	}
	
	public static void reload() {
		new PoiLoadTask().execute();
	}
}

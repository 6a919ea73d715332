/*
 * Imports a downloaded adventure package from a JSON file into local storage. Entries under "advs"
 * are parsed against the readable adventures database, which is closed before the rest is read.
 * "extent" becomes a box, and "poi_groups" and "pois" are each updated and saved. The returned
 * list is rebuilt from the same file and sorted, and its ids and the extent go to Preferences. The
 * result is null when the file gives no JSON or the list is empty.
 */
package sollerix.lib.download;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.SortedIntStringList;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.CategoryRegistry;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdventureLoader
{
	/**
	 * Pairs the sorted list with the extent, which is null when the JSON has no usable extent.
	 */
	public static class LoadResult
	{
		private AdventureList adventures=null;
		private GeoBoundingBox extent=null;

		private LoadResult(AdventureList adventures, GeoBoundingBox extent)
		{
			this.adventures = adventures;
			this.extent = extent;
		}

		public AdventureList getAdventures() { return adventures; }
		public GeoBoundingBox getExtent() { return extent; }
	}

	public static LoadResult load(File f)
	{
		LoadResult result = null;
		JSONObject json = BaseModel.readJsonFile(f);
		if (json != null)
		{
			ArrayList<Adventure> advs = new ArrayList<Adventure>();
			SQLiteDatabase db = Databases.adventuresReadable();
			JSONObject e = (JSONObject)getValue(json,"advs");
			if(e!=null)
			{
				// Keys are visited in the order SortedIntStringList yields, not the JSONObject's
				// own order.
				SortedIntStringList sortedNamed = new SortedIntStringList(e.keys());
				for(String key : sortedNamed)
				{
					try
					{
						// An entry that throws while being read is skipped and the loop goes on;
						// only adventures with a positive TnId are kept.
						JSONObject adventure_json = (JSONObject)e.get(key);
						Adventure adv = new Adventure(db, adventure_json);
						if (adv.getTnId() > 0)
							advs.add(adv);
					}
					catch (Exception e1)
					{
					}
				}
			}
			if(db!=null)
				db.close();
			GeoBoundingBox bb = null;
			e = (JSONObject)getValue(json,"extent");
			if(e!=null)
				bb = GeoBoundingBox.fromJson(e);
			e = (JSONObject)getValue(json, "poi_groups");
			if(e!=null)
			{
				CategoryRegistry dbg = new CategoryRegistry(e);
				dbg.update();
				dbg.save();
			}
			e = (JSONObject)getValue(json, "pois");
			if(e!=null)
			{
				Pois pois = new Pois(e);
				pois.refresh();
				pois.saveToDatabase();
			}
			if(bb!=null)
				Preferences.getInstance().setAdventureBoundary(bb);
			AdventureList list = new AdventureList(f);
			if (list.size() != 0)
			{
				list.markUpdated(false);
				list.sortByName();
				long[] ids = new long[list.size()];
				for(int i = 0; i < ids.length; i++)
				{
					Adventure a = list.get(i);
					ids[i] = a.getTnId();
					a.getMapBounds();
				}
				// Ids are stored in the name-sorted order of the list.
				Preferences.getInstance().setAdventureIds(ids);
				result = new LoadResult(list, bb);
			}
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the key is missing, so callers only test for null.
	 */
	private static Object getValue(JSONObject json, String key)
	{
		Object result=null;
		try
		{
			result = json.get(key);
		}
		catch (Exception e)
		{
		}
		return result;
	}
}

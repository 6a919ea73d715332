/*
 * Loads adventures from the adventures database or from a cached JSON file, and orders them for
 * display. The orderings rely on regroupByActivity, a stable pass that arranges adventures by the
 * zone order for the user's current activity type. sortByName sorts first and then regroups, so
 * names stay ordered within each activity block. sortByValue regroups first and then sorts by
 * length, so length decides the final order and activity order only breaks ties. The list can also
 * be filtered by type, can yield its distinct activity types, can write update timestamps back,
 * and can load the adventures waiting for an update.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class AdventureList extends ArrayList<Adventure> {

	public AdventureList() {
		this(false, false);
	}
	
  public AdventureList(boolean sort) {
	  this(sort, false);
  }
  
  /**
   * Builds an empty list without touching the database, which the no-argument constructor would
   * query. createEmpty and loadPendingUpdates use this constructor.
   */
  public AdventureList(int x) { }
  
  /**
   * Reads the "advs" object from the given file and parses each entry into an Adventure. Entries
   * that throw, or whose tn id is not positive, are skipped. If the entry is missing, the list
   * stays empty.
   */
  public AdventureList(File maintenance) {
	  JSONObject cached = BaseModel.readJsonEntry(maintenance, "advs");
	  if (cached != null) {
		  SQLiteDatabase db = Databases.adventuresWritable();
		  Iterator<String> it = cached.keys();
		  while (it.hasNext()) {
			  try {
				  Adventure adv = new Adventure(db, (JSONObject)cached.get(it.next()));
				  if (adv.getTnId() > 0) {
					  super.add(adv);
				  }
				} catch (Exception e) {
				  // no - op
				}
		 }
		 if (db != null) {
			 db.close();
		 }
		 sortByName();
	  }
  }
	
	public AdventureList(ArrayList<Adventure> list) {
		for (Adventure a : list) {
			super.add(a);
		}
	}

	/**
	 * With both options on, the query becomes "SELECT * FROM adventures where favorite = 1 and
	 * app_id = " followed by the app's unique id. If no database is available, the list stays
	 * empty.
	 */
	public AdventureList(boolean sort, boolean favorites) {
    SQLiteDatabase db = Databases.adventuresWritable();
    if (db != null) {
    	long[] adventures = Preferences.getInstance().getAdventureIds();
    	// a single -1 id means that no selection filter applies
    	boolean filterSelected = !(adventures.length == 1 && adventures[0] == -1);
    	String sql = "SELECT * FROM adventures"; 
    	if (favorites) {
    		sql += " where favorite = 1";
    	}
      if (Shared.AppConfig.isFilterAdventures()) {
    		sql += favorites ? " and " : " where ";
      	sql += "app_id = " + Shared.AppConfig.getUniqueId();
      }
      Cursor c = db.rawQuery(sql, null);
      while (c.moveToNext()) {      	
	      // A row is kept when no filter applies or when its tn_id appears in the saved selection.
	      if (!filterSelected || containsId(c.getLong(c.getColumnIndex("tn_id")), adventures)) {
	      	Adventure adventure = new Adventure(c);
	      	super.add(adventure);
	      }
      }
      c.close();
      db.close();
    	
      if (sort) {
	      sortByName();
      }
    }
	}
	
	private static boolean containsId(long id, long[] adventures) {
  	boolean ok = false;
    for (long a : adventures) {
    	if (a == id) {
    		ok = true;
    		break;
    	}
    }
    return ok;
	}
	
	public static AdventureList createEmpty() {
		return new AdventureList(0);
	}
	
	/**
	 * Rows with last_update 0 are candidates, and only those whose tn_id is in the saved selection
	 * are returned. Unlike the constructor, this method gives a lone -1 no special meaning.
	 */
	public static AdventureList loadPendingUpdates() {
		AdventureList list = new AdventureList(0);
		SQLiteDatabase db = Databases.adventuresWritable();
    if (db != null) {
    	long[] ids = Preferences.getInstance().getAdventureIds();
      Cursor c = db.rawQuery("select * from adventures where last_update = 0", null);
      while (c.moveToNext()) {
      	long id = c.getLong(c.getColumnIndex("tn_id"));
      	if (containsId(id, ids)) {
      		list.add(new Adventure(c));
      	}
      }
    	c.close();
    	db.close();
    }
    return list;
	}
	
	public int countOfType(Adventure.ActivityType t) {
		int n = 0;
		for (Adventure a:this) {
			if (a.getActivityType() == t) n++;
		}
		return n;
	}

	public Adventure findById(long tnId) {
		for (Adventure a:this) {
			if (a.getTnId() == tnId) return a;
		}
		return null;
	}
	
	/**
	 * A null or empty type array returns this same list rather than a copy. Otherwise it returns a
	 * new list, regrouped by activity.
	 */
	public AdventureList filterByTypes(Adventure.ActivityType[] types) {
		if (types == null || types.length == 0) return this;
		
		AdventureList list = new AdventureList(0);
		if (types != null) {
			for (Adventure a : this) {
				boolean ok = false;
				for (Adventure.ActivityType t : types) {
					if (t == a.getActivityType()) {
						ok = true;
						break;
					}
				}
				if (ok) {
					list.add(a);
				}
			}
		}
		list.regroupByActivity();
		return list;
	}
  
	/**
	 * Sorts by name, then groups by activity. When a point is given, a stable sort by distance
	 * moves adventures of the user's current activity type to the front, nearest path first. All
	 * other adventures compare equal, so they keep their grouped name order.
	 */
	public void sortNear(TrackPoint point) {
		Collections.sort(this, new NameComparator());
    regroupByActivity();
		if (point != null) {
			Adventure.ActivityType t = Adventure.ActivityType.fromTracking(Preferences.getInstance().getActivityType());
			Collections.sort(this, new DistanceComparator(point, t));
		}
	}
	
	/**
	 * true stores the current time in Unix seconds. false stores 0, which loadPendingUpdates then
	 * picks up as pending.
	 */
	public void markUpdated(boolean updated) {
		SQLiteDatabase db = Databases.adventuresReadable();
    if (db != null) {
    	long timestamp = updated ? new Date().getTime()/1000 : 0;
    	for (Adventure adv : this) {
 	      adv.saveToDatabase(db, timestamp);
    	}
    	db.close();
    }
	}
	
	/**
	 * Types are collected in the order first seen, duplicates are skipped, and the result is
	 * sorted by ascending code.
	 */
	public Adventure.ActivityType[] getActivityTypes() {
		ArrayList<Adventure.ActivityType> types = new ArrayList<Adventure.ActivityType>();
		for (Adventure adv : this) {
			Adventure.ActivityType type = adv.getActivityType();
			boolean hasType = false;
			for (Adventure.ActivityType t : types) {
				if (t == type) {
					hasType = true; break;
				}
			}
			if (!hasType) {
				types.add(type);
			}
		}
		Adventure.ActivityType[] a = new Adventure.ActivityType[types.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = types.get(i);
		}
		Arrays.sort(a, new ActivityTypeComparator());
		return a;
	}

	/**
	 * Works like getActivityTypes after mapping each type to a tracking type. Several adventure
	 * types that map to the same tracking type appear once.
	 */
	public TrackingActivity.ActivityType[] getTrackingActivityTypes() {
		ArrayList<TrackingActivity.ActivityType> types = new ArrayList<TrackingActivity.ActivityType>();
		for (Adventure adv : this) {
			TrackingActivity.ActivityType type = TrackingActivity.ActivityType.fromAdventureType(adv.getActivityType());
			boolean hasType = false;
			for (TrackingActivity.ActivityType t : types) {
				if (t == type) {
					hasType = true; break;
				}
			}
			if (!hasType) {
				types.add(type);
			}
		}
		TrackingActivity.ActivityType[] a = new TrackingActivity.ActivityType[types.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = types.get(i);
		}
		Arrays.sort(a, new TrackingActivityTypeComparator());
		return a;
	}

	private class NameComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareNames((Adventure)lhs, (Adventure)rhs);
		}
		public int compareNames(Adventure a, Adventure b) {
			return a.getName().compareTo(b.getName());
		}		
	}
  
	private class ActivityTypeComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareTypes((Adventure.ActivityType)lhs, (Adventure.ActivityType)rhs);
		}
		public int compareTypes(Adventure.ActivityType a, Adventure.ActivityType b) {
			// The difference is taken in a long and reduced to -1, 0 or 1.
			long c = a.getCode() - b.getCode();
			int cmp = 0;
			if (c < 0) {
				cmp = -1;
			} else if (c > 0) {
				cmp = 1;
			}
			return cmp;
		}		
	}

	private class TrackingActivityTypeComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareTypes((TrackingActivity.ActivityType)lhs, (TrackingActivity.ActivityType)rhs);
		}
		public int compareTypes(TrackingActivity.ActivityType a, TrackingActivity.ActivityType b) {
			long c = a.getCode() - b.getCode();
			int cmp = 0;
			if (c < 0) {
				cmp = -1;
			} else if (c > 0) {
				cmp = 1;
			}
			return cmp;
		}		
	}

  private class ValueComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareValues((Adventure)lhs, (Adventure)rhs);
		}
		public int compareValues(Adventure a, Adventure b) {
			// Orders by length, shortest first.
			long d = a.getLength() - b.getLength();
			int cmp = 0;
			if (d < 0) {
				cmp = -1;
			} else if (d > 0) {
				cmp = 1;
			}
			return cmp;
		}		
	}
	
	public void sortByValue() {
		regroupByActivity();
		Collections.sort(this, new ValueComparator());
	}
	
	public void sortByName() {
		Collections.sort(this, new NameComparator());
		regroupByActivity();
	}
	
	/**
	 * Works on a copy, then refills this list. For example, with zone codes [3, 1], adventures
	 * with code 3 come first, then those with code 1, then those with any other code. Within each
	 * block the earlier relative order is kept, which is what sortByName relies on.
	 */
	public void regroupByActivity() {
   AdventureList list = (AdventureList) this.clone();
   super.clear();
   int[] codes = Adventure.getZoneOrder(Preferences.getInstance().getActivityType());
   for (int i : codes) {
  	 for (Adventure a : list) {
  		 if (a.getActivityType().getCode() == i) {
  			 super.add(a);
  		 }
  	 }
   }
   for (Adventure a : list) {
		 boolean ok = false;
		 for (int i : codes) {
			 if (a.getActivityType().getCode() == i) {
				 ok = true;
				 break;
			 }
		 }
		 if (!ok) {
			 super.add(a);
		 }
   }
	}
	
	private class DistanceComparator implements Comparator {
		private TrackPoint point;
		private Adventure.ActivityType type;
		
		public DistanceComparator(TrackPoint point, Adventure.ActivityType type) {
			this.point = point;
			this.type = type;
		}
		
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareDistance((Adventure)lhs, (Adventure)rhs);
		}
		/**
		 * Adventures of the chosen type come before the rest and are ordered among themselves by
		 * distanceToPath from the point. Two adventures of other types compare equal.
		 */
		public int compareDistance(Adventure a, Adventure b) {
			int c = 0;
			if (a.getActivityType() == type && b.getActivityType() == type) {
		  	Double da = Double.valueOf(a.distanceToPath(point));
		  	Double db = Double.valueOf(b.distanceToPath(point));
		  	c = da.compareTo(db);
			} else if (a.getActivityType() == type) {
				c = -1;
			} else if (b.getActivityType() == type) {
				c = 1;
			}
			return c;
		}
	}

}

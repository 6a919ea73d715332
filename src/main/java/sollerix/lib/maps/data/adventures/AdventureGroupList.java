/*
 * Builds the groups shown for one sort mode. The constructor splits the given adventures by
 * subregion, difficulty class or distance class, removes empty groups, then lets each group sort
 * itself and work out its visibility. Keys stay unique because both add and addGroup reject a key
 * already present. setGroupVisible switches which group is shown, writes each adventure's visible
 * flag to the adventures database and moves the map to the bounds of the selected group.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AdventureGroupList extends ArrayList<AdventureGroup> {
	private int adventureCount;
	
	/**
	 * This counts the whole input, including adventures that end up in no group.
	 */
	public AdventureGroupList(AdventureList all, Adventure.SortType sort) {
    adventureCount = all.size();
    
	  switch (sort) {
	    case Region:
        groupBySubregion(all);
	    	break;
	    case Difficulty:
        groupByDifficulty(all);
	    	break;
	    case Distance:
        groupByDistance(all);
	    	break;
	    default:
	    	break;
	  }
	  
	  // Difficulty and distance grouping create one group per enum value even when nothing
	  // matches. Empty groups are therefore dropped before the count is added to titles.
	  removeEmptyGroups();
	  
	  for (Object group: this) {
	  	((AdventureGroup) group).applySort(sort);
	  }
	}
	
  private void groupByDifficulty(AdventureList all) {
  	Context context = AppBase.getAppContext();
  	
  	// Groups follow the enum's declaration order, and each title comes from the type's label
  	// resource.
  	for (Adventure.DifficultyType t : Adventure.DifficultyType.values()) {
  		String title = context.getString(t.getLabelRes());  		
    	AdventureGroup item = new AdventureGroup(title);
    	
    	for (Adventure adv:all) {
    		if (adv.getDifficultyType() == t) {
    			item.getAdventures().add(adv);
    		}
    	}
    	this.addGroup(item);
  	}	
  }

  private String normalize(String key) {
  	return key == null ? "" : key.toLowerCase(Locale.getDefault());
  }
  
  /**
   * After each removal the scan restarts from index 0, so the shifted indices are never read
   * stale.
   */
  private void removeEmptyGroups() {
  	while (true) {
  		int n = -1; 
  		for (int i = 0; i < super.size(); i++) {
  			AdventureGroup item = (AdventureGroup) super.get(i);
  			if (item.getAdventures().size() == 0) {
  				n = i;
  				break;
  			}
  		}
  		if (n < 0) { break; }
    	super.remove(n);
  	}
  }
  
  private void groupByDistance(AdventureList all) {
  	Context context = AppBase.getAppContext();
  	
  	for (Adventure.DistanceType t : Adventure.DistanceType.values()) {
  		String title = context.getString(t.getLabelRes());  		
    	AdventureGroup item = new AdventureGroup(title);
    	
    	for (Adventure adv:all) {
    		if (adv.getDistanceType() == t) {
    			item.getAdventures().add(adv);
    		}
    	}
    	this.addGroup(item);
  	}	
  }
  
	/**
	 * Group names come from the distinct values of the subregion column for the current language,
	 * and each value may hold several comma-separated names. For example, "North, Coast" yields
	 * the keys "north" and "coast". An adventure joins a group when any of its subregions matches
	 * the key ignoring case, and the break stops it being added twice to the same group.
	 */
	private void groupBySubregion(AdventureList all) {
  	SQLiteDatabase db = Databases.adventuresWritable();
  	if (db != null) {
  		try {
  			String lang = Preferences.isGreekLocale() ? "subregion_gr" : "subregion_en";
  			String from = "adventures";
    		String sql = "SELECT DISTINCT (" + lang + ") FROM " + from;
				Cursor c = db.rawQuery(sql, null);
				while (c.moveToNext()) {
					String subRegion = c.getString(0);
					if (subRegion == null) {
						subRegion = "";
					}
					for (String key:subRegion.split(",")) {
						key = key.trim();
						AdventureGroup item = new AdventureGroup(key);
						// addGroup returns false for a key already present, so members are
						// collected only by the first group created for a given name.
						if (addGroup(item)) {
							for (Adventure adv:all) {
								for (String subRegion2:adv.getSubRegions()) {
									if (item.getKey().equals(normalize(subRegion2))) {
										item.getAdventures().add(adv);
										break;
									}
								}
							}
						}
					}
				}
				c.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    db.close();
	    
	    // Only region groups are sorted by title; the other modes keep enum order. This sort runs
	    // before applySort adds the counts to the titles.
	    Collections.sort(this, new TitleComparator());
  	}
	}

  private class TitleComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareTitles((AdventureGroup)arg0, (AdventureGroup)arg1);
		}
		
		public int compareTitles(AdventureGroup a, AdventureGroup b) {
			return a.getTitle().compareTo(b.getTitle());
		}
  }
  
  public int getAdventureCount() { return adventureCount; }
  
  /**
   * When every group is visible, the selected group becomes the only visible one. When some groups
   * are hidden and the selected one is visible, every group is shown again. When the selected
   * group is hidden, it becomes the only visible one. The method returns the new visibility of the
   * selected group.
   */
  public boolean setGroupVisible(AdventureGroup selected) {
		SQLiteDatabase db = Databases.adventuresReadable();
		
		boolean allVisible = true;
		for (Object o : this) {
			AdventureGroup item = (AdventureGroup) o;
			allVisible = item.isVisible() ? allVisible : false;
		}
		boolean visible = allVisible ? true : selected.isVisible() ? false : true;
		
		selected.setVisible(visible);
		if (visible) {
			for (Object o : this) {
				AdventureGroup item = (AdventureGroup) o;
				if (item.getKey().equals(selected.getKey())) {
					for (Adventure adv : item.getAdventures()) {
						// In this branch visible is true, so the selected group's rows are written
						// as 1.
						db.execSQL("update adventures set visible = " + (visible ? "1" : "0") + " where " + "_id" + " = " + adv.getRowId());						
					}
				} else {
					item.setVisible(false);
					for (Adventure adv : item.getAdventures()) {
						db.execSQL("update adventures set visible = 0 " + " where " + "_id" + " = " + adv.getRowId());						
					}
				}
			}
		} else {
			for (Object o : this) {
				AdventureGroup item = (AdventureGroup) o;
				item.setVisible(true);
				for (Adventure adv : item.getAdventures()) {
					db.execSQL("update adventures set visible = 1 " + " where " + "_id" + " = " + adv.getRowId());						
				}
			}			
		}	
		db.close();
		
		// Each adventure is loaded before it extends the box. An empty group leaves bounds null,
		// and then the map is not moved.
		if (visible) {
			GeoBoundingBox bounds = null;
			for (Adventure adv: selected.getAdventures()) {
				adv.ensureLoaded(false);
				bounds = GeoBoundingBox.extendWithAdventure(bounds, adv);
			}
			if (bounds != null) {
				ActivityMap.showBounds(bounds);
			}
		}
		return visible;
  }

	/**
	 * The key is normalized the same way group keys are, so the lookup ignores case.
	 */
	public boolean containsKey(String key) {
		key = normalize(key);
		for (Object o : this) {
			AdventureGroup item = (AdventureGroup) o;
			if (item.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sending List.add through addGroup keeps keys unique for callers that use the plain list API
	 * as well.
	 */
	@Override
	public boolean add(AdventureGroup object) {
		return addGroup(object);
	}

	public boolean addGroup(AdventureGroup item) {		
		return containsKey(item.getKey()) ? false : super.add(item);		
	}
}

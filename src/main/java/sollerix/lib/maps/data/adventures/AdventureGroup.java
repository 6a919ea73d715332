/*
 * Holds a titled group of adventures, a lowercase key used to keep groups unique, a visibility
 * flag and the member list. applySort appends the member count to the title, sorts the members and
 * works out visibility from them. It should run once, after all members are added, because a
 * second call appends the count again.
 */
package sollerix.lib.maps.data.adventures;

import java.util.Locale;

public class AdventureGroup {
  private String key;
  private String title = "";
  private boolean visible;  
  private AdventureList adventures = AdventureList.createEmpty();
  
  public AdventureGroup(String title) {
  	if (title == null) {
  		title = "";
  	}
  	this.title = title.trim();
  	// The key is lowercased with the default locale from the title as passed in, before trimming.
  	// AdventureGroupList.normalize lowercases the same way.
  	key = title.toLowerCase(Locale.getDefault());
  }
  
  public String getKey() {
    return this.key; 
  }
  
  /**
   * For example, a title "Easy" with 3 adventures becomes "Easy (3)". Region and Difficulty both
   * sort members by name, while Distance sorts them by length.
   */
  public void applySort(Adventure.SortType sort) {
  	if (adventures != null) {
    	if (title != null && title.length() > 0) {
  			title += " (" + adventures.size() + ")";
    	}
	  	switch (sort) {
	  	  case Region:
	  	  	adventures.sortByName();
	  	  	break;
	  	  case Difficulty:
	  	  	adventures.sortByName();
	  	  	break;
	  	  case Distance:
	  	  	adventures.sortByValue();
	  	  	break;
	  	  default:
	  	  	break;
	  	}
	  	// the group is visible only if all of its adventures are
  		visible = true;
  		for (Adventure a: adventures) {
  			if (!a.isVisible()) {
  				visible = false;
  				break;
  			}
  		}
  	}
  }

  public void setVisible(boolean visible) { this.visible = visible; }
  
  public String getTitle() { return this.title; }
	public AdventureList getAdventures() { return adventures; }
	public boolean isVisible() { return visible; }
}

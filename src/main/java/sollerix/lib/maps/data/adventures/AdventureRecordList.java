/*
 * Builds a list of records from a JSON object, visiting keys in the order SortedIntStringList
 * gives. Entries that fail to parse are skipped. reindex sets each record's index to its current
 * position, so it needs to run again whenever the list changes.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.SortedIntStringList;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdventureRecordList extends ArrayList<AdventureRecord> {
  
  public AdventureRecordList() {
    
  }
    
	public AdventureRecordList(JSONObject json) {
	  if (json == null) return;
	  
	  for (String key:new SortedIntStringList(json.keys())) {
	    AdventureRecord record = null;
	    try {
  	    record = new AdventureRecord(json.getJSONObject(key));
  	    super.add(record);
	    } catch (Exception e) {
	      
	    }
	  }
	  
	  if (super.size() == 0) {
	  }
	}
	
	public void reindex() {
	  for (int i = 0; i < super.size(); i++) {
	    super.get(i).setIndex(i);
	  }
	}
}

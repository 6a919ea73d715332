/*
 * Holds one adventure record read from JSON. Annotated fields are filled by BaseModel.fromJson
 * from the keys named in their annotations. The index and the active, enabled and reversed flags
 * are set only through setters. getDescription picks the normal or reversed text set and leaves
 * the language choice to resolve. Corine codes come from a space-separated string.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;
import sollerix.lib.jsonsql.JsonMethod;

import org.json.JSONObject;

public class AdventureRecord extends BaseModel {
	private int index;
	private boolean active;

	@JsonField(key="category")
	private int category;

	@JsonField(key="llb")
	private int lowerBound;

	@JsonField(key="lub")
	private int upperBound;

	private boolean reversed;
	private boolean enabled;
	
	@JsonField(key="arc_topo_GR")		
	private String topoGr = "";

	@JsonField(key="arc_topo_EN")		
	private String topoEn = "";

	@JsonField(key="arc_topo_FR")		
	private String topoFr = "";

	@JsonField(key="arc_grdesc_rev")		
	private String reversedDescGr = "";

	@JsonField(key="arc_endesc_rev")		
	private String reversedDescEn = "";

	@JsonField(key="arc_frdesc_rev")		
	private String reversedDescFr = "";

	@JsonField(key="description")		
	private String description = "";

	@JsonField(key="endescription")		
	private String descriptionEn = "";

	@JsonField(key="frdescription")		
	private String descriptionFr = "";

	private String[]corineCodes = new String[] { };
	
	public AdventureRecord() {
		
	}
	
	/**
	 * The corine codes are read separately. If that read throws, the codes stay as the empty array
	 * set at declaration.
	 */
	public AdventureRecord(JSONObject json) {
		super.fromJson(json);
		try {
			setCorineCodes(super.getString(json, "arc_corine"));
		} catch (Exception e) {}
	}

	@Override
	public void onLoaded() {
	}
	
	public void setIndex(int index) {
	  this.index = index;
	}
	
	public int getIndex() {		
	  return index;
	}
	
	public int getLowerBound() {
	  return lowerBound;
	}
	
	public int getUpperBound() {
	  return upperBound;
	}
	
	public void setActive(boolean active) {
	  this.active = active;
	}
	
	/**
	 * A negative lower bound is clamped to 0. The upper bound is not clamped, so nothing here
	 * keeps the lower bound at or below the upper bound.
	 */
	public void setLowerBound(int lowerBound) {
	  this.lowerBound = lowerBound < 0 ? 0 : lowerBound;
	}
	
	public void setUpperBound(int upperBound) {
	  this.upperBound = upperBound;
	}
	
	public int getCategory() {
		return category;
	}
	
  public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

  public boolean isEnabled() {
		return enabled;
	}
  
	/**
	 * Fills a new record through copyFieldsTo, and clone goes through the same path.
	 */
	public AdventureRecord copy() {
	  AdventureRecord record = new AdventureRecord();
	  return (AdventureRecord) super.copyFieldsTo(record);
	}
	
	@Override
 public Object clone() {
   return this.copy();
 }
	
	/**
	 * The reversed flag switches to the _rev description keys.
	 */
	public String getDescription() {
		String desc = reversed
			? super.resolve(reversedDescGr, reversedDescEn, reversedDescFr)
			: super.resolve(description, descriptionEn, descriptionFr);
		return desc;
	}
	
	public String[] getCorineCodes() {
	  return this.corineCodes;
	}
	
	public void setReversed(boolean reversed) {
	  this.reversed = reversed;
	}  
	
	/**
	 * For example, "311 312" becomes ["311", "312"]. Null is treated like an empty string.
	 */
	@JsonMethod(key="arc_corine")
	public void setCorineCodes(String corine) {
	  if (corine == null) {
	    corine = "";
	  }	  
    this.corineCodes = corine.split(" ");
	}	
}

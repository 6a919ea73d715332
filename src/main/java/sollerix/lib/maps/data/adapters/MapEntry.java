/*
 * One row of the map list: either a header naming a map source or a layer entry that names a tile
 * source and holds it as its region.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.maps.map.source.MapTileSource;

public class MapEntry {
	private String name;
	private boolean header;
	private MapTileSource region;
	
	public MapEntry() {		
	}
	
	public void setRegion(MapTileSource region) {
		this.region = region;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public void setHeader(boolean value) {
		header = value;
	}
	
	
	public boolean isHeader() {
		return header;
	}
	
	
	public String getName() {
		return name;
	}
	
	public MapTileSource getRegion() {
		return region;
	}
}

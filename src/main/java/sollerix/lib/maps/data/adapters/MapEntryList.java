/*
 * Fills itself once, at construction: for each registered source that reports being in region, it
 * adds a header entry followed by that source's tile layers that match the app's regions, in
 * registry order.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileSource;

import java.util.ArrayList;

public class MapEntryList extends ArrayList<MapEntry> {
	private MapRegion[] regions;
	
	
	/**
	 * True when any region of the layer is Global or equals one of the app's regions; an empty app
	 * region array gives false even for Global layers.
	 */
	private boolean isRegionVisible(MapTileSource source) {
		for (MapRegion region: regions) {
			for (MapRegion r: source.getRegions()) {
				if ((r == MapRegion.Global) || (r == region))
					return true;
			}
		}
		
		return false;
	}


	
	public MapEntryList() {
		regions = AppBase.getInstance().getRegions();

		for (MapSource source: MapSourceRegistry.getInstance().getSources()) {
			if (!source.isInRegion())
				continue;
			
			MapEntry item = new MapEntry();
			item.setName(source.getName());
			// The header is added before its layers are filtered, so a source can appear with no
			// layer entries under it.
			item.setHeader(true);
			super.add(item);
			
			for (MapTileSource layer: source.getLayers()) {
				if (!isRegionVisible(layer))
					continue;
				
  			    item = new MapEntry();
				item.setName(layer.getName());
				item.setRegion(layer);
				super.add(item);
			}

		}
	}
}

/*
 * Supplies the library's AppBase with this app's details: the BuildConfig class of this package,
 * the adventure and tile download service subclasses, and Greece as the only map region to search.
 */
package sollerix.adventures.attiki_demo;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public class App extends AppBase {
	@Override
	public Class<?> getHomeActivityClass() {
		return BuildConfig.class;
	}

	@Override
	public Class<?> getAdventureServiceClass() {
		return AdventureServiceAttikiDemo.class;
	}

	@Override
	public Class<?> getTileServiceClass() {
		return TileDownloadServiceAttikiDemo.class;
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] {MapRegion.Greece};
	}
}

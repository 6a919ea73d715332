/*
 * Checks the tile URLs that MapSourceRegistry's sources build for one Athens tile, and the chain
 * findSource follows when the asked id is missing. setUp prepares the host, points the map path
 * preference at the files directory and then initializes AppBase, in that order, before the
 * registry is used. Some steps change the static default map by reflection, and tearDown clears it
 * again.
 */
package sollerix.lib.maps.map;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertEquals;

/**
 * The map sources the map screen picks its base map from: the tile URL each layer builds, and the
 * order in which findSource falls back when the asked layer is not there.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourceRegistryTest {

	/** Athens at zoom 12. */
	private static final Tile ATHENS = new Tile(2318, 1578, (byte) 12);

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		// The map path, with its trailing slash, is written before AppBase initializes, so
		// initialization already sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").commit();
		AppBase.getInstance().initialize();
	}

	@After
	public void tearDown() {
		// defaultMap is a static field that a test sets by reflection, so it is cleared here to
		// keep that value out of later tests.
		ReflectionHelpers.setStaticField(Shared.AppConfig.class, "defaultMap", "");
	}

	private static String url(String cacheId) {
		// Asserting the returned cache id confirms that findSource found the asked layer itself,
		// and not a fallback whose URL would then be checked by mistake.
		MapTileSource source = MapSourceRegistry.getInstance().findSource(cacheId);
		assertEquals(cacheId, source.getCacheId());
		return source.getTileUrl(ATHENS);
	}

	@Test
	public void eachLayerBuildsItsTileUrl() {
		// z/x/y paths, with the subdomain rotating from the second one on
		MapTileSource osm = MapSourceRegistry.getInstance().findSource("osm");
		// The same osm source is asked three times, and its subdomain moves on with each call, so
		// the three calls show all of a, b and c.
		assertEquals("http://b.tile.openstreetmap.org/12/2318/1578.png", osm.getTileUrl(ATHENS));
		assertEquals("http://c.tile.openstreetmap.org/12/2318/1578.png", osm.getTileUrl(ATHENS));
		assertEquals("http://a.tile.openstreetmap.org/12/2318/1578.png", osm.getTileUrl(ATHENS));
		assertEquals("http://maps.refuges.info/hiking/12/2318/1578.png", url("omri"));

		// the app's terrain server; {T} is the layer's zoom argument
		assertEquals(Shared.AppConfig.getServerUrl() + "/wms/wmsolv3xyz2.php?z=12&x=2318&y=1578&t=15", url("tn_gr"));
		assertEquals(Shared.AppConfig.getServerUrl() + "/wms/wmsolv3xyz2.php?z=12&x=2318&y=1578&t=16", url("tn_en"));

		// query parameters with the language, and the Galileo seed on the hybrid layer
		assertEquals("http://mt1.google.com/vt/lyrs=m@121&hl=" + Shared.getLanguage() + "&x=2318&y=1578&z=12", url("g_maps"));
		assertEquals("http://mt1.google.com/vt/lyrs=s,m&hl=" + Shared.getLanguage() + "&x=2318&y=1578&z=12&s=G", url("g_hyb"));
		assertEquals("https://mts1.googleapis.com/vt?pb=!1m4!1m3!1i12!2i2318!3i1578!2m2!1e1!2sm", url("g_sat"));

		// Bing quadkey, Wikimapia server from the tile position
		assertEquals("http://ecn.t1.tiles.virtualearth.net/tiles/a122100203130.jpeg?g=999&mkt=" + Shared.getLocaleTag(), url("ms_earth"));
		assertEquals("http://i10.wikimapia.org/?x=2318&y=1578&zoom=12&type=map&lng=14", url("wiki_map"));

		// WMS bounds in lon/lat order: minLng,minLat,maxLng,maxLat of the tile
		String wms = url("hl_cad");
		// The BBOX value is the text after "BBOX=", split at commas. For tile 2318 of 4096 at zoom
		// 12, minLng is 2318/4096·360 − 180 = 23.73046875, and maxLng uses 2319, giving
		// 23.818359375; the latitudes come from the Mercator rows 1579 and 1578.
		String[] bbox = wms.substring(wms.indexOf("BBOX=") + 5).split(",");
		assertEquals(23.73046875, Double.parseDouble(bbox[0]), 1e-9);
		assertEquals(38.06539235133248, Double.parseDouble(bbox[1]), 1e-9);
		assertEquals(23.818359375, Double.parseDouble(bbox[2]), 1e-9);
		assertEquals(38.13455657705413, Double.parseDouble(bbox[3]), 1e-9);
	}

	@Test
	public void findSourceFallsBackInTheOrderItDescribes() {
		MapSourceRegistry registry = MapSourceRegistry.getInstance();
		// the exact cache id
		assertEquals("ms_hybrid", registry.findSource("ms_hybrid").getCacheId());

		// no id: the app's configured default map
		ReflectionHelpers.setStaticField(Shared.AppConfig.class, "defaultMap", "ohum");
		assertEquals("ohum", registry.findSource("").getCacheId());
		// null is handled the same way as the empty id and gets the configured default.
		assertEquals("ohum", registry.findSource(null).getCacheId());
		ReflectionHelpers.setStaticField(Shared.AppConfig.class, "defaultMap", "");

		// an unknown id: the stored preference
		Preferences.setTileSource("outdoors");
		// "gone" names no layer, so the tile source stored through Preferences.setTileSource
		// decides.
		assertEquals("outdoors", registry.findSource("gone").getCacheId());

		// unknown preference too: the first layer covering one of the app's regions (Greece)
		Preferences.setTileSource("gone_too");
		// When neither the id nor the preference is known, the result is tn_gr, the first layer
		// that covers the app's region.
		assertEquals("tn_gr", registry.findSource("gone").getCacheId());
	}
}

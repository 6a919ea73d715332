/*
 * Checks MiniMap's locking rule. While AppBase is not fully unlocked, the mini map's MapView gets
 * no RasterLayer and keeps latitude 0. After the app mask in Preferences is set to unlock it, a
 * new MiniMap shows the chosen tile source at the saved latitude and zoom. setUp gives the app a
 * map path and initializes AppBase, and rasterLayer searches a map's layers for the raster one.
 */
package sollerix.lib.controls;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.layers.RasterLayer;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The small map shows nothing until the app is fully unlocked; then it shows the chosen tile
 * source at the saved position.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniMapTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").commit();
		AppBase.getInstance().initialize();
	}

	/**
	 * Walks the layers in order and returns the first RasterLayer, or null when the map has none.
	 */
	private static RasterLayer rasterLayer(Map map) {
		for (Layer layer : map.layers())
			if (layer instanceof RasterLayer)
				return (RasterLayer) layer;
		return null;
	}

	@Test
	public void showsNoMapUntilTheAppIsUnlocked() {
		// A plain activity serves only as the context for building MiniMap.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The place, scale and source are saved before either MiniMap is built, so both MiniMaps
		// are built with the same settings.
		Preferences.getInstance().setMapLatitude(37.9700);
		Preferences.getInstance().setMapLongitude(23.7200);
		Preferences.getInstance().setMapScale(1 << 13);
		Preferences.setTileSource("osm");

		// a fresh install's mask has 0xf0 in its low byte: locked, so the map stays bare
		assertFalse(AppBase.getInstance().isFullyUnlocked());
		Map locked = ((MapView) new MiniMap(activity, null).findViewById(R.id.mapView)).map();
		assertNull(rasterLayer(locked));
		// Exactly 0: the saved latitude was not applied to the locked map.
		assertEquals(0, locked.getMapPosition().getLatitude(), 0);

		// all eight low bits set: the chosen tile source is shown at the saved place
		Preferences.getInstance().putInt("appMask", 0x1ff);
		assertTrue(AppBase.getInstance().isFullyUnlocked());
		Map open = ((MapView) new MiniMap(activity, null).findViewById(R.id.mapView)).map();
		// Runs the work posted while the view was built, before its layers and position are read.
		shadowOf(Looper.getMainLooper()).idle();
		RasterLayer raster = rasterLayer(open);
		assertNotNull(raster);
		// The tile source sits in a private field, which is read by reflection and compared by its
		// cache id.
		assertEquals("osm", ((MapTileSource) ReflectionHelpers.getField(raster, "mTileSource")).getCacheId());
		assertEquals(37.9700, open.getMapPosition().getLatitude(), 1e-4);
		// The saved scale 1 << 13 = 8192 gives zoom level 13.
		assertEquals(13, open.getMapPosition().getZoomLevel());
	}
}

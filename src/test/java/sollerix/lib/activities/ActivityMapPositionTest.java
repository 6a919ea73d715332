package sollerix.lib.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sollerix.Host;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen keeps its place between visits and draws its base map from the tile source the
 * user chose: the tiles are fetched from that source's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapPositionTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
	}

	private static String baseSource(Map map) {
		for (Layer layer : map.layers())
			if (layer instanceof BitmapTileLayer)
				return ((MapTileSource) ReflectionHelpers.getField(layer, "mTileSource")).getCacheId();
		return null;
	}

	/** Requests matching the pattern that the stand-in server got after the given count, given time. */
	private static List<String> requestsAfter(int before, String pattern) throws InterruptedException {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 50 && found.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			List<String> all = ServerStub.requests();
			for (String request : all.subList(before, all.size()))
				if (request.matches(pattern))
					found.add(request);
		}
		return found;
	}

	@Test
	public void keepsItsPlaceAndDrawsTheChosenSource() throws Exception {
		// last visit: Hymettus at zoom 13 on the Bing road map
		Preferences.getInstance().setMapLatitude(37.9450);
		Preferences.getInstance().setMapLongitude(23.8100);
		Preferences.getInstance().setMapScale(1 << 13);
		Preferences.setTileSource("ms_maps");
		int before = ServerStub.requests().size();
		ActivityController<ActivityMap> first = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup();
		Map map = first.get().getMapView();
		assertEquals("ms_maps", baseSource(map));
		assertFalse(requestsAfter(before, "GET /tiles/r1221002033[0-3]{2,3}\\.jpeg\\?g=999&mkt=en-us").isEmpty());

		// another map chosen in the map list replaces the base map
		first.get().onActivityResult(1003, ActivityMap.RESULT_OK, new Intent().putExtra("MAP_SOURCE", "ocycle"));
		assertEquals("ocycle", baseSource(map));

		// the user moves to Parnitha at zoom 12 and leaves; the next visit opens there, on the new map
		MapPosition moved = new MapPosition();
		moved.setPosition(38.1700, 23.7200);
		moved.setScale(1 << 12);
		map.setMapPosition(moved);
		first.pause().stop().destroy();
		before = ServerStub.requests().size();
		ActivityMap second = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		MapPosition position = second.getMapView().getMapPosition();
		assertEquals(38.1700, position.getLatitude(), 1e-4);
		assertEquals(23.7200, position.getLongitude(), 1e-4);
		assertEquals(12, position.getZoomLevel());
		assertEquals("ocycle", baseSource(second.getMapView()));
		assertFalse(requestsAfter(before, "GET /cycle/12/231\\d/15\\d\\d\\.png").isEmpty());
	}
}

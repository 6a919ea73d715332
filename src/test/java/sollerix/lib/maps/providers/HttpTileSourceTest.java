package sollerix.lib.maps.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.net.ServerSteps;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Map tiles as the map layers fetch them: every layer's URL form reaches the tile host of the
 * setting, and the tile that comes back is the one asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTileSourceTest {

	/** Athens at zoom 12. */
	private static final Tile ATHENS = new Tile(2318, 1578, (byte) 12);

	@Before
	public void setUp() throws Exception {
		ServerSteps.prepare();
	}

	private static byte[] fetch(String cacheId, Tile tile) throws IOException {
		// Each call wraps the registry's source in a new HttpTileSource, fetches the tile and
		// returns the bytes it kept; a failed fetch throws IOException instead.
		HttpTileSource http = new HttpTileSource(MapSourceRegistry.getInstance().findSource(cacheId));
		http.fetch(tile, true);
		return http.getTileData();
	}

	@Test
	public void everyLayerGetsTheTileItAsksFor() throws Exception {
		byte[] osm = fetch("osm", ATHENS);
		Bitmap bitmap = BitmapFactory.decodeByteArray(osm, 0, osm.length);
		assertEquals(256, bitmap.getWidth());
		assertEquals(256, bitmap.getHeight());
		assertTrue(ServerStub.requests().toString(), ServerStub.requests().contains("GET /12/2318/1578.png"));
		// the same tile through each layer's own URL form: z/x/y path, query, Bing quadkey, Google pb, WMS box
		for (String layer : new String[] { "omri", "tn_gr", "g_maps", "g_sat", "ms_earth", "wiki_map", "hl_cad" })
			assertArrayEquals(layer, osm, fetch(layer, ATHENS));
		// the tile beside it is another one
		assertFalse(Arrays.equals(osm, fetch("osm", new Tile(2319, 1578, (byte) 12))));
	}

	@Test
	public void unreachableOrMissingTilesFail() throws Exception {
		String stub = Shared.AppConfig.getServerUrl();
		Shared.AppConfig.setTileHost(ServerSteps.closedPort());
		try {
			fetch("osm", ATHENS);
			fail("server down");
		} catch (IOException expected) {
		}
		// the terrain layer on a server without its script: the status comes with the error
		Shared.AppConfig.setTileHost(stub + "/old");
		try {
			fetch("tn_gr", ATHENS);
			fail("HTTP error");
		} catch (IOException expected) {
			assertEquals("ERROR 404: Not Found", expected.getMessage());
		}
	}
}

/*
 * Downloads one tile layer as a single archive from the tile host and then reads that archive into
 * TileCache. run starts either MapDownloader.download or loadFromCache with a listener and waits
 * for onFinish. The first test checks the archive URL and that a cached tile matches what
 * HttpTileSource fetches for the same tile. With the tile host unreachable, both steps must report
 * failure.
 */
package sollerix.lib.download;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.net.ServerSteps;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A layer's tiles as one archive from the tile host: downloaded, then read into the tile cache.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloaderTest {

	/**
	 * The "osm" source from MapSourceRegistry, looked up again before each test.
	 */
	private MapTileSource layer;

	@Before
	public void setUp() throws Exception {
		ServerSteps.prepare();
		layer = MapSourceRegistry.getInstance().findSource("osm");
	}

	private boolean run(boolean download) throws Exception {
		// Stays null until onFinish runs, which tells "not finished yet" apart from a false
		// result.
		final AtomicReference<Boolean> finished = new AtomicReference<>();
		MapDownloader.Listener listener = new MapDownloader.Listener() {
			public void onStart() {}
			public void onProgress(long total, long downloaded) {}
			public void onFinish(boolean success) { finished.set(success); }
		};
		if (download)
			new MapDownloader(layer).download(listener);
		else
			new MapDownloader(layer).loadFromCache(listener);
		ServerSteps.waitFor(() -> finished.get() != null);
		return finished.get();
	}

	@Test
	public void theArchiveFillsTheTileCache() throws Exception {
		assertTrue(run(true));
		// The archive name ends in the layer's max zoom, and its space is sent as %20.
		assertTrue(ServerStub.requests().toString(), ServerStub.requests().contains("GET /map_zip/Attiki%20Adventures_" + layer.getMaxZoom() + ".map"));
		assertTrue(run(false));
		// Kaisariani, at the archive's deepest zoom: the number its name ends with
		int z = layer.getMaxZoom();
		// Web Mercator tile numbers: x = floor((lon + 180) / 360 · 2^z), y = floor((1 − ln(tan φ +
		// sec φ) / π) / 2 · 2^z); at zoom 13 x would be floor(0.56611 · 8192) = 4637.
		double lat = Math.toRadians(37.9610), n = 1 << z;
		Tile tile = new Tile((int) ((23.7982 + 180) / 360 * n), (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n), (byte) z);
		// The first argument is the layer's max zoom, which here equals the tile's own zoom.
		ByteArrayInputStream cached = new TileCache().readTile(z, z, tile.tileX, tile.tileY);
		assertNotNull(cached);
		byte[] bytes = new byte[cached.available()];
		cached.read(bytes, 0, bytes.length);
		HttpTileSource http = new HttpTileSource(layer);
		http.fetch(tile, false);
		// The cached bytes must equal what a direct fetch of the same tile returns.
		assertArrayEquals(http.getTileData(), bytes);
	}

	@Test
	public void noArchiveNoTiles() throws Exception {
		// With the tile host on a closed port the download fails, and loading from the cache
		// afterwards also reports failure.
		Shared.AppConfig.setTileHost(ServerSteps.closedPort());
		assertFalse(run(true));
		// This second false comes from loadFromCache, called after the download above has failed.
		assertFalse(run(false));
	}
}

/*
 * Covers offline tiles and the map chooser. The first test starts the download service for a small
 * area and waits for it to stop. It then walks every tile key of the area expanded by a kilometre
 * over zooms 10 to 18 and checks that the tile store holds it. The second test stores one tile,
 * deletes the current map from ActivitySelectMap, and chooses another map. The third test checks
 * TileGrid and TileLevels counts, the TileDatabase version change, SizeFormatter's output and
 * CacheEntry's reuse of a downloaded photo.
 */
package sollerix.lib.download;

import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import sollerix.adventures.attiki_demo.TileDownloadServiceAttikiDemo;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.activities.DeleteMapDialog;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.jsonsql.TileDatabase;
import sollerix.lib.maps.data.adapters.MapEntry;
import sollerix.lib.storage.SizeFormatter;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline tiles of an area: the download service fetches them from the stand-in into the tile
 * store, the counts per zoom rest on TileGrid/TileLevels.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDownloadServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
		// AsyncTask work runs inline on the thread that submits it, so the screens' background
		// tasks finish while the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void tilesOfTheAreaLandInTheTileStore() throws Exception {
		// the area around Kaisariani monastery
		GeoBoundingBox area = new GeoBoundingBox(37.9600, 23.7950, 37.9605, 23.7955);
		Preferences.getInstance().setAdventureBoundary(area);
		// Starting the service is requested through the app; the intent is read back from the
		// shadow application.
		AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(TileDownloadServiceAttikiDemo.class.getName(), intent.getComponent().getClassName());

		// Starts the service with flags 0 and start id 1.
		Robolectric.buildService(TileDownloadServiceAttikiDemo.class, intent).create().startCommand(0, 1);
		assertTrue(TileDownloadService.isRunning());
		// Polls for up to 1200 rounds of 50 ms, about a minute, while the service reports that it
		// is running.
		for (int i = 0; i < 1200 && TileDownloadService.isRunning(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(TileDownloadService.isRunning());

		MapTileSource source = MapSourceRegistry.getInstance().findSource(Preferences.getTileSource());
		// The tiles are checked over the area expanded by a kilometre.
		GeoBoundingBox box = area.expandByKilometer();
		int stored = 0, requested = 0;
		for (int zoom = 10; zoom <= 18; zoom++) {
			TileGrid grid = new TileGrid(zoom, box.getLat1(), box.getLng1(), box.getLat2(), box.getLng2());
			TileKey key;
			// next returns null once every key of the grid has been handed out.
			while ((key = grid.next()) != null) {
				requested++;
				java.io.ByteArrayInputStream tile = new TileCache().readTile(source.getMaxZoom(), key.getZoom(), key.getX(), key.getY());
				byte[] served = ServerStub.tilePng(key.getZoom(), key.getX(), key.getY());
				// each key holds its own tile, not one another worker fetched at the same time
				if (tile != null && Arrays.equals(Arrays.copyOfRange(served, source.getMinZoom(), served.length), tile.readAllBytes()))
					stored++;
			}
		}
		// 448 keys over the nine zoom levels 10 to 18.
		assertEquals(448, requested);
		assertEquals(requested, stored);
		// done: the next start stops at once
		DownloadSettings.load();
		assertTrue(DownloadSettings.isEnabled());
	}

	private static long tileRequests(String path) {
		// Counts every recorded request line that contains the path.
		return ServerStub.requests().stream().filter(r -> r.contains(path)).count();
	}

	private static void idle() throws InterruptedException {
		// Ten rounds of 20 ms sleep and a looper drain, about 200 ms, so results posted from
		// background threads arrive.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void mapIsChosenAndItsStoredTilesDeleted() throws Exception {
		String current = Preferences.getTileSource();
		MapTileSource source = MapSourceRegistry.getInstance().findSource(current);
		// One 800-byte tile at zoom 15 gives the current map stored data, so it has a size and can
		// be deleted.
		new TileCache().saveTile(new byte[800], source.getMaxZoom(), 15, 18549, 12643);

		ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class).setup().get();
		idle();
		ListView list = (ListView) select.findViewById(R.id.list);
		int currentRow = -1, otherRow = -1;
		for (int i = 0; i < list.getCount(); i++) {
			MapEntry entry = (MapEntry) list.getAdapter().getItem(i);
			// Rows without a region are skipped; the others give the current map's row and the
			// first row of another map.
			if (entry.getRegion() == null)
				continue;
			if (entry.getRegion().getCacheId().equals(current))
				currentRow = i;
			else if (otherRow < 0)
				otherRow = i;
		}
		assertTrue(currentRow >= 0 && otherRow >= 0);

		// the stored map shows its size, measured in the background, and offers to delete it
		source = ((MapEntry) list.getAdapter().getItem(currentRow)).getRegion();
		// The size is measured in the background, so this polls for up to 100 idle rounds, about
		// 20 seconds.
		for (int i = 0; i < 100 && source.getFileSize() <= 0; i++)
			idle();
		// A freshly built row view, so the delete icon's visibility shows the current state.
		View row = list.getAdapter().getView(currentRow, null, list);
		assertTrue(source.getFileSize() > 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgDelete).getVisibility());
		row.findViewById(R.id.imgDelete).performClick();
		idle();
		// The confirmation dialog is found by its tag in the support fragment manager.
		DeleteMapDialog delete = (DeleteMapDialog) select.getSupportFragmentManager().findFragmentByTag("DeleteMap");
		((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting removes the map's file under the map path, resets its size to 0 and removes its
		// cached tiles.
		assertFalse(new File(Preferences.getMapPath2() + current).exists());
		assertEquals(0, source.getFileSize());
		assertNull(new TileCache().readTile(source.getMaxZoom(), 15, 18549, 12643));
		// With nothing stored, the row no longer offers the delete icon.
		assertEquals(View.GONE, list.getAdapter().getView(currentRow, null, list).findViewById(R.id.imgDelete).getVisibility());

		// choosing another map hands its source back to the map screen
		String other = ((MapEntry) list.getAdapter().getItem(otherRow)).getRegion().getCacheId();
		list.performItemClick(null, otherRow, otherRow);
		assertTrue(select.isFinishing());
		// The chosen map's cache id comes back to the caller as the MAP_SOURCE extra.
		assertEquals(other, shadowOf(select).getResultIntent().getStringExtra("MAP_SOURCE"));
	}

	@Test
	public void tileCountsPerZoomStoreMigrationAndSizes() throws Exception {
		DownloadSettings.load();
		// a box of 3 x 2 tiles at zoom 10 (x 582..584, y 394..395)
		GeoBoundingBox box = new GeoBoundingBox(37.75, 24.65, 38.0, 25.4);
		TileGrid grid = new TileGrid(10, box.getLat1(), box.getLng1(), box.getLat2(), box.getLng2());
		// 3 columns x 2 rows = 6 tiles.
		assertEquals(6, grid.size());
		TileKey first = grid.next();
		// Adding a tile the grid already holds leaves its size at 6, so duplicates are not
		// counted.
		grid.addTile(first.getX(), first.getY());
		assertTrue(first.getZoom() == 10 && grid.size() == 6);
		// zooms 10..14 hold 6 + 15 + 45 + 162 + 560 tiles; with zoom 15 the first batch would pass 1000
		TileLevels levels = new TileLevels(box, 0, TileLevels.StartCommand.First);
		// With start zoom 0 and StartCommand.First, levels stop at zoom 14: 6 + 15 + 45 + 162 +
		// 560 = 788.
		assertEquals(5, levels.size());
		assertEquals(15, levels.get(1).size());
		assertEquals(788, levels.getTotalSize());
		assertFalse(levels.isComplete());
		// An explicit range of 12 to 14 gives exactly three levels, and the set counts as
		// complete.
		levels = new TileLevels(box, 12, 14, TileLevels.StartCommand.Default);
		assertTrue(levels.size() == 3 && levels.isComplete());

		// the tile database: created at version 1, dropped and created again at version 2
		String dir = app.getFilesDir().getPath();
		// At version 1 the tiles and settings tables exist and each gets a row.
		SQLiteDatabase db = new TileDatabase(dir, "tiles", "t.db", 1).openDatabase();
		db.execSQL("insert into tiles (tilez, tilex, tiley) values (?, ?, ?)", new Object[] { 10, 581, 394 });
		db.execSQL("insert into settings (key, value) values (?, ?)", new Object[] { "name", "attiki" });
		db.close();
		db = new TileDatabase(dir, "tiles", "t.db", 2).openDatabase();
		assertEquals(2, db.getVersion());
		// Reopened at version 2, the tiles table comes back empty.
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "tiles"));
		db.close();

		// sizes in the storage list
		SizeFormatter sizes = new SizeFormatter() {};
		// getDeclaredMethod with setAccessible reaches formatSize whatever its visibility.
		java.lang.reflect.Method format = SizeFormatter.class.getDeclaredMethod("formatSize", long.class);
		format.setAccessible(true);
		// US locale so that the decimal separator is a point.
		Locale.setDefault(Locale.US);
		// 1024 is still printed in bytes, while 1536 / 1024 = 1.5 gives "1.50 KB".
		assertEquals("1024.00 B", format.invoke(sizes, 1024L));
		assertEquals("1.50 KB", format.invoke(sizes, 1536L));
		assertEquals("3.00 GB", format.invoke(sizes, 3L * 1024 * 1024 * 1024));

		// a photo comes from the stand-in once, then from the cache
		CacheEntry photo = new CacheEntry("kaisariani.png", Shared.AppConfig.getServerUrl() + "/photos/");
		long before = tileRequests("/photos/kaisariani.png");
		photo.download();
		photo.download();
		new CacheEntry("kaisariani.png", Shared.AppConfig.getServerUrl() + "/photos/").download();
		// Three downloads, one request: the second call and a new entry for the same name and URL
		// are served from the cache.
		assertEquals(before + 1, tileRequests("/photos/kaisariani.png"));
		byte[] png = CacheEntry.readContent(new File(photo.getFilePath()));
		// The file starts with the PNG signature bytes 0x89 and 'P'.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
	}
}

/*
 * Checks that ActivityMap restores the last saved position and zoom on a new launch, and builds
 * its base layer from the tile source held in Preferences, replacing that layer when a map-list
 * result arrives. The first test seeds Preferences and launches the activity. It reads the tile
 * source out of the BitmapTileLayer by reflection and watches ServerStub's request log for tile
 * fetches. It then moves the map, tears the activity down and relaunches it to see the position
 * persist. The second test writes an empty mapsforge file, selects it so a vector layer replaces
 * the bitmap one, and changes the theme through the settings dialog.
 */
package sollerix.lib.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sollerix.Host;
import sollerix.lib.maps.map.MapFileSource;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceMap;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
		// Host.prepareInstall runs on the Robolectric application before every test, ahead of any
		// Preferences call or activity build below.
		Host.prepareInstall(app);
	}

	/**
	 * Returns the cache id of the first BitmapTileLayer's private mTileSource field, read by
	 * reflection. Null means no bitmap layer is present, which vectorBase relies on to confirm a
	 * vector map took its place. The cast throws if that field holds a type other than
	 * MapTileSource.
	 */
	private static String baseSource(Map map) {
		for (Layer layer : map.layers())
			if (layer instanceof BitmapTileLayer)
				return ((MapTileSource) ReflectionHelpers.getField(layer, "mTileSource")).getCacheId();
		return null;
	}

	/** Requests matching the pattern that the stand-in server got after the given count, given time. */
	private static List<String> requestsAfter(int before, String pattern) throws InterruptedException {
		List<String> found = new ArrayList<String>();
		// Polls up to 50 rounds. Each round advances the paused main looper by 100 ms of fake
		// time, then sleeps 50 ms of real time so background fetches can reach ServerStub. It
		// stops at the first round with a match, so an empty result costs about 2.5 s of real
		// sleep.
		for (int i = 0; i < 50 && found.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			List<String> all = ServerStub.requests();
			// Only entries logged after the given count are searched, so fetches from before this
			// launch cannot satisfy the caller. String.matches needs the whole request line to
			// match, not just a part of it.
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
		// 1 << 13 is 8192. The map's scale doubles per zoom level, so this is zoom 13, just as 1
		// << 12 later reads back as zoom 12.
		Preferences.getInstance().setMapScale(1 << 13);
		// setTileSource is static, unlike the instance setters above; the launch below must pick
		// it up, as the next assertion checks.
		Preferences.setTileSource("ms_maps");
		// Log length before this launch, the baseline requestsAfter counts from.
		int before = ServerStub.requests().size();
		// setup() drives create, start, resume and visible, so the map already has its layers on
		// the next line.
		ActivityController<ActivityMap> first = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup();
		Map map = first.get().getMapView();
		assertEquals("ms_maps", baseSource(map));
		// A matching request proves tiles were actually fetched from the chosen source's server,
		// not just configured; the query string has to appear exactly as written.
		assertFalse(requestsAfter(before, "GET /tiles/r1221002033[0-3]{2,3}\\.jpeg\\?g=999&mkt=en-us").isEmpty());

		// another map chosen in the map list replaces the base map
		first.get().onActivityResult(1003, ActivityMap.RESULT_OK, new Intent().putExtra("MAP_SOURCE", "ocycle"));
		// The same Map object from the first activity now reports the new source, so the base
		// layer was replaced without a new map view.
		assertEquals("ocycle", baseSource(map));

		// the user moves to Parnitha at zoom 12 and leaves; the next visit opens there, on the new map
		MapPosition moved = new MapPosition();
		moved.setPosition(38.1700, 23.7200);
		moved.setScale(1 << 12);
		// Only the live map is moved here. Nothing writes this position to Preferences directly,
		// so the activity itself has to store it.
		map.setMapPosition(moved);
		// The second launch can only see Parnitha if these lifecycle calls stored the position and
		// the source.
		first.pause().stop().destroy();
		// New baseline, so only the second launch's tile requests count.
		before = ServerStub.requests().size();
		ActivityMap second = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		MapPosition position = second.getMapView().getMapPosition();
		// Compared within 1e-4 degrees, because MapPosition keeps a projected coordinate and
		// converts it back to latitude and longitude.
		assertEquals(38.1700, position.getLatitude(), 1e-4);
		assertEquals(23.7200, position.getLongitude(), 1e-4);
		// getZoomLevel derives 12 from the scale 1 << 12 set before leaving.
		assertEquals(12, position.getZoomLevel());
		assertEquals("ocycle", baseSource(second.getMapView()));
		// The request must be for a zoom 12 tile on the cycle path, tying it to both the restored
		// zoom and the restored source.
		assertFalse(requestsAfter(before, "GET /cycle/12/231\\d/15\\d\\d\\.png").isEmpty());
	}

	/** A mapsforge map file with nothing in it: its header, and one sub-file whose one block is empty. */
	private static void writeMapFile(File file) throws Exception {
		// DataOutputStream writes numbers big-endian. The fields are read by position, so their
		// order and sizes here fix every offset below.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// writeBytes emits one byte per char, giving the 20-byte magic string that opens the file.
		out.writeBytes("mapsforge binary OSM");
		// 72 counts the header bytes after this int: 4 version, 8 size, 8 date, 16 bounds, 2 tile
		// size, 9 projection, 1 flags, 2 and 2 tag counts, 1 sub-file count and a 19-byte sub-file
		// entry. With the 20-byte magic and this 4-byte int, the header ends at 96.
		out.writeInt(72); // the rest of the header
		out.writeInt(3); // file version
		// 101 is the 96 header bytes plus the 5-byte sub-file, so adding any field changes it.
		out.writeLong(101); // file size
		out.writeLong(1400000000000L); // map date
		// 37900000 microdegrees is 37.9 degrees. The box spans 37.9 to 38.2 and 23.6 to 23.9
		// degrees, which holds both places the first test visits.
		out.writeInt(37900000); // bounds in microdegrees
		out.writeInt(23600000);
		out.writeInt(38200000);
		out.writeInt(23900000);
		out.writeShort(256); // tile size
		// Length prefix of the projection name that follows; "Mercator" has 8 characters.
		out.writeByte(8);
		out.writeBytes("Mercator");
		out.writeByte(0); // no optional fields
		out.writeShort(0); // POI tags
		out.writeShort(0); // way tags
		out.writeByte(1); // one sub-file: base zoom 0 for zooms 0-17, at 96, 5 bytes long
		out.write(new byte[] {0, 0, 17});
		// The sub-file starts at 96, right where the header ends, and its 5 bytes are the index
		// entry written below.
		out.writeLong(96);
		out.writeLong(5);
		out.writeByte(0); // its index: one block that starts at its end
		// The entry takes 5 bytes: this int and the byte before it. Its offset 5 points just past
		// them, to the end of the sub-file, so the one block holds zero bytes.
		out.writeInt(5);
		out.close();
	}

	/**
	 * Asserts a vector base map: no BitmapTileLayer remains, and indices 2 and 3 hold a
	 * BuildingLayer and a LabelLayer. On that basis index 1 is taken as the vector tile layer, and
	 * the cast fails the test if the order differs.
	 */
	private static VectorTileLayer vectorBase(Map map) {
		assertNull(baseSource(map));
		assertTrue(map.layers().get(2) instanceof BuildingLayer);
		assertTrue(map.layers().get(3) instanceof LabelLayer);
		return (VectorTileLayer) map.layers().get(1);
	}

	@Test
	public void drawsAVectorMapInTheThemeChosenInSettings() throws Exception {
		File dir = new File(MapFileSource.getMapDir());
		// mkdirs makes sure the directory exists before the file is written; it just returns false
		// if the directory is already there.
		dir.mkdirs();
		// The file name attica.map is the MAP_SOURCE value sent below.
		writeMapFile(new File(dir, "attica.map"));
		// The theme is set before the file is chosen, so the first vector layer has to take it
		// from Preferences.
		Preferences.getInstance().setVectorMapTheme("sollerix");
		// Starting on the osm bitmap source means a BitmapTileLayer exists at first, which the map
		// file must then replace.
		Preferences.setTileSource("osm");
		ActivityMap activity = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		Map map = activity.getMapView();

		// the map file chosen in the map list: a vector base map in the theme from settings
		activity.onActivityResult(1003, ActivityMap.RESULT_OK, new Intent().putExtra("MAP_SOURCE", "attica.map"));
		// Expected background of the sollerix theme. The later check expects a different value for
		// the theme picked in settings.
		assertEquals(0xfff4f1ea, vectorBase(map).getTheme().getMapBackground());

		// another theme chosen in settings is applied to the map
		Intent intent = new Intent(app, ActivityPreference.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceMap.class.getName());
		ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
		// Idling lets the fragment transaction commit, so getFragments returns the PreferenceMap.
		shadowOf(Looper.getMainLooper()).idle();
		DialogPreference theme = (DialogPreference) ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("vectorMapTheme");
		// DialogPreference.onClick is protected, so it is called by reflection to open the same
		// list dialog a tap would open.
		Method click = DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(theme);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 depends on the order of the entries in the theme preference's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // TronRender
		shadowOf(Looper.getMainLooper()).idle();
		// The Map from the map activity built earlier is checked, so the new theme reached it
		// without a relaunch.
		assertEquals(0xff0c0c0c, vectorBase(map).getTheme().getMapBackground());
	}
}

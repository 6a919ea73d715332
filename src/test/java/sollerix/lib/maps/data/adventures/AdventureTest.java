package sollerix.lib.maps.data.adventures;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sollerix.lib.Shared;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.net.ServerSteps;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An adventure's own requests: its file read by name from the content server, its photos, and
 * the POIs along its path.
 */
@RunWith(RobolectricTestRunner.class)
public class AdventureTest {

	@Before
	public void setUp() throws Exception {
		ServerSteps.prepare();
	}

	/** An adventure as an entry of the downloaded list names it. */
	private static Adventure listed(long id, String path) throws Exception {
		// Builds the adventure from only the fields a list entry carries: its id, the path that
		// names its file on the server, and that same path as its English name.
		return new Adventure(new JSONObject().put("id", id).put("path", path).put("name_EN", path));
	}

	private static void download(Adventure adventure) throws Exception {
		final AtomicBoolean changed = new AtomicBoolean();
		// The listener is in place before ensureLoaded starts, so a change reported after the
		// background load cannot be missed; waitFor then runs the main looper until the listener
		// fires.
		adventure.setListener(a -> changed.set(true));
		adventure.ensureLoaded(true);
		ServerSteps.waitFor(changed::get);
	}

	private static List<String> poiNames(Adventure adventure) {
		List<String> names = new ArrayList<>();
		// Only the first activity's POIs are read, each written as type:name, so one string match
		// checks both the category and the name.
		for (Poi poi : adventure.getActivities().get(0).getPois())
			names.add(poi.type + ":" + poi.getName());
		return names;
	}

	@Test
	public void readsItsFileByNameAndThePoisAlongItsPath() throws Exception {
		Adventure hymettus = listed(101, "hymettus_kaisariani");
		download(hymettus);
		assertTrue(ServerStub.requests().toString(), ServerStub.requests().toString().contains("/maps/php/read_adventure.php?name=hymettus_kaisariani"));
		assertTrue(hymettus.hasAdventureFile());
		assertTrue(hymettus.getPoints().size() > 2);
		assertEquals(37.9610, hymettus.getFirstPoint().getLatitude(), 1e-6);
		assertEquals(2, hymettus.getPhotos().size());
		// its photos, kept in the photo cache as they come from the server
		for (Photo photo : hymettus.getPhotos()) {
			// Each photo is downloaded into the cache first; getCachedPhoto with false then
			// returns that cached copy, and the test checks the 160 × 120 size on its bitmap.
			new CacheEntry(photo).download();
			android.graphics.Bitmap bitmap = hymettus.getCachedPhoto(photo, false).getBitmap();
			assertEquals(160, bitmap.getWidth());
			assertEquals(120, bitmap.getHeight());
		}

		final AtomicBoolean loaded = new AtomicBoolean();
		hymettus.loadPoisFromServer(() -> loaded.set(true));
		ServerSteps.waitFor(loaded::get);
		// The POI file is keyed by the adventure id, so a second instance built for 101 finds the
		// same file; Penteli's absence shows that only the POIs along this path were kept.
		assertTrue(Adventure.extPoisFile(101).exists());
		Adventure again = listed(101, "hymettus_kaisariani");
		again.ensureLoaded(false);
		List<String> names = poiNames(again);
		assertTrue(names.toString(), names.contains("CITY_1:Kaisariani"));
		assertTrue(names.toString(), names.contains("POI_201:Kaisariani Monastery"));
		assertFalse(names.toString(), names.toString().contains("Penteli"));
	}

	@Test
	public void missingFileOrServerLeavesNothingBehind() throws Exception {
		// HTTP error: a name the server does not have
		Adventure unknown = listed(150, "lost_trail");
		// refreshFromServer still sends the read request for a name the server lacks, and the
		// point list stays empty.
		unknown.refreshFromServer();
		assertTrue(ServerStub.requests().toString().contains("/maps/php/read_adventure.php?name=lost_trail"));
		assertEquals(0, unknown.getPoints().size());

		// server down: the POI request still ends, with no file written
		Adventure hymettus = listed(101, "hymettus_kaisariani");
		download(hymettus);
		Shared.AppConfig.setServerUrl(ServerSteps.closedPort());
		final AtomicBoolean loaded = new AtomicBoolean();
		hymettus.loadPoisFromServer(() -> loaded.set(true));
		ServerSteps.waitFor(loaded::get);
		assertFalse(Adventure.extPoisFile(101).exists());
	}
}

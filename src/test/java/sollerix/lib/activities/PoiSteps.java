/*
 * Helpers shared by the Robolectric tests of the map's screens. prepare readies the application
 * and startMap builds ActivityMap and drains the main looper. open then works on that map: it taps
 * a drawer entry and builds the activity named by the intent the map started, so startMap must run
 * first. loadPois writes an adventure list file into the cache directory and hands it to
 * AdventureLoader. waitFor polls a condition while running the main looper, for work that finishes
 * on other threads.
 */
package sollerix.lib.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import sollerix.Host;
import sollerix.lib.R;
import sollerix.lib.download.AdventureLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the POI, favorites and data tests share: the launcher's setup, the map opened from the
 * start, a screen reached through its drawer, the POIs of the adventure list, and waiting for
 * background work.
 */
final class PoiSteps {

	/**
	 * Drawer item ids, not positions: open compares them with the adapter's getItemId to find the
	 * row to tap.
	 */
	static final int menuPois = 2, menuFavorites = 3, menuData = 4;

	private PoiSteps() {}

	static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
		return app;
	}

	static ActivityMap startMap() {
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup().get();
		// Drains the main looper so that anything posted while the activity was set up has run
		// before the map is used.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** Taps the drawer entry with the given id and opens the screen the map starts. */
	static <T extends Activity> T open(ActivityMap map, int menuId, Class<T> type) {
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// Stays -1 when no entry has the id; when several entries match, the last one is the one
		// clicked.
		int position = -1;
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == menuId)
				position = i;
		shadowOf(menu).performItemClick(position);
		Intent next = shadowOf(map).getNextStartedActivity();
		// The map must have started an activity of the requested class before that activity is
		// built from the same intent.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The POI part of an adventure list answer, stored the way the app stores a downloaded list. */
	static void loadPois(String groups, String pois) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.json");
		FileWriter writer = new FileWriter(file);
		// Both arguments are spliced in as raw JSON text, so groups "[]" and pois "[]" give
		// {"poi_groups":[],"pois":[]}.
		writer.write("{\"poi_groups\":" + groups + ",\"pois\":" + pois + "}");
		// Closed before loading so the whole text is on disk when AdventureLoader reads the file.
		writer.close();
		AdventureLoader.load(file);
	}

	/** Runs the main looper until the condition holds, background tasks taking their time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds with a 20 ms sleep each, about six seconds plus looper time, before
		// the test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}

/*
 * Static steps shared by the adventure tests: prepare the install, launch ActivityMap, reach
 * ActivityAdventures through its drawer, download the adventure list, run the adventure service
 * and wait for background work. Each step leaves Robolectric's queues ready for the next.
 * openAdventures consumes the map's started activity, and runAdventureService consumes started
 * services up to the adventure one. waitFor is the common polling loop the others block on.
 */
package sollerix.lib.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import sollerix.Host;
import sollerix.lib.R;
import sollerix.adventures.attiki_demo.AdventureServiceAttikiDemo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.tasks.AdventureTaskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the adventure tests share: the launcher's setup, the map opened from the start and the
 * adventures screen reached through its drawer, and waiting for background work.
 */
final class AdventureSteps {

	private AdventureSteps() {}

	static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
		return app;
	}

	static ActivityMap startMap(Intent intent) {
		// A null intent means a plain launch with no extras.
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
		// Idling runs work posted during setup before the caller inspects the map.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** Taps the drawer entry with the given menu id. */
	static void clickDrawer(ActivityMap map, long id) {
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// Clicks, through the ListView's shadow, every row whose id matches; an id that no row has
		// clicks nothing.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == id)
				shadowOf(menu).performItemClick(i);
	}

	/** Taps the drawer's "Adventures" entry and opens the screen the map starts. */
	static ActivityAdventures openAdventures(ActivityMap map) {
		clickDrawer(map, 1);
		// Consumes the map's started activity, so callers only see the activities started after
		// this.
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityAdventures.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityAdventures.class, next).setup().get();
	}

	/** The adventures screen downloads the list by its menu entry. */
	static ActivityAdventures downloadList(ActivityMap map) throws Exception {
		final ActivityAdventures screen = openAdventures(map);
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		// Done once the stored list has at least one adventure and the frameWait view is hidden
		// again.
		waitFor(() -> new AdventureList().size() > 0 && screen.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		return screen;
	}

	/**
	 * The adventure download: the adventure service the screen started after the list fetches each new
	 * adventure (read_adventure), its photos and the POIs along its path.
	 */
	static AdventureServiceAttikiDemo runAdventureService(Application app) throws Exception {
		Intent started;
		// Skips queued services until the adventure service. If the queue runs out first, started
		// becomes null and the loop throws.
		do
			started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(AdventureServiceAttikiDemo.class.getName()));
		// create and then startCommand with flags 0 and start id 1 run the service through its
		// normal entry points.
		AdventureServiceAttikiDemo service = Robolectric.buildService(AdventureServiceAttikiDemo.class, started).create()
				.startCommand(0, 1).get();
		// Finished once the task manager is idle and the file that Adventure.extPoisFile(103)
		// names exists.
		waitFor(() -> !AdventureTaskManager.getInstance().isBusy() && Adventure.extPoisFile(103).exists());
		return service;
	}

	/** Runs the main looper until the condition holds, background tasks taking their time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds of idling plus 20 ms of real sleep, about 6 s, before failing. The
		// condition is checked after each idle, so results posted to the main thread count.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}

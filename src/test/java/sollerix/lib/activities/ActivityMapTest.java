/*
 * Drives ActivityMap through the intents and results other screens send it: a boundary to move
 * into, a GPX file to import, and the app-info result that opens the adventures list. It also
 * covers the drawer's entries, the what's-new screen and the tile download offered after the map
 * list. Each test builds the activity with Robolectric after Host.prepareInstall. It then reads
 * Robolectric's queues of started activities and services, or the adventures database, to see what
 * the activity did.
 */
package sollerix.lib.activities;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sollerix.Host;
import sollerix.adventures.attiki_demo.TileDownloadServiceAttikiDemo;
import org.oscim.layers.Layer;

import sollerix.lib.R;
import sollerix.lib.maps.layers.TrackMarkerLayer;
import sollerix.lib.StartupScreen;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.ActivityWhatsNew;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivitySigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main map screen: the saved position, the commands other screens send, and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
	}

	private ActivityMap open(Intent intent) {
		// setClass fills in the component, so callers pass only the extras. The looper is idled so
		// work posted during setup has run before the caller reads anything.
		intent.setClass(app, ActivityMap.class);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	@Test
	public void actsOnTheCommandsOfOtherScreens() throws Exception {
		// A boundary moves the map into it.
		ActivityMap map = open(new Intent().putExtra("BOUNDARY_COMMAND",
				new GeoBoundingBox(38.10, 23.60, 38.20, 23.80).toString()));
		// The box is passed as its toString text, so the activity must parse that form back. The
		// centre is expected at the midpoint: (38.10 + 38.20) / 2 = 38.15 and (23.60 + 23.80) / 2
		// = 23.70, within 0.01 degrees.
		MapPosition position = map.getMapView().getMapPosition();
		assertEquals(38.15, position.getLatitude(), 0.01);
		assertEquals(23.70, position.getLongitude(), 0.01);

		// A file opened from outside is imported: its point lands in the app's points.
		File gpx = new File(app.getFilesDir(), "walk.gpx");
		// A minimal GPX 1.1 document with one waypoint, named Acropolis.
		write(gpx, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<wpt lat=\"37.9715\" lon=\"23.7257\"><name>Acropolis</name></wpt></gpx>");
		// A second activity is opened with the file path. The import finishes later, so the loop
		// below polls the database.
		map = open(new Intent().putExtra("FILE_OPEN", gpx.getPath()));
		// Up to 50 rounds, each of 100 ms fake looper time and 50 ms real sleep, ending once the
		// waypoint row exists.
		for (int i = 0; i < 50 && countPoints("Acropolis") == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Exactly one row, so a duplicate import would fail here.
		assertEquals(1, countPoints("Acropolis"));
		// and shows on the map.
		TrackMarkerLayer<?> points = null;
		// Keeps the last TrackMarkerLayer found. If there is none, points stays null and size()
		// throws, failing the test.
		for (Layer layer : map.getMapView().layers())
			if (layer instanceof TrackMarkerLayer)
				points = (TrackMarkerLayer<?>) layer;
		assertEquals(1, points.size());

		// App info asks for the adventures list.
		map.onActivityResult(1002, ActivityMap.RESULT_OK, new Intent().putExtra("ADVENTURES_SHOW", true));
		// The map itself starts the adventures list in answer to the ADVENTURES_SHOW result
		// delivered under request code 1002.
		assertEquals(ActivityAdventures.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void drawerReachesEveryScreen() {
		ActivityMap map = open(new Intent());
		// The startup panel opens over the map.
		List<String> services = new ArrayList<String>();
		// Each getNextStartedService call removes one entry, so this drains every service started
		// during setup and stops at null.
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
			services.add(started.getComponent().getClassName());
		// The collected names serve as the failure message, showing what did start.
		assertTrue(services.toString(), services.contains(StartupScreen.class.getName()));
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		List<String> opened = new ArrayList<String>();
		// Clicks every drawer row in turn. getNextStartedActivity consumes each intent, so every
		// click is read on its own, and rows that start nothing are skipped.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
			Intent next = shadowOf(map).getNextStartedActivity();
			// The legend entry starts the same ActivityAppInfo class, but with an appInfoId extra;
			// the suffix keeps the two apart.
			if (next != null && next.getComponent() != null)
				opened.add(next.getComponent().getClassName() + (next.hasExtra("appInfoId") ? " legend" : ""));
		}
		// Order does not matter: each expected screen only has to appear somewhere in the opened
		// list, and extra screens are allowed.
		String[] screens = {ActivityAdventures.class.getName(), ActivityPois.class.getName(), ActivityFavorites.class.getName(),
				ActivityData.class.getName(), ActivitySelectMap.class.getName(), ActivitySigns.class.getName(),
				ActivityPreference.class.getName(), ActivityAppInfo.class.getName(), ActivityAppInfo.class.getName() + " legend",
				ActivityAbout.class.getName()};
		for (String screen : screens)
			assertTrue(screen + " in " + opened, opened.contains(screen));
	}

	@Test
	public void whatsNewShowsOnceForEachVersion() {
		// Removing the stored version makes this launch look like the first one of a new version.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("whatsNewVersion").commit();
		ActivityMap map = open(new Intent());
		assertEquals(ActivityWhatsNew.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map = open(new Intent());
		// Null means nothing at all was started since the previous read, because the first launch
		// stored the version.
		assertEquals(null, shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void mapListAsksForTheTilesOfTheChosenMap() {
		// The controller is kept so the map can be paused and resumed once the map list finishes.
		ActivityController<ActivityMap> controller = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup();
		// The drawer's map list and its menu's download entry, then back on the map.
		ListView drawer = (ListView) controller.get().findViewById(R.id.list_slidermenu);
		// The entry with id 5 is the one whose click starts ActivitySelectMap, as asserted below.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItemId(i) == 5)
				drawer.performItemClick(null, i, 5);
		Intent list = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ActivitySelectMap.class.getName(), list.getComponent().getClassName());
		ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class, list).setup().get();
		// RoboMenu gives onCreateOptionsMenu a menu to inflate into that the test can inspect.
		Menu menu = new RoboMenu(select);
		select.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_map_download).isVisible());
		shadowOf(select).clickMenuItem(R.id.action_map_download);
		// Choosing download finishes the map list, handing control back to the map.
		assertTrue(select.isFinishing());
		// Pause then resume is how the map sees the list close; the download question is looked
		// for after this.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Empties the started-service queue, so the only service left afterwards is the one the
		// dialog's answer starts.
		while (shadowOf(app).getNextStartedService() != null)
			;
		// The msg_download_tiles text filled in with the current tile source, matched as a
		// substring of each shown dialog's message.
		String question = app.getString(R.string.msg_download_tiles, Preferences.getTileSource());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(question))
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// If the answer started no service, getNextStartedService returns null and the chained
		// call throws, failing the test.
		assertEquals(TileDownloadServiceAttikiDemo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static void write(File file, String text) throws Exception {
		// Overwrites the file with the text as UTF-8 bytes.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static int countPoints(String name) {
		// Counts waypoints with exactly this name. count(*) always yields one row, so moveToFirst
		// succeeds even when the count is zero.
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor cursor = db.rawQuery("select count(*) from wpoints where name = ?", new String[] {name});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}

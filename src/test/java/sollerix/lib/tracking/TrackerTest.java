/*
 * Runs the map activity with the tracking service under Robolectric, feeding GPS fixes and NMEA
 * sentences through the shadow LocationManager. It checks what recording, saving, waypoints,
 * signs, coordinate display, display settings and profiles leave on screen and in the adventures
 * database. openMap builds ActivityMap, delivers the tracker's start request and takes the service
 * from the map by reflection, so it must run before any recording. Drawer actions go through
 * clickDrawer by menu id, walkTo moves a shared clock ten seconds per fix, and the duration, speed
 * and point checks depend on that spacing. waitFor polls the main looper for work that finishes
 * elsewhere, such as saving or downloads.
 */
package sollerix.lib.tracking;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import sollerix.Host;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracking from the map's drawer with positions coming through Android's LocationManager: record
 * with the live status, stop, save, list and edit the track; add a waypoint while recording; show
 * its position in the chosen format; a profile's threshold applied to a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	/**
	 * These are drawer menu ids, matched against the adapter's item ids, not list positions.
	 */
	private static final long RECORD = 6;
	private static final long ADD_POINT = 11;
	private static final long ADD_SIGN = 12;
	private static final long DATA = 4;
	private static final long ADVENTURES = 1;

	private Application app;
	private TrackingService service;
	private ShadowLocationManager locations;
	/**
	 * Milliseconds. Each walkTo adds 10000, so four fixes span 30 s.
	 */
	private long clock = 1700000000000L;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
		// GPS is enabled so that the simulated fixes are delivered.
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, background tasks taking their time. */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds with a 20 ms sleep each, about ten seconds, before the test fails with
		// "timed out".
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Stops the recording by the drawer and waits for the track's editor. */
	private DialogFragment stopRecording(final ActivityMap map) throws Exception {
		clickDrawer(map, RECORD);
		// The editor tagged "Track" may appear only after background work, hence the wait.
		waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("Track") != null);
		return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Track");
	}

	/**
	 * Kept so that a test can pause and resume the map through its lifecycle.
	 */
	private ActivityController<ActivityMap> mapController;

	private ActivityMap openMap() {
		mapController = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup();
		ActivityMap map = mapController.get();
		idle();
		// Android delivers the start request the tracker sent to the bound service.
		Host.deliverStarts(app);
		// Reads the map's "tracker" field and then that object's "service" field by reflection, so
		// renaming either field breaks these tests.
		service = (TrackingService) ReflectionHelpers.getField(ReflectionHelpers.getField(map, "tracker"), "service");
		return map;
	}

	/** Taps the drawer entry with the given menu id (6 is "Record track"). */
	private void clickDrawer(ActivityMap map, long id) {
		// An id that no entry carries fails the test instead of tapping something else.
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == id) {
				shadowOf(menu).performItemClick(i);
				idle();
				return;
			}
		throw new AssertionError("no drawer entry " + id);
	}

	/** A GSA sentence with a good PDOP, then a GPS fix. */
	private void walkTo(double lat, double lon, double alt) {
		// The clock moves before the fix, so each fix is stamped 10 s after the previous one.
		clock += 10000;
		// The 2.5 in this sentence is the PDOP the status strip is later expected to show.
		locations.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", clock);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(alt);
		// An accuracy of 5, against the 12 of the worse fix in the profile test.
		fix.setAccuracy(5);
		fix.setSpeed(1.2f);
		fix.setTime(clock);
		locations.simulateLocation(fix);
		idle();
	}

	/**
	 * Returns the first column of the first row and closes the database after every query.
	 */
	private int count(String sql) {
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		db.close();
		return result;
	}

	private String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsSavesListsAndEditsATrack() throws Exception {
		final ActivityMap map = openMap();
		clickDrawer(map, RECORD);
		assertTrue(service.isRecording());
		// Recording runs as a foreground service with a notification.
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// Due north, 111 m a step (one thousandth of a degree): up 20, down 10, up 40.
		walkTo(37.9700, 23.7200, 100);
		// From 100 the altitude goes to 120 (+20), then 110 (−10), then 150 (+40), so the ascent
		// is 60 and the descent 10.
		walkTo(37.9710, 23.7200, 120);
		walkTo(37.9720, 23.7200, 110);
		walkTo(37.9730, 23.7200, 150);

		// The map's status strip: satellites used of those seen, the PDOP, the average speed.
		locations.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 40f, 60f, 90f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 35f, 30f, 200f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 10f, 5f, 300f, false, true, false, false, 0f, false, 0f)
				.build());
		idle();
		// Of the three satellites built, the first two have usedInFix set and the third does not,
		// which gives "2/3".
		assertEquals("2/3", ((TextView) map.findViewById(R.id.txtStatusSatellites)).getText().toString());
		assertEquals("2.5", ((TextView) map.findViewById(R.id.txtStatusPdop)).getText().toString());
		// 110 whole metres a step, 330 m in 30 s.
		assertEquals("39.6 km/h", ((TextView) map.findViewById(R.id.txtStatusSpeed)).getText().toString());

		// Stopping opens the track editor, ends recording and leaves the foreground.
		DialogFragment editor = stopRecording(map);
		assertFalse(service.isRecording());
		assertTrue(shadowOf(service).isForegroundStopped());
		android.app.Dialog dialog = editor.getDialog();
		// The editor counts all four fixes: three steps of about 111 m make 333 m, with 60 up, 10
		// down and 30 s from the first fix to the last.
		assertEquals("4", text(dialog, R.id.txtPoints));
		assertEquals("333 m", text(dialog, R.id.txtDist2d));
		assertEquals("60 m", text(dialog, R.id.txtAltAsc));
		assertEquals("10 m", text(dialog, R.id.txtAltDesc));
		assertEquals("0:00:30", text(dialog, R.id.txtTimeDur));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saved in the background, then shown: the map moves onto it.
		waitFor(() -> Math.abs(map.getMapView().getMapPosition().getLatitude() - 37.9715) < 1e-3);

		// The straight walk is simplified to its two ends.
		assertEquals(1, count("select count(*) from tracks where alt_asc = 60 and alt_desc = 10"));
		// Only the two ends are stored as track points.
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor cursor = db.rawQuery("select lat from trackpoints order by _id", null);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(37.9700, cursor.getDouble(0), 1e-9);
		cursor.moveToLast();
		assertEquals(37.9730, cursor.getDouble(0), 1e-9);
		cursor.close();
		db.close();
		// Saving empties the temporary points table.
		assertEquals(0, count("select count(*) from trackpoints_temp"));

		// The tracks page of the data screen lists it from the tables, and its editor renames it.
		clickDrawer(map, DATA);
		// The data screen is built from the intent the drawer started, and page 1 of its pager is
		// the tracks page.
		ActivityData data = Robolectric.buildActivity(ActivityData.class, shadowOf(map).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		final BaseDataFragment page = ((DataPagerAdapter) pager.getAdapter()).getPages()[1];
		// The page fills in the background, so the test waits until it has items.
		waitFor(() -> page.hasItems());
		ListView list = (ListView) page.getView().findViewById(R.id.list);
		// The list rows are laid out so that the row click below reaches the adapter.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		idle();
		editor = (DialogFragment) data.getSupportFragmentManager().findFragmentByTag("Track");
		((TextView) editor.getDialog().findViewById(R.id.txtName)).setText("Hymettus");
		((AlertDialog) editor.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Renaming keeps the same track with its two points.
		assertEquals(1, count("select count(*) from tracks where name = 'Hymettus' and points_count = 2"));
	}

	/** Opens the map, starts recording, walks two steps and taps "Add a point". */
	private DialogFragment addPointWhileRecording() {
		// The second fix (37.9715, 23.7257, 104) is the position the waypoint editor takes.
		ActivityMap map = openMap();
		clickDrawer(map, RECORD);
		walkTo(37.9700, 23.7200, 100);
		walkTo(37.9715, 23.7257, 104);
		clickDrawer(map, ADD_POINT);
		return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Point");
	}

	@Test
	public void addsAWaypointWithItsIconWhileRecording() throws Exception {
		DialogFragment editor = addPointWhileRecording();
		assertTrue(service.isRecording());
		Spinner icons = (Spinner) editor.getDialog().findViewById(R.id.spinnerColor);
		// The third icon is chosen; its adapter item id is what is stored as the symbol.
		icons.setSelection(2);
		idle();
		((AlertDialog) editor.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor cursor = db.rawQuery("select lat, lon, alt, symbol from wpoints", null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		// The waypoint takes the latitude, longitude and altitude of the latest fix.
		assertEquals(37.9715, cursor.getDouble(0), 1e-9);
		assertEquals(23.7257, cursor.getDouble(1), 1e-9);
		assertEquals(104, cursor.getInt(2));
		assertEquals(icons.getAdapter().getItemId(2), cursor.getLong(3));
		cursor.close();
		db.close();
	}

	@Test
	public void signAddedWhileRecordingOpensAtThePositionForTheTrack() throws Exception {
		ActivityMap map = openMap();
		clickDrawer(map, RECORD);
		walkTo(37.9700, 23.7200, 100);
		walkTo(37.9715, 23.7257, 104);
		clickDrawer(map, ADD_SIGN);
		// Adding a sign starts ActivitySign with the tracking flag set and the latest fix as its
		// point.
		Intent sign = shadowOf(map).getNextStartedActivity();
		assertEquals(sollerix.lib.signs.ActivitySign.class.getName(), sign.getComponent().getClassName());
		assertTrue(sign.getBooleanExtra("args_tracking", false));
		TrackPoint point = sign.getParcelableExtra("args_sign_point");
		assertEquals(37.9715, point.getLatitude(), 1e-9);
	}

	@Test
	public void showsThePositionInGreekGridAndUtm() throws Exception {
		// Greek grid (EGSA87): easting in the first field, northing in the second. The reference
		// is the EPSG:2100 transformation of the point, which uses a datum shift a metre apart.
		Preferences.getInstance().setCoordinatesOutput(Integer.toString(Shared.CoordinatesType.EGSA.getId()));
		DialogFragment editor = addPointWhileRecording();
		// Each grid value is allowed 2 m either way.
		assertEquals(475758, Double.parseDouble(text(editor.getDialog(), R.id.txtY)), 2);
		assertEquals(4202400, Double.parseDouble(text(editor.getDialog(), R.id.txtX)), 2);
		editor.dismiss();

		// UTM: zone and band, easting and northing in one field.
		Preferences.getInstance().setCoordinatesOutput(Integer.toString(Shared.CoordinatesType.UTM.getId()));
		// The first editor is dismissed and a second one is opened on the same map instance, now
		// with UTM chosen.
		ActivityMap map = ActivityMap.getInstance();
		clickDrawer(map, ADD_POINT);
		editor = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Point");
		// The zone and band come first, then the easting and the northing, each followed by its
		// label and separated by two spaces.
		assertEquals("34S  739424" + app.getString(R.string.label_east) + "  4206158" + app.getString(R.string.label_north),
				text(editor.getDialog(), R.id.txtX));
	}

	/**
	 * With the display settings on, the map keeps the screen on and pins it while recording; while
	 * the map is away the recording goes on and the map's track waits.
	 */
	@Test
	public void displaySettingsAndTheMapAwayWhileRecording() throws Exception {
		// Both display flags are committed before the map opens, because the map applies them
		// then.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("screen_always_on", true).putBoolean("gps_screen_pin", true).commit();
		ActivityMap map = openMap();
		// Keep-screen-on is set as soon as the map opens, while lock task starts only with
		// recording.
		assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(shadowOf(map).isLockTask());
		clickDrawer(map, RECORD);
		assertTrue(shadowOf(map).isLockTask());

		// The map's trackLayer is read by reflection so that its paused field can be watched.
		TrackLayer track = (TrackLayer) ReflectionHelpers.getField(map, "trackLayer");
		// While the map is paused, fixes still reach the service and the layer stays paused until
		// the map resumes.
		mapController.pause();
		walkTo(37.9700, 23.7200, 100);
		assertTrue(service.isRecording());
		assertTrue((Boolean) ReflectionHelpers.getField(track, "paused"));
		mapController.resume();
		assertFalse((Boolean) ReflectionHelpers.getField(track, "paused"));

		clickDrawer(map, RECORD);
		// Stopping the recording also ends the lock task.
		assertFalse(shadowOf(map).isLockTask());
	}

	@Test
	public void profileSetsTheRecordingThresholds() throws Exception {
		// Profiles are offered for the activities of the downloaded adventures.
		ActivityMap map = openMap();
		clickDrawer(map, ADVENTURES);
		// The adventures screen is built from the intent the drawer started, and its download must
		// fill the adventure list before profiles are offered.
		ActivityAdventures adventures = Robolectric.buildActivity(ActivityAdventures.class, shadowOf(map).getNextStartedActivity()).setup().get();
		shadowOf(adventures).clickMenuItem(R.id.actions_adventures_download);
		waitFor(() -> new AdventureList().size() > 0);

		// The first profile gets 50 m between recorded points, and its activity is chosen.
		ActivityProfiles profiles = Robolectric.buildActivity(ActivityProfiles.class).setup().get();
		ListView list = (ListView) profiles.findViewById(R.id.list);
		// The profile's code is its list item id, matched later in the profiles table and in the
		// map's spinner.
		int code = (int) list.getAdapter().getItemId(0);
		shadowOf(list).performItemClick(0);
		idle();
		android.app.DialogFragment settings = (android.app.DialogFragment) profiles.getFragmentManager().findFragmentByTag("EditProfile");
		Spinner distance = (Spinner) settings.getDialog().findViewById(R.id.spinDistance);
		// The distance spinner's entries are strings, so "50" is matched as text.
		for (int i = 0; i < distance.getAdapter().getCount(); i++)
			if ("50".equals(distance.getAdapter().getItem(i)))
				distance.setSelection(i);
		idle();
		((AlertDialog) settings.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The profile's row holds the chosen 50 as d_interval.
		assertEquals(1, count("select count(*) from profiles where profile_id = " + code + " and d_interval = 50"));

		// Recording with it, chosen in the map's drawer: a less accurate fix 22 m on is dropped, one 111 m on is kept.
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// The entry that holds a SpinnerItem is selected before the spinData spinner is looked up.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i) instanceof sollerix.lib.drawer.SpinnerItem)
				menu.setSelection(i);
		idle();
		Spinner types = (Spinner) map.findViewById(R.id.spinData);
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if (types.getAdapter().getItemId(i) == code)
				types.setSelection(i);
		idle();
		clickDrawer(map, RECORD);
		walkTo(37.9700, 23.7200, 100);
		// The worse fix gets the same GSA sentence as the others. At 37.9702 it lies about 22 m
		// north of the first fix, with accuracy 12 instead of 5.
		locations.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", clock);
		Location worse = new Location(LocationManager.GPS_PROVIDER);
		worse.setLatitude(37.9702);
		worse.setLongitude(23.7200);
		worse.setAccuracy(12);
		worse.setTime(clock += 10000);
		locations.simulateLocation(worse);
		// This fix is 111 m from the first one, past the 50 m threshold, so it is kept. The first
		// and this one make the 2 points.
		walkTo(37.9710, 23.7200, 100);
		DialogFragment editor = stopRecording(map);
		assertEquals("2", text(editor.getDialog(), R.id.txtPoints));
	}
}

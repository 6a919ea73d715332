package sollerix.lib.tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a track from the map's drawer with positions coming through Android's LocationManager:
 * the service records, the points are stored, and the stopped track is edited and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private static final long RECORD = 6;

	private Application app;
	private TrackingService service;
	private ShadowLocationManager locations;
	private long clock = 1700000000000L;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").putBoolean("setupDone", true).commit();
		AppBase.getInstance().initialize();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background tasks have posted their results. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
	}

	private ActivityMap openMap() {
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		idle();
		// Android delivers the start request the tracker sent to the bound service.
		Intent start = shadowOf(app).getNextStartedService();
		assertNotNull(start);
		app.bindService(new Intent(app, TrackingService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((TrackingService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		service.onStartCommand(start, 0, 1);
		return map;
	}

	/** Taps the drawer entry with the given menu id (6 is "Record track"). */
	private void clickDrawer(ActivityMap map, long id) {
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
		clock += 10000;
		locations.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", clock);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(alt);
		fix.setAccuracy(5);
		fix.setSpeed(1.2f);
		fix.setTime(clock);
		locations.simulateLocation(fix);
		idle();
	}

	private int count(String sql) {
		SQLiteDatabase db = Databases.adventuresReadable();
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		db.close();
		return result;
	}

	@Test
	public void recordsStopsAndSavesATrack() throws Exception {
		ActivityMap map = openMap();
		clickDrawer(map, RECORD);
		java.lang.reflect.Field f = ActivityMap.class.getDeclaredField("tracker"); f.setAccessible(true);
		Tracker tr = (Tracker) f.get(map);
		java.lang.reflect.Field g = Tracker.class.getDeclaredField("service"); g.setAccessible(true);
		System.out.println("DBG service=" + g.get(tr) + " mine=" + service);
		assertTrue(service.isRecording());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		walkTo(37.9700, 23.7200, 100);
		walkTo(37.9710, 23.7200, 120);
		walkTo(37.9720, 23.7200, 110);
		walkTo(37.9730, 23.7200, 150);

		clickDrawer(map, RECORD);
		settle();
		DialogFragment editor = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Track");
		assertNotNull(editor);
		TextView points = (TextView) editor.getDialog().findViewById(R.id.txtPoints);
		assertEquals("4", points.getText().toString());
		((AlertDialog) editor.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, count("select count(*) from tracks"));
		assertTrue(count("select count(*) from trackpoints") >= 2);
		assertEquals(0, count("select count(*) from trackpoints_temp"));
	}
}

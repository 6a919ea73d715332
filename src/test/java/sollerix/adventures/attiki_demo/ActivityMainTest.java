/*
 * Tests ActivityMain's start-up decisions, each from a fresh Host.prepare with the overlay
 * permission already allowed. Each test sets up the granted permissions and stored preferences of
 * a given install, starts the activity through start() or an explicit view intent, and checks
 * which dialog fragment is shown or which activity was started next. Starts are read from the
 * shadows, which only record them; the next screen is never built here.
 */
package sollerix.adventures.attiki_demo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sollerix.Host;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.activities.MapPathDialog;
import sollerix.lib.activities.PermissionsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: ActivityMain checks permissions, the overlay permission and the map path, then
 * hands on to setup or to getNextActivity().
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		// With overlays already allowed, the overlay step does not hold up the checks these tests
		// make.
		Host.allowOverlays();
	}

	private void grantAll() {
		// These are the same three permissions Host.prepareInstall grants. Granting them up front
		// skips the permissions dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	private void store(String key, Object value) {
		// Only Boolean and String values are handled; any other type fails the String cast with
		// ClassCastException.
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	private FragmentActivity start() {
		FragmentActivity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// One second on the main looper lets posted work, such as fragment transactions, run
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	@Test
	public void freshInstallAsksForPermissions() {
		FragmentActivity activity = start();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Permissions") instanceof PermissionsDialog);
		// Nothing is started while the permissions dialog waits for the user.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void deniedOptionalPermissionStillGoesOn() {
		FragmentActivity activity = start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's work, which ends in the permission request read on the next
		// line.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The user allows storage and location and denies the phone state.
		int[] results = new int[request.requestedPermissions.length];
		// The phone-state entry is set to PERMISSION_DENIED. The others keep the default 0, which
		// equals PERMISSION_GRANTED, and are also granted in the shadow so the app's checks agree.
		for (int i = 0; i < results.length; i++) {
			if (request.requestedPermissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
				results[i] = PackageManager.PERMISSION_DENIED;
			} else {
				shadowOf(app).grantPermissions(request.requestedPermissions[i]);
			}
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The activity stays open despite the denial and goes on to the map path question.
		assertFalse(activity.isFinishing());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MapPath") instanceof MapPathDialog);
	}

	@Test
	public void withoutMapPathAsksForIt() {
		grantAll();
		FragmentActivity activity = start();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MapPath") instanceof MapPathDialog);
	}

	@Test
	public void setupDoneHandsOnToTheMap() {
		grantAll();
		// The value keeps a trailing slash, the same form the other setups store.
		store("map_path", app.getFilesDir().getPath() + "/");
		store("setupDone", true);
		FragmentActivity activity = start();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		// ActivityMain finishes itself once it has handed on to the next activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunOpensTheStartScreen() {
		grantAll();
		store("map_path", app.getFilesDir().getPath() + "/");
		FragmentActivity activity = start();
		// Without setupDone, the next activity is ActivityStart rather than ActivityMap.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityStart.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void fileFromOutsideOpensInTheMap() {
		grantAll();
		store("map_path", app.getFilesDir().getPath() + "/");
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file:///sdcard/walk.gpx")).setClass(app, ActivityMain.class);
		// Unlike start(), there is no looper idle here, so the hand-on happens during setup
		// itself.
		FragmentActivity activity = Robolectric.buildActivity(ActivityMain.class, view).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		// The path part of the file: URI is passed on as the FILE_OPEN string extra.
		assertEquals("/sdcard/walk.gpx", next.getStringExtra("FILE_OPEN"));
	}
}

/*
 * Sets up the Robolectric surroundings that the start command and the tests rely on. prepare
 * clears static fields an earlier test's app left behind, marks shared storage mounted, makes
 * binding TrackingService return a created service's binder, and points the server and tile
 * settings at ServerStub. prepareInstall builds on prepare with granted permissions and stored
 * preferences. Bound services stay in a static map so that deliverStarts can hand them the start
 * intents the app sends, which Robolectric only records.
 */
package sollerix;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingService;
import sollerix.stubs.ServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and Android do around the app, for the start command and the tests: shared
 * storage is mounted, bound services answer with their binder, and the servers' stand-in runs on
 * this machine with the app's server setting pointed at it.
 */
public final class Host {

	private Host() {}

	/**
	 * Static state that a new app process starts without. Robolectric runs every test of a JVM in
	 * one class loader, so what the last test's app left there is cleared first.
	 */
	private static final String[][] PROCESS_STATE = {
			{"sollerix.lib.AppBase", "appInfo"}, {"sollerix.lib.AppBase", "currentActivity"},
			{"sollerix.lib.database.Databases", "adventuresDb"}, {"sollerix.lib.database.Databases", "signsDb"},
			{"sollerix.lib.activities.ActivityMap", "instance"}, {"sollerix.lib.activities.ActivityStart", "instance"},
	};

	public static void prepare(Application app) throws Exception {
		for (String[] state : PROCESS_STATE) {
			// Names are resolved by reflection on every call, so renaming any listed field makes
			// prepare throw NoSuchFieldException; the table must track those classes.
			Field field = Class.forName(state[0]).getDeclaredField(state[1]);
			field.setAccessible(true);
			// The target is null because the fields are static.
			field.set(null, null);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates TrackingService, records it in bound, and makes the app's bindService for it
		// return that service's binder.
		bind(app, TrackingService.class);
		// The returned base address feeds both settings, so requests built from either one reach
		// ServerStub, whose requests() the tests then read.
		String base = ServerStub.start();
		Shared.AppConfig.setServerUrl(base);
		Shared.AppConfig.setTileHost(base);
	}

	/**
	 * An install used before: permissions granted, a map folder chosen, setup done, what's new seen, and the app
	 * initialized as its launcher would.
	 */
	public static Application prepareInstall(Application app) throws Exception {
		// prepare runs first so that the static fields are cleared before AppBase initializes.
		prepare(app);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		// commit writes synchronously, so initialize below reads these values. whatsNewVersion is
		// set to the installed versionCode so the what's new step counts as seen.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").putBoolean("setupDone", true)
				.putInt("whatsNewVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		AppBase.getInstance().initialize();
		return app;
	}

	/** The overlay permission, as a user who allowed it in the system settings. */
	public static void allowOverlays() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** Android's part of startService: each start request the app sent reaches the bound service. */
	public static void deliverStarts(Application app) {
		// Drains the queue of started-service intents. An intent for a service not registered
		// through bind is removed and dropped. Each delivered intent gets flags 0 and start id 1.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (bound.containsKey(intent.getComponent().getClassName()))
				bound.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
	}

	/**
	 * Keyed by class name and filled by bind. It is static, so a later prepare replaces the
	 * TrackingService entry.
	 */
	private static final java.util.Map<String, Service> bound = new java.util.HashMap<String, Service>();

	private static void bind(Application app, Class<? extends Service> type) {
		// Robolectric runs onCreate but never starts the service; the app receives what its onBind
		// returns.
		Service service = Robolectric.buildService(type).create().get();
		bound.put(type.getName(), service);
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}
}

/*
 * Application singleton that owns the library's global state and start-up. The constructor stores
 * the instance in a static field, and several static accessors go through it, so they work only
 * after Android has created the application. initialize, called directly or lazily from the first
 * getAppInfo call, brings up the task queue, preferences, storage paths, locale, crash handler,
 * databases and services in a fixed order, once. Activities report themselves and the foreground
 * flag through static setters. Concrete apps fill in four abstract hooks that pick their service
 * classes and map regions, and the regions in turn choose the tile source.
 */
package sollerix.lib;

import sollerix.lib.cache.CacheEntryList;
import sollerix.lib.crash.CrashHandler;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.tasks.AdventureTaskManager;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.theme.ThemeCatalog;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.util.DeviceInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.oscim.core.MapPosition;

/**
 * Used to hold global app resources and information
 */
public abstract class AppBase extends Application {
	/**
	 * Set by the constructor to the single Application instance; getAppContext, getAppDisplay,
	 * getAppInfo and toggleService dereference it, so they must not run before Android creates the
	 * application.
	 */
	private static AppBase app;

	/**
	 * Activity reported through setCurrentActivity; may be null, for example after BaseActivity
	 * cleared it on destruction.
	 */
	private static Activity currentActivity;

	/**
	 * Derived once in initialize from the first segment of the package name.
	 */
	private static boolean isBrandedBuild;

	/**
	 * Set by ActivityMainBase: true while the setup has not been done yet.
	 */
	private static boolean firstRun = false;

	/**
	 * Device language captured in initialize before any stored language is applied, so a later
	 * choice of the system language can restore it even after Locale.setDefault has replaced the
	 * default.
	 */
	private String languageCode = "";

	/**
	 * Copied from the app configuration during initialize; it stays true until then.
	 */
	private boolean supportsRegion = true;

	/**
	 * Non-null marks initialize as done: it guards the one-time part of that method and is
	 * assigned before the later steps.
	 */
	private static AppInfo appInfo;

	/**
	 * Kind of activity last reported through setActivityType; None until the first report.
	 */
	private static Shared.AppActivityType activityType = Shared.AppActivityType.None;

	private static boolean foreground = false;

	/**
	 * Most recent track point passed to setTrackPoint; null until the first one.
	 */
	private static TrackPoint lastTrackPoint;

	/**
	 * Created by initServices, which subclasses can override to install their own item.
	 */
	protected InfoItem services;

	/**
	 * Created once in initialize; getLocationManager returns null before that.
	 */
	private CacheEntryList locationManager;

	private CrashHandler crashLogger;

	/**
	 * Simple class names recorded by registerClassName and used by clearCaches as preference keys;
	 * created on first registration and may hold duplicates.
	 */
	private ArrayList<String> registeredClassNames;

	/**
	 * Cached result of isSelfGuidedReady: -1 not yet computed, 0 not ready, 1 ready.
	 */
	private static int selfGuidedState = -1;

	/**
	 * Concrete apps override to return the app's BuildConfig class
	 *
	 * @return class
	 */
	public abstract Class<?> getHomeActivityClass();

	/**
	 * Concrete apps override to return the concrete AdventureService class
	 *
	 * @return class
	 */
	public abstract Class<?> getAdventureServiceClass();

	/**
	 * Concrete apps override to return the concrete TileDownloadService class
	 *
	 * @return class
	 */
	public abstract Class<?> getTileServiceClass();

	/**
	 * Concrete apps override to return the map regions that have to be covered (to find adventures)
	 *
	 * @return MapRegion enumeration values
	 */
	public abstract MapRegion[] getRegions();

	//----------------------------------------------------------------------------
	public AppBase() {
		// Android constructs the Application once per process, so this static field becomes the
		// process-wide instance used by the static accessors.
		AppBase.app = this;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static Context getAppContext() {
		return app.getApplicationContext();
	}

	//----------------------------------------------------------------------------
	public static AppBase getInstance() {
		return app;
	}

	//----------------------------------------------------------------------------
	public static Display getAppDisplay() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void warmUp() {
	}

	//----------------------------------------------------------------------------
	public Intent newMainIntent() {
		// The main intent targets whatever adventure service class the concrete app returns.
		return new Intent(this, getAdventureServiceClass());
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public Intent newTrackingIntent() {
		return new Intent(this, TrackingService.class);
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public Intent newTileDownloadIntent() {
		Intent intent = new Intent(this, getTileServiceClass());
		// If a tile download is already running, it is stopped with this same intent before the
		// intent is handed back, so the caller can start it afresh.
		if (TileDownloadService.isRunning()) {
			super.stopService(intent);
		}

		return intent;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Returns currently active activity -- use in order to acquire a proper context
	//----------------------------------------------------------------------------
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Returns true if the app is considered running in foreground
	//----------------------------------------------------------------------------
	public static boolean isForeground() {
		return foreground;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void setFirstRun(boolean value) {
		firstRun = value;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Returns the application tag, which identifies the app on the server and in file names
	//----------------------------------------------------------------------------
	public static String getAppId() {
		// Goes through getAppInfo, so the first call may trigger initialize.
		return getAppInfo().getTag();
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Returns true if this is a branded release
	//----------------------------------------------------------------------------
	public static boolean isBrandedBuild() {
		return isBrandedBuild;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static String getAppName() {
		// Reads appInfo directly, without the lazy initialize that getAppInfo performs, so
		// initialize must already have run.
		return appInfo.getAppName();
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public CrashHandler getCrashLogger() {
		// Created lazily so the log directory is resolved from StoragePaths only when first
		// needed; initialize calls this after StoragePaths.initialize, and every later call
		// returns the same handler.
		if (crashLogger == null) {
			crashLogger = new CrashHandler(this,
					StoragePaths.getAppStoragePath() + File.separator + "log", false);
		}

		return crashLogger;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static Shared.AppActivityType getActivityType() {
		return activityType;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static AppInfo getAppInfo() {
		// The first call before initialize runs it on the stored instance; initialize assigns
		// appInfo early, so a call from one of its later steps gets that instance back instead of
		// re-entering.
		if (appInfo == null) {
			app.initialize();
		}

		return appInfo;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static boolean isSelfGuidedReady() {
		// Computed once and kept until resetSelfGuided: a SelfGuided app with no stored mail
		// caches 0 and keeps returning false after the mail is saved, until reset is called.
		if (selfGuidedState < 0) {
			// Apps of any other type count as ready without checking the mail.
			if (getAppInfo().getAppType() == Shared.AppType.SelfGuided) {
				String mail = Preferences.getInstance().getTopoGuideMail();
				selfGuidedState = mail != null && mail.length() != 0 ? 1 : 0;
			} else {
				selfGuidedState = 1;
			}
		}

		return selfGuidedState == 1;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void resetSelfGuided() {
		// Forces the next isSelfGuidedReady call to read the app type and the stored mail again.
		selfGuidedState = -1;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static TrackPoint getTrackPoint() {
		return lastTrackPoint;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void setActivityType(Shared.AppActivityType type) {
		activityType = type;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void setTrackPoint(TrackPoint trackPoint) {
		lastTrackPoint = trackPoint;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void toggleService(Intent intent, boolean doStart) {
		if (doStart) {
			// Uses the application context, so starting or stopping the service does not depend on
			// any activity.
			app.startService(intent);
		} else {
			app.stopService(intent);
		}
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public static void setForeground(boolean isInForeground) {
		foreground = isInForeground;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Called at startup -- anything that is context-dependent should be initialized from here
	//----------------------------------------------------------------------------
	public void initialize() {
		CoordinateConverter tmp = new CoordinateConverter();
		CoordinateConverter.LatLon test = tmp.gridToWgs84(480233.8, 4215127.0);
		Log.i("Koko", test.latitude + " - " + test.longitude);

		//
		// Initialize the map library modules
		//
		org.oscim.android.AndroidAssets.init(this);
		// This and the asset setup above run on every call of initialize, outside the one-time
		// guard that follows.
		ThemeCatalog.init(this);

		//-----------------------------------------------------------------------
		// Initialize the application here -- all database initializers and
		// constructors depend on variables initialized here:
		//
		//   - language
		//   - application info
		//   - general preferences
		//   - storage path info
		//   - etc.
		//-----------------------------------------------------------------------
		if (appInfo == null) {
			this.languageCode = Locale.getDefault().getLanguage();
			// Assigned before the remaining steps so nested getAppInfo calls see a non-null value
			// and do not re-enter initialize.
			appInfo = new AppInfo(this);
			String name = appInfo.getPackageName();
			// Keeps only the part before the first dot: for "x.y.z" idx is 1 and name becomes "x";
			// a name without a dot, or one starting with a dot, is compared whole.
			int idx = name.indexOf(".");
			if (idx > 0) {
				name = name.substring(0, idx);
			}

			//
			// Find out if this is a branded release
			//
			isBrandedBuild = name.equals("examplebrand") || name.equals("samplemaps");

			//
			// Initialize the task queue
			//
			TaskQueue.init();

			//
			// Initialize the settings database
			//
			Preferences.initialize(this);

			//
			// Initialize the device info and the storage path
			//
			DeviceInfo.initDeviceUuid(this);
			// Order matters from here: preferences are already initialized, which refreshSettings
			// needs, the storage path set here is what getCrashLogger builds its log directory
			// from, and the databases are initialized before AdventuresTable updates its entries.
			StoragePaths.initialize(this, Shared.AppConfig.getStoragePath());

			//
			// Configure TrackingData
			//
			TrackingData.configure(this);

			//
			// Apply language settings
			//
			refreshSettings(true);

			//
			// Load debug config
			//
			DebugConfig.load();

			//
			// Load trail sign info
			//
			TrailSigns.loadSigns(this);

			//
			// Evaluate the region config flag
			//
			this.supportsRegion = Shared.AppConfig.supportsRegion();

			//
			// Initialize the crash logger
			//
			Thread.setDefaultUncaughtExceptionHandler(getCrashLogger());

			//
			// Initialize the databases
			//
			Databases.init(this);

			// Update the adventure entries
			AdventuresTable.updateAppIds();

			//
			// Initialize the special Info Items
			//
			initServices();

			//
			// Create the location manager
			//
			this.locationManager = new CacheEntryList();

			//
			// Initialize the service wrapper
			//
			AdventureTaskManager.create();
		}
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public void reloadPreferences() {
		// Rebuilds the preferences store with the same call initialize uses; the locale and
		// language flags are not reapplied here, applySettings does that.
		Preferences.initialize(this);
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public void initServices() {
		// Called from initialize; a subclass can override this to install a different InfoItem.
		this.services = new AppInfoItem();
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	Class<?> getBuildConfigClass() {
		// Unqualified, this resolves to sollerix.lib.BuildConfig, not to the concrete app's class.
		return BuildConfig.class;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public InfoItem getServices() {
		// Null until initServices has run.
		return this.services;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public boolean supportsRegion() {
		return this.supportsRegion;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public CacheEntryList getLocationManager() {
		return this.locationManager;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public String getDefaultTileSource() {
		// Get device language
		String lang = Locale.getDefault().getLanguage();

		// Reads the current default locale, which applyLocale may already have replaced with the
		// app's chosen language; with Greece among the regions, "el" gives "tn_gr" and "en" gives
		// "tn_en".
		return getTileSourceName(lang.equals("el"));
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public String getTileSourceName(boolean greek) {
		// Get supported regions for the map
		boolean hasGreece = false;
		boolean hasFrance = false;

		// Scans the concrete app's regions once; order and duplicates make no difference.
		for (MapRegion r : getRegions()) {
			if (r == MapRegion.Greece) {
				hasGreece = true;
			}

			if (r == MapRegion.France) {
				hasFrance = true;
			}
		}

		// Greece wins over France when both are listed: {Greece} gives "tn_gr" or "tn_en",
		// {France} gives "outdoors", and no listed region gives "osm"; the greek flag matters only
		// with Greece.
		return hasGreece ? (greek ? "tn_gr" : "tn_en") : hasFrance ? "outdoors" : "osm";
	}
	//------------------------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public boolean isFullyUnlocked() {
		int mask = Preferences.getInstance().getAppMask();
		// Fully unlocked only when all eight low bits of the mask are set: 0x1ff and 0xff pass,
		// 0xfe and 0x7f do not; higher bits are ignored.
		boolean isUnlocked = (mask & 0xff) == 0xff;
		return isUnlocked;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After the framework handles the change, applyLocale(true) forces an explicitly chosen
		// app language onto the new configuration again; with "sys" it leaves the system
		// configuration alone.
		super.onConfigurationChanged(newConfig);

		//
		// Reapply the language
		//
		applyLocale(true);
	}

	//----------------------------------------------------------------------------
	/**
	 * Refresh those settings that also change during runtime
	 */
	//----------------------------------------------------------------------------
	private void refreshSettings(boolean doInitFlags) {
		//
		// (Re)apply language resources
		//
		applyLocale(doInitFlags);

		//
		// Reinitialize the language flags
		//
		Preferences.getInstance().initLanguageFlags();
	}
	//------------------------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	private void applyLocale(boolean delayed) {
		//
		// Set the application default language
		// Important! -- We should set the value to "Locale.setDefault" AND
		// update the locale in the configuration in order to have
		// all views updated with the new language dynamically.
		//
		String code = Preferences.getInstance().getAppLanguage();
		// Skips only when the choice is "sys" and the call is delayed, so start-up and
		// configuration changes keep the system locale, while applySettings, which is not delayed,
		// also applies the captured device language for "sys".
		if (!code.equals("sys") || !delayed) {
			Locale locale;
			if (code.equals("sys")) {
				// For "sys" the device language captured in initialize is used, not the current
				// default, which an earlier explicit choice may have overwritten.
				locale = new Locale(languageCode);
			} else {
				locale = new Locale(code);
			}

			//
			// Set the application default language
			//
			Locale.setDefault(locale);

			//
			// Set the locale for later configuration changes
			//
			Resources res = super.getBaseContext().getResources();
			Configuration config = res.getConfiguration();
			config.locale = locale;

			// Updating the base context's resources makes later string and layout lookups use the
			// new locale.
			res.updateConfiguration(config, res.getDisplayMetrics());
		}

	}
	//------------------------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	@Override
	public void onCreate() {
		// No initialization runs here; initialize is reached by a direct call or through the first
		// getAppInfo.
		super.onCreate();
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public MapPosition newMapPosition() {
		return new MapPosition();
	}
	//----------------------------------------------------------------------------

	public void applySettings() {
		// Passes false so even a "sys" choice takes effect, then the language flags are refreshed.
		refreshSettings(false);
	}

	/**
	 * Resets UI state kept in preferences: the start-up help, the legend page, and for each name
	 * from registerClassName the list position and expand flag, then asks the VM for a collection.
	 */
	private void clearCaches() {
		//
		// Clear settings preferences
		//
		Preferences.getInstance().setShowStartUpHelpInstance(false);
		Preferences.getInstance().setLegendSelectedPage(0);

		//
		// Clear lists caches
		//
		if (registeredClassNames != null) {
			Preferences pref = Preferences.getInstance();
			// A name registered several times is simply reset several times.
			for (String value : registeredClassNames) {
				// Clear current position
				pref.setListItemIndex(value, 0);

				// Clear expand flag
				pref.setListItemExpanded(value, 0, 0);
			}
		}

		//
		// Request a garbage collection
		//
		try {
			// System.gc is only a request; the catch keeps any exception from escaping the handler
			// callback.
			System.gc();
		} catch (Exception ignored) {
		}
	}

	public void scheduleCacheClear() {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread; the clear then runs on that thread after 1000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				clearCaches();
			}
		}, 1000);
	}

	//----------------------------------------------------------------------------
	public String registerClassName(Object object) {
		// The list is created on first use; while it is still null, clearCaches resets no list
		// entries.
		if (registeredClassNames == null) {
			registeredClassNames = new ArrayList<>();
		}

		// Simple names only: two classes with the same simple name in different packages share the
		// same preference keys.
		String name = object.getClass().getSimpleName();
		registeredClassNames.add(name);

		// Returns the same name that clearCaches will later reset.
		return name;
	}
	//----------------------------------------------------------------------------

}
// class AppBase

/*
 * Wraps the app's default SharedPreferences in one lazily created object that reads and writes
 * typed settings: map position and scale, tile source and map path, GPS and network options,
 * download state, adventure filters and UI state. Static helpers forward to that one instance.
 * Instance getters pair each key with a default, and setters write through the put methods, each
 * of which commits at once. A few values are cached in fields (map path, map mask, adventure ids
 * and boundary); they are reread from the store only while empty or null, and the path, ids and
 * boundary setters also update them. The constructor also reads the locale into language flags,
 * stores a route source when no valid one is stored, and measures the settings icon.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.Route;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

public class Preferences {
    /**
     * Set lazily by getInstance or replaced outright by initialize; most static helpers below read
     * this field directly.
     */
    private static Preferences instance;

    private SharedPreferences prefs;
    private Context context;
    private boolean isGreek;
    private boolean isFrench;
    private boolean isGerman;

    private String mapMaskCache = null;
    private final String mapMaskKey = "mapMask";               // String, keeps the map mask
    /**
     * Null means not loaded yet. getAdventureIds fills it once, and setAdventureIds replaces it.
     */
    long[] adventureIds = null;
    /**
     * Null means not parsed yet. getAdventureBoundary fills it, and setAdventureBoundary replaces
     * it with any non-null box.
     */
    GeoBoundingBox adventureBoundary = null;
    private final String systemLanguage = "sys";

    // Keys
    private final String appMaskKey = "appMask";               // Integer, keeps application mask
    private String mapPathCache = "";
    
    private final String compassModeKey = "compassMode";
    private String tileSourceCache = null;
    private final String tileSourceKey = "tileSource";

    private final String zoomLevelKey = "zoomLevel";
    private final String mapScaleKey = "mapScale";
    private final String mapLatitudeKey = "mapLatitude";
    private final String mapLongitudeKey = "mapLongitude";

    /**
     * Kept as strings because these settings are stored as strings, so the matching getters parse
     * them with Integer.parseInt.
     */
    private final String connectionTimeOutDefault = "30";
    private final String scriptTimeOutDefault = "60";
    private final String useOnlyWiFiKey = "useOnlyWiFi";
    private final String activityTypeKey = "activityType";

    // GPS default values
    private final String gpsIdleTimeDefault = "30";
    private final String gpsTimeDefault = "1";
    private final String gpsDistanceDefault = "5";
    private final String gpsTrackGeneralizationDefault = "3";

    // Cached values, not stored in settings
    private int unitSystemCache = 0;
    /**
     * Last parsed values. getUnitSystem and getSpeedSystem overwrite them on each call and return
     * the old value only when getString returns null.
     */
    private int speedSystemCache = 0;
    private int iconWidth;
    private String tmpText = "";

    private Preferences(Context context) {
        this.context = context;
        // prefs must be assigned before initRouteSource, which reads the route source through it
        // and may write one.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initLanguageFlags();
        initRouteSource();

        // Get the preferences icon width
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_settings);
        // The bitmap is decoded only to read its width and is recycled straight after, so only the
        // int stays in memory.
        this.iconWidth = bm.getWidth();
        bm.recycle();
    }

    public static Preferences getInstance() {
        // The first call builds the object from the application context. Later calls return the
        // same object until initialize replaces it.
        if (Preferences.instance == null) {
            Preferences.instance = new Preferences(AppBase.getAppContext());
        }
        return Preferences.instance;
    }

    public static void saveAppVersion(int value) {
        Preferences instance = getInstance();
        instance.putInt("appVersion", value);
    }

    // Initialize preferences
    public static void initialize(Context context) {
        // Replaces any existing instance unconditionally, so the cached fields start empty again
        // and the locale flags, route source and icon width are worked out anew.
        Preferences.instance = new Preferences(context);
    }

    // Set current tile source
    public static void setTileSource(String value) {
        // Like the other helpers that read the instance field directly, this one needs getInstance
        // or initialize to have run first.
        Preferences instance = Preferences.instance;
        instance.saveTileSource(value);
    }

    public static void saveMapPosition(MapPosition mapPosition) {
        GeoPoint geoPoint = mapPosition.getGeoPoint();

        Preferences instance = Preferences.instance;
        // Three separate commits. Each coordinate and the scale is narrowed to float by putDouble.
        instance.setMapLatitude(geoPoint.getLatitude());
        instance.setMapLongitude(geoPoint.getLongitude());
        instance.setMapScale(mapPosition.getScale());
    }

    public static String getTileSource() {
        Preferences instance = Preferences.instance;
        return instance.getTileSourceName();
    }

    public static void setMapPath(String value) {
        Preferences instance = Preferences.instance;
        instance.saveMapPath(value);
    }

    public static String getMapPath2() {
        Preferences instance = Preferences.instance;
        return instance.getMapPath();
    }

    public static String getVectorMapPath() {
        Preferences instance = Preferences.instance;
        // Plain concatenation with no separator added: a map path of /sd/maps/ gives
        // /sd/maps/vector.
        return instance.getMapPath() + "vector";
    }

    /**
     * Root folder of the tile cache: the map path, which ends with its own separator.
     */
    public static String getCacheRoot() {
        return getMapPath2();
    }

    /**
     * Cache folder of the current tile source, below getCacheRoot.
     */
    public static String getCacheFolder() {
        return getTileSource();
    }

    public static String getMapMask() {
        Preferences instance = Preferences.instance;
        return instance.getMapMaskValue();
    }

    public static boolean isGreekLocale() {
        Preferences instance = Preferences.instance;
        return instance.isGreek();
    }

    public static boolean isFrenchLocale() {
        Preferences instance = Preferences.instance;
        return instance.isFrench();
    }

    public static boolean isGermanLocale() {
        Preferences instance = Preferences.instance;
        return instance.isGerman();
    }

    public static MapPosition getSavedMapPosition()  {
        Preferences instance = Preferences.instance;
        double lat = instance.getMapLatitude();
        double lon = instance.getMapLongitude();
        double scale = instance.getMapScale();
        MapPosition position;

        // Both coordinates must be non-zero to restore. Nothing saved (both read back as 0), or a
        // saved point on the equator or prime meridian, falls back to the default position from
        // AppBase.
        if (lat != 0 && lon != 0) {
            position = new MapPosition();
            position.setPosition(lat, lon);
            position.setScale(scale);
        } else {
            position = AppBase.getInstance().newMapPosition();
        }

        return position;
    }

    public static int getAppVersion() {
        Preferences instance = getInstance();
        return instance.getInt("appVersion", 0);
    }

    public boolean isGreek() {
        return isGreek;
    }

    public boolean isFrench() {
        return isFrench;
    }

    public boolean isGerman() {
        return isGerman;
    }

    public int getAppMask() {
        return getInt(appMaskKey, 1048560);
    }

    public Route.RouteSource getRouteSource() {
        int value = 0;
        // routeSource is stored as a string by setRouteSource, so it is read with getString; an
        // unparsable value leaves code 0 for fromCode.
        String route = getString("routeSource", "0");

        try {
            value = Integer.parseInt(route);
        } catch(Exception ignore) {
        }

        return Route.RouteSource.fromCode(value);
    }

    /**
     * Runs from the constructor. When the stored code is zero, negative or unparsable, it picks
     * the default source, or SolleRix if any region is Greece. It then stores that choice, so
     * later runs skip this block.
     */
    public void initRouteSource() {
        int intRouteSource = 0;
        Route.RouteSource routeSource;
        String route = getString("routeSource", "0");

        try {
            intRouteSource = Integer.parseInt(route);
        } catch (Exception ignore) {
        }

        if (intRouteSource <= 0) {
            routeSource = Route.RouteSource.getDefault();

            AppBase appBase = AppBase.getInstance();
            MapRegion[] regions = appBase.getRegions();

            for (MapRegion region: regions) {
                if (region == MapRegion.Greece) {
                    routeSource = Route.RouteSource.SolleRix;
                }
            }

            setRouteSource(routeSource);
        }
    }

    public String getVisiblePoiCategory() {
        return getString("visiblePoiCategory", "");
    }

    // Current map path
    public String getMapPath() {
        // TextUtils.isEmpty treats null and "" alike, so while no path is stored the store is read
        // again on every call.
        if (TextUtils.isEmpty(mapPathCache)) {
            mapPathCache = getString("map_path", "");
        }

        return mapPathCache;
    }

    public Compass.Mode getCompassMode() {
        int intValue = getInt(compassModeKey, 0);
        return Compass.Mode.fromCode(intValue);
    }

    public String getTileSourceName() {
        // The default is computed on every call, even when a source is stored, because the
        // argument is evaluated before getString runs. It depends on the Greek locale flag.
        return getString(tileSourceKey, AppBase.getInstance().getTileSourceName(this.isGreek()));
    }

    public Themes getVectorMapTheme() {
        return Themes.fromKey(getString("vectorMapTheme", "default"));
    }

    public int getVectorMapFont() {
        return getInt("vectorMapFont", 10);
    }

    public float getVectorMapTextScale() {
        int scaleFactor = 85;
        int fontSize = getVectorMapFont();

        // Font values above 85 are capped, then 15 is added and the sum is divided by 25. For
        // example, the default 10 gives 25/25 = 1.0, and 100 is capped to 85, giving 100/25 = 4.0.
        if (fontSize > 85) {
            fontSize = scaleFactor;
        }
        fontSize += 15;

        return (float)(fontSize) / 25.0f;
    }

    public double getMapScale() {
        // The value is stored as a float and widened here, so a stored 0.1 comes back as about
        // 0.10000000149.
        return getFloatPref(mapScaleKey, 0);
    }

    public double getMapLatitude() { return getFloatPref(mapLatitudeKey, 0); }

    public double getMapLongitude() { return getFloatPref(mapLongitudeKey, 0); }

    public boolean isGpsStayOnRoad() {
        return getBoolean("gps_stay_on_road", true);
    }

    public boolean isGpsNavigationSound() {
        return getBoolean("gps_navigation_sound", true);
    }

    public boolean isGpsNavigationVibrate() {
        return getBoolean("gps_navigation_vibrate", true);
    }

    public boolean isScreenAlwaysOn() {
        return getBoolean("screen_always_on", false);
    }

    public Adventure.SortType getAdventuresSortType () {
        int sortTypeValue = getInt("adventuresSortType", 0);
        return Adventure.SortType.fromValue(sortTypeValue);
    }

    public String getTopoGuideMail() {
        return getString("topoGuideMail", "");
    }

    public int getConnectionTimeOut() {
        // Parsed with no catch, so a stored non-numeric string throws NumberFormatException; an
        // absent key yields the default "30".
        return Integer.parseInt(getString("connectionTimeOut", connectionTimeOutDefault));
    }

    public int getScriptTimeOut() {
        return Integer.parseInt(getString("scriptTimeOut", scriptTimeOutDefault));
    }

    public boolean isUseOnlyWiFi() {
        return getBoolean(useOnlyWiFiKey, false);
    }

    public TrackingActivity.ActivityType getActivityType() {
        int value = getInt(activityTypeKey, 31);
        return TrackingActivity.ActivityType.fromCode(value);
    }

    public float getFloatPref(String key, double defaultValue) {
        // The double default is narrowed to float, because SharedPreferences only offers float
        // storage for fractional values.
        return prefs.getFloat(key, (float)(defaultValue));
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setMapScale(double value) {
        putDouble(mapScaleKey, value);
    }

    public void setStatisticsType(Shared.StatisticsType value) {
        putInt("statisticsType", value.getId());
    }

    public void setAdventureBoundary(GeoBoundingBox boundary) {
        // A null boundary is ignored, leaving both the stored string and the cached object
        // unchanged.
        if (boundary != null) {
            putString("adventureBoundary", boundary.toString());
            this.adventureBoundary = boundary;
        }
    }

    public void setAdventuresSortType(Adventure.SortType sortType) {
        putInt("adventuresSortType", sortType.getValue());
    }

    public void setCompassMode(Compass.Mode mode) {
        putInt(compassModeKey, mode.getCode());
    }

    public void setRouteSource(Route.RouteSource value) {
        // Written as a decimal string rather than an int, which is why getRouteSource and
        // initRouteSource read it back with getString and parse it.
        putString("routeSource", Integer.toString(value.getCode()));
    }

    public void setActivityType(TrackingActivity.ActivityType value) {
        putInt(activityTypeKey, value.getCode());
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        // commit writes synchronously and its boolean result is ignored. Every put method uses the
        // same pattern with a fresh editor.
        editor.commit();
    }

    public void setListItemIndex(String key, int value) {
        // The key is the prefix plus the caller's key, so "poi" is stored under listItemIndexpoi.
        // The write goes through the singleton rather than through this object.
        getInstance().putInt("listItemIndex" + key, value);
    }

    public void setListItemExpanded(String key, int parent, int child) {
        // Parent and child go under two keys, with "p" and "c" prefixes, and getListItemExpanded
        // reads them back as x and y.
        getInstance().putInt("plistItemExpanded" + key, parent);
        getInstance().putInt("clistItemExpanded" + key, child);
    }

    public void setPermissionAsked(String permission, boolean value) {
        putBoolean("permissionAsked" + permission, value);
    }

    // The startup panel shows until the user unticks its "show at startup" box.
    public boolean isShowStartUp() {
        return getBoolean("showStartUp", true);
    }

    public void setShowStartUp(boolean value) {
        getInstance().putBoolean("showStartUp", value);
    }

    public void setAdventureIds(long[] values) {
        String strValue = "";

        for (long val : values) {
            // Each id is followed by a comma, and the trailing one is cut below. For example, {3,
            // 7} builds "3,7," and then "3,7", and {5} becomes "5". An empty array stays "",
            // because the length check needs more than one character.
            strValue = strValue + Long.toString(val) + ",";
        }

        // Remove trailing comma
        if (strValue.length() > 1) {
            strValue = strValue.substring(0, strValue.length() - 1);
        }

        putString("adventuesIds", strValue);
        // The cache holds the caller's array itself, so later changes to that array show through
        // getAdventureIds until the next call here.
        adventureIds = values;
    }

    public void setSelectedTypes(Adventure.ActivityType[] activityTypes) {
        String value = "";

        for (Adventure.ActivityType activityType: activityTypes) {
            // A comma goes before every code except the first, so codes 2 and 5 give "2,5". An
            // empty array stores "", which getSelectedTypes reads back as no types.
            if (value.length() > 0) {
                value = value + ",";
            }
            value = value + activityType.getCode();
        }

        putString("selectedTypes", value);
    }

    public ConnectionStateEnum getConnectionState() {
        boolean isConnected = false;
        boolean isWiFi = false;
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        ConnectionStateEnum state = ConnectionStateEnum.None;

        // No active network, or one that is neither connected nor connecting, leaves the state at
        // None.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isConnected = true;
        }

        if (isConnected) {
            // Only TYPE_WIFI counts as Wifi; any other connected type, such as ethernet, is
            // reported as Mobile.
            isWiFi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            state = (isWiFi ? ConnectionStateEnum.Wifi : ConnectionStateEnum.Mobile);
        }

        return state;
    }

    public boolean canUseNetwork() {
        ConnectionStateEnum state = getConnectionState();
        boolean result = (state != ConnectionStateEnum.None);

        if (result) {
            // With a connection, Wifi always passes and Mobile passes only while useOnlyWiFi is
            // off; with no connection the result is false.
            result = (state == ConnectionStateEnum.Wifi || !isUseOnlyWiFi());
        }

        return result;
    }

    public int getIconWidth() {
        return this.iconWidth;
    }

    // GPS settings

    public boolean isGpsGeoidFix() {
        return getBoolean("gps_geoid_fix", true);
    }

    public boolean isGpsUseCoarse() {
        return getBoolean("gps_use_coarse", true);
    }

    public int getGpsIdleTimeInterval() {
        // Same pattern as the time-out getters: the value is stored as a string and parsed without
        // a catch, so a non-numeric entry throws.
        return Integer.parseInt(getString("gps_idle_time_interval", gpsIdleTimeDefault));
    }

    public int getGpsTimeInterval() {
        return Integer.parseInt(getString("gps_time_interval", gpsTimeDefault));
    }

    public int getGpsDistanceInterval() {
        return Integer.parseInt(getString("gps_distance_interval", gpsDistanceDefault));
    }

    public int getGpsTrackGeneralization() {
        return Integer.parseInt(getString("gps_track_generalization", gpsTrackGeneralizationDefault));
    }

    // General settings

    public int getUnitSystem() {
        String tmpText = getString("unitSystem", "0");

        // The local tmpText hides the field of the same name. A non-null value is parsed without a
        // catch, so a non-numeric string throws.
        if (tmpText != null) {
            unitSystemCache = Integer.parseInt(tmpText);
        }

        return unitSystemCache;
    }

    public String getCoordinatesOutput() {
        // This default applies only while the key is unset, and it depends on the Greek flag
        // captured at construction.
        String defaultOutput = (isGreek() ? "3" : "0");
        return getString("coordinatesOutput", defaultOutput);
    }

    public boolean isSmartGps() {
        return getBoolean("smartGps", true);
    }

    public int getLastPointIcon() {
        return getInt("lastPointIcon", 0);
    }

    public int getSpeedSystem() {
        String tmpText = getString("speedSystem", "0");

        if (tmpText != null) {
            speedSystemCache = Integer.parseInt(tmpText);
        }

        return speedSystemCache;
    }

    public boolean isGpsScreenPin() {
        return getBoolean("gps_screen_pin", false);
    }

    public int getInt(String key, int defaultValue) {
        // SharedPreferences throws ClassCastException when a key holds another type, so each key
        // must be read with the type it was written with.
        return prefs.getInt(key, defaultValue);
    }

    public void setMapLatitude(double value) {
        putDouble(mapLatitudeKey, value);
    }

    public void setLegendSelectedPage(int value) {
        getInstance().putInt("legendSelectedPage", value);
    }

    public void putDouble(String key, double value) {
        // Narrowing to float keeps about seven significant digits, so a latitude near 38 keeps
        // roughly five decimal places.
        putFloat(key, (float)(value));
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setShowStartUpMenu(boolean value) {
        getInstance().putBoolean("showStartUpMenu", value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getListItemIndex(String key) {
        // Reads through the singleton, matching setListItemIndex. The default is index 0.
        return getInstance().getInt("listItemIndex" + key, 0);
    }

    public void setMapLongitude(double value) {
        putDouble(mapLongitudeKey, value);
    }

    public void setDontDownloadMap(int value) {
        putInt("dontDownloadMap", value) ;
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setShowStartUpHelpInstance(boolean value) {
        getInstance().putBoolean("showStartUpHelpInstance", value);
    }

    public Point getListItemExpanded(String key) {
        Point value = new Point();
        value.x = getInstance().getInt("plistItemExpanded" + key, 0);
        value.y = getInstance().getInt("clistItemExpanded" + key, 0);
        return value;
    }

    public void setLastPointIcon(int value) {
        putInt("lastPointIcon", value);
    }

    public void setAskForSystemAlerts(boolean value) {
        putBoolean("askForSystemAlerts", value);
    }

    public void setLastDownload(String data) {
        // Download keys are prefixed with the current tile source name, so each source keeps its
        // own last download, stop flag and stop time.
        putString(getTileSourceName() + "_lastDownload", data);
    }

    public void setDownloadIsStopped(boolean value) {
        putBoolean(getTileSourceName() + "_downloadIsStopped", value);

        if (value) {
            // The stop time is saved in whole seconds since the epoch and only when stopping.
            // Clearing the flag leaves the old time in place.
            putLong(getTileSourceName() + "_downloadIsStoppedTime", new Date().getTime() / 1000);
        }
    }

    public void setVisiblePoiCategory(String data) {
        putString("visiblePoiCategory", data);
    }

    public boolean isDownloadStopped(boolean ignoreTimeCheck) {
        boolean result = false;

        if (!ignoreTimeCheck) {
            // Stop times older than 600 seconds make the result false whatever the flag says. For
            // example, stopped at 1000 and checked at 1700, 700 seconds have passed, so the result
            // is false; checked at 1500, the stored flag is returned.
            long downloadIsStoppedTime = getLong(getTileSourceName() + "_downloadIsStoppedTime", 0);

            // If over 600 seconds have passed since the stop, return false
            if (downloadIsStoppedTime > 0) {
                long currentTime = new Date().getTime() / 1000;
                long timeElapsed = currentTime - downloadIsStoppedTime;
                if (timeElapsed > 600) {
                    return result;
                }
            }
        }

        // Reached when the time check is skipped, when no stop time is stored, or when the stop is
        // at most 600 seconds old.
        result = getBoolean(getTileSourceName() + "_downloadIsStopped", false);
        return result;
    }

    public void saveMapPath(String value) {
        // Updates the cache together with the store, so getMapPath returns the new path without
        // rereading.
        mapPathCache = value;
        putString("map_path", value);
    }

    public void saveTileSource(String value) {
        putString(tileSourceKey, value);
        tileSourceCache = value;
    }

    public void setVectorMapTheme(String value) {
        putString("vectorMapTheme", value);
    }

    public void initLanguageFlags() {
        // The default locale is read only here, so a later language change is not seen until
        // initLanguageFlags runs again or initialize replaces the instance.
        isGreek = Locale.getDefault().getLanguage().equals("el");
        isFrench = Locale.getDefault().getLanguage().equals("fr");
        isGerman = Locale.getDefault().getLanguage().equals("de");
    }

    public boolean isPermissionAsked(String permission) {
        return getBoolean("permissionAsked" + permission, false);
    }

    public void setTopoGuideMail(String value) {
        putString("topoGuideMail", value);
    }

    public void setCoordinatesOutput(String value) {
        putString("coordinatesOutput",  value);
    }

    public boolean isShowStartUpMenu() {
        Preferences instance = getInstance();
        return instance.getBoolean("showStartUpMenu", false);
    }

    public boolean isAskForSystemAlerts() {
        return getBoolean("askForSystemAlerts", false);
    }

    // A stored decline keeps the overlay dialog from being shown again.
    public boolean isOverlayDeclined() {
        return getBoolean("overlayDeclined", false);
    }

    public void setOverlayDeclined(boolean value) {
        putBoolean("overlayDeclined", value);
    }

    // Until setup is done, the launcher opens the start screen instead of the map.
    public boolean isSetupDone() {
        return getBoolean("setupDone", false);
    }

    public void setSetupDone(boolean value) {
        putBoolean("setupDone", value);
    }

    public int getLegendSelectedPage() {
        Preferences instance = getInstance();
        return instance.getInt("legendSelectedPage", 0);
    }

    public boolean isGotoMap() {
        Preferences instance = getInstance();
        return instance.getBoolean("gotoMap", false);
    }

    public Shared.StatisticsType getStatisticsType() {
        int value = getInt("statisticsType", 0);
        return Shared.StatisticsType.fromId(value);
    }

    public int getWebFontSize() {
        String value = getString("webFontSize", "0");
        int intValue = 0;

        try {
            intValue = Integer.parseInt(value);
        } catch(Exception ignore) {}

        return intValue;
    }

    public String getMapMaskValue() {
        // Once a non-empty mask is cached, it is returned without rereading the store.
        if (TextUtils.isEmpty(mapMaskCache)) {
            mapMaskCache = getString(mapMaskKey, "");
        }

        return mapMaskCache;
    }

    // Adventure ids
    public long[] getAdventureIds() {
        if (adventureIds == null) {
            // Without region support, the result is the single id -1 and the store is not read.
            if(AppBase.getInstance().supportsRegion()) {
                String ids = getString("adventuesIds", "");

                if (ids == null) {
                    ids = "";
                }

                if (ids.length() > 0) {
                    // split drops trailing empty parts but keeps inner ones. For example, "3,,7"
                    // gives three parts, and the middle slot stays 0.
                    String[] parts = ids.split(",");
                    adventureIds = new long[parts.length];
                    int index = 0;

                    for (String part : parts) {
                        if (part.length() > 0) {
                            // trim allows spaces around each number, and a non-numeric part throws
                            // NumberFormatException, leaving the cache null.
                            adventureIds[index] = Long.parseLong(part.trim());
                        }
                        index++;
                    }
                } else {
                    adventureIds = new long[0];
                }
            } else {
                adventureIds = new long[]{-1};
            }
        }

        return adventureIds;
    }

    public void clearSelectedTypes() {
        putString("selectedTypes", "");
    }

    public Adventure.ActivityType[] getSelectedTypes() {
        int typeIndex;
        Adventure.ActivityType[] activityTypes;
        String types = getString("selectedTypes", "");

        if (types == null || types.length() == 0) {
            activityTypes = new Adventure.ActivityType[0];
        } else {
            String[] parts = types.split(",");
            activityTypes = new Adventure.ActivityType[parts.length];
            typeIndex = 0;

            for (String part : parts) {
                // Each part must be an int code; Integer.parseInt has no catch here, so a
                // malformed entry throws.
                activityTypes[typeIndex] = Adventure.ActivityType.fromCode(Integer.parseInt(part));
                typeIndex ++;
            }
        }

        return activityTypes;
    }

    public GeoBoundingBox getAdventureBoundary() {
        if (adventureBoundary == null) {
            // When nothing is stored, the box is parsed from "0,0,0,0".
            adventureBoundary = GeoBoundingBox.fromString(getString("adventureBoundary", "0,0,0,0"));
        }

        return adventureBoundary;
    }

    public String getLastDownload() {
        // The default when nothing is stored is "0,0,0,0,1", while resetLastDownload stores
        // "0,0,0,0,0", so a reset and an unset value read back differently.
        return getString(getTileSourceName() + "_lastDownload", "0,0,0,0,1");
    }

    public void resetLastDownload() {
        setLastDownload("0,0,0,0,0");
    }

    public int getDontDownloadMap() {
        return getInt("dontDownloadMap", 0);
    }

    public String getAppLanguage() {
        return getString("app_language", systemLanguage);
    }

    public enum ConnectionStateEnum {
        /**
         * Result of getConnectionState. None also covers a network that is present but neither
         * connected nor connecting.
         */
        None, Wifi, Mobile,
    }
}

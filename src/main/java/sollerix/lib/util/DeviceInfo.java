/*
 * Keeps a device id that persists across runs in the preferences. It also converts the fixed
 * bounds of the supported area into slippy-map tile numbers at a given zoom. The id is held in a
 * static field, so initDeviceUuid must run before getUuidString, which returns null until then.
 */
package sollerix.lib.util;

import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.util.UUID;

/**
 * Device identity and the tile bounds of the supported area
 */
public class DeviceInfo {
	private static final String uuidKey = "device_uuid";

	// supported area (Greece) in degrees
	private static final double westLon = 19.0;
	private static final double eastLon = 30.0;
	private static final double northLat = 42.0;
	private static final double southLat = 34.5;

	private static String uuid;

	/**
	 * Reads the id kept in the preferences, or creates and keeps a random one on first run.
	 * Needs Preferences to be initialized.
	 */
	public static void initDeviceUuid(Context context) {
		Preferences pref = Preferences.getInstance();
		String value = pref.getString(uuidKey, "");
		// An empty stored value counts as missing, so a new id is made and saved.
		if (value == null || value.length() == 0) {
			value = UUID.randomUUID().toString();
			pref.putString(uuidKey, value);
		}
		uuid = value;
	}

	public static String getUuidString() {
		return uuid;
	}

	/**
	 * Lowest tile x of the supported area at zoom level z.
	 */
	public static int getStampB(int z) {
		return lonToTileX(westLon, z);
	}

	/**
	 * Lowest tile y of the supported area at zoom level z.
	 */
	public static int getStampC(int z) {
		return latToTileY(northLat, z);
	}

	/**
	 * Highest tile x of the supported area at zoom level z.
	 */
	public static int getStampD(int z) {
		return lonToTileX(eastLon, z);
	}

	/**
	 * Highest tile y of the supported area at zoom level z.
	 */
	public static int getStampE(int z) {
		return latToTileY(southLat, z);
	}

	private static int lonToTileX(double lon, int z) {
		// Example at zoom 10: longitude 19.0 gives floor(199 / 360 * 1024) = floor(566.04) = 566.
		return (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
	}

	private static int latToTileY(double lat, int z) {
		double rad = Math.toRadians(lat);
		// Computes the Web Mercator tile row. The row number grows southward, so the north bound
		// gives the lowest row; for example, latitude 42.0 at zoom 10 gives 380.
		return (int) Math.floor((1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * (1 << z));
	}
}

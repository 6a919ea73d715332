/*
 * Holds the last download position (zoom, tile x, tile y) and an enabled flag in static fields,
 * persisted through Preferences as one comma-separated string "zoom,x,y,enabled,versionCode".
 * load() parses that string into the fields, save() and setEnabled() write it back, and the
 * getters read the fields.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

public class DownloadSettings {

    private static int savedZoom = 1;
    private static int savedX = 0;
    private static int savedY = 0;
    private static boolean enabled = false;
    private static int versionCode = 1;

    /**
     * Any unparsable or null token becomes 0, which isComplete() treats as a missing coordinate.
     */
    private static int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {}

        return result;
    }

    public static void load() {
        String settings = Preferences.getInstance().getLastDownload();

        if (settings != null) {
            String[] tokens = settings.split(",");

            // A string with fewer than four tokens leaves every field at its previous value; the
            // fifth token is optional.
            if (tokens.length >= 4) {
                savedZoom = parseIntOrZero(tokens[0]);
                savedX = parseIntOrZero(tokens[1]);
                savedY = parseIntOrZero(tokens[2]);
                enabled = (parseIntOrZero(tokens[3]) == 1);

                if (tokens.length > 4) {
                    versionCode = parseIntOrZero(tokens[4]);
                }

                // Example: a stored "12,2100,1400,1,35" read while the app reports version 36
                // loads the position but sets enabled to false, so the flag holds only within the
                // app version that set it.
                if (versionCode > 0) {
                    if (AppBase.getAppInfo().getVersionCode() > versionCode) {
                        enabled = false;
                    }
                }
            }
        }
    }

    public static void save(int savedZoom, int savedX, int savedY) {
        DownloadSettings.savedZoom = savedZoom;
        DownloadSettings.savedX = savedX;
        DownloadSettings.savedY = savedY;

        String value = enabled ? "1" : "0";
        Preferences.getInstance().setLastDownload(savedZoom + "," + savedX + "," + savedY + "," + value + "," + versionCode);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        versionCode = AppBase.getAppInfo().getVersionCode();

        // Writes zero coordinates into the stored string but leaves savedZoom, savedX and savedY
        // in memory unchanged until the next load().
        Preferences.getInstance().setLastDownload("0,0,0," + (value ? "1" : "0") + "," + versionCode);
    }

    public static boolean isComplete() {
        return savedZoom != 0 && savedX != 0 && savedY != 0;
    }

    public static int getSavedZoom() {
        if (savedZoom < 0) {
            load();
        }
        return savedZoom;
    }

    public static int getSavedX() {
        if (savedZoom < 0) {
            load();
        }
        return savedX;
    }

    public static int getSavedY() {
        if (savedZoom < 0) {
            load();
        }
        return savedY;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

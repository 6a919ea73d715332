package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

public class DownloadSettings {

    private static int valueOne = 1;
    private static int valueTwo = 0;
    private static int valueThree = 0;
    private static boolean enabled = false;
    private static int limit = 1;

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

            if (tokens.length >= 4) {
                valueOne = parseIntOrZero(tokens[0]);
                valueTwo = parseIntOrZero(tokens[1]);
                valueThree = parseIntOrZero(tokens[2]);
                enabled = (parseIntOrZero(tokens[3]) == 1);

                if (tokens.length > 4) {
                    limit = parseIntOrZero(tokens[4]);
                }

                if (limit > 0) {
                    if (AppBase.getAppInfo().getVersionCode() > limit) {
                        enabled = false;
                    }
                }
            }
        }
    }

    public static void save(int valueOne, int valueTwo, int valueThree) {
        DownloadSettings.valueOne = valueOne;
        DownloadSettings.valueTwo = valueTwo;
        DownloadSettings.valueThree = valueThree;

        String value = enabled ? "1" : "0";
        Preferences.getInstance().setLastDownload(valueOne + "," + valueTwo + "," + valueThree + "," + value + "," + limit);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        limit = AppBase.getAppInfo().getVersionCode();

        Preferences.getInstance().setLastDownload("0,0,0," + (value ? "1" : "0") + "," + limit);
    }

    public static boolean isComplete() {
        return valueOne != 0 && valueTwo != 0 && valueThree != 0;
    }

    public static int getSavedZoom() {
        if (valueOne < 0) {
            load();
        }
        return valueOne;
    }

    public static int getSavedX() {
        if (valueOne < 0) {
            load();
        }
        return valueTwo;
    }

    public static int getSavedY() {
        if (valueOne < 0) {
            load();
        }
        return valueThree;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

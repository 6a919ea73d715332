/*
 * Starts ActivityAppInfo in different modes and records, per preference key, the app version code
 * at which help was last seen. The three open methods each build an Intent for the same activity
 * and differ only in the extras or request code they pass. markHelpSeen reads the installed
 * version from the package manager and writes it through the Preferences singleton.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AppInfoLauncher {

    /**
     * Returns 0 when the package lookup throws, and callers treat 0 as an unknown version.
     */
    private static int getVersionCode(Context context) {
        int version = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (Exception e) {}
        return version;
    }

    private static Preferences getPreferences() {
        return Preferences.getInstance();
    }


    public static void markHelpSeen(Context context, String prefKey) {
        int version = getVersionCode(context);
        // With no known version nothing is stored, so any earlier value under prefKey stays.
        if (version == 0) return;

        Preferences prefs = getPreferences();
        if (prefs != null) {
            prefs.putInt(prefKey, version);
        }
    }

    public static void openAppHelp(FragmentActivity activity) {
        Intent intent = new Intent(activity, ActivityAppInfo.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("appHelp", true);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void openAppInfoForResult(FragmentActivity activity) {
        // The caller's onActivityResult receives the outcome under request code 1002.
        activity.startActivityForResult(new Intent(activity, ActivityAppInfo.class), 1002);
    }

    public static void openLegend(FragmentActivity activity) {
        Intent intent = new Intent(activity, ActivityAppInfo.class);
        Bundle bundle = new Bundle();
        // Several ids travel joined with "!!" in one string.
        bundle.putString("appInfoId", "legend_roads!!legend_points!!legend_water");
        bundle.putString("appInfoHeader", activity.getString(R.string.app_legend_headers));
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}

/*
 * Drives ActivityPreference and Preferences under Robolectric. A settings page is opened through
 * the EXTRA_SHOW_FRAGMENT extra, a preference on that page is changed, and the main looper is
 * idled so the change reaches Preferences, the default locale and the app's strings. setUp stores
 * a map_path under the app's files folder before AppBase is initialized. The last test reads the
 * defaults and checks how settings stored as text become numbers.
 */
package sollerix.lib.settings;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings from the map's drawer: a changed setting reaches the app; the rules that read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferenceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
	}

	/** The settings screen showing one page, as its header opens it. */
	private PreferenceFragment open(Class<?> page) {
		// The page's class name goes in the extra, the same way a header names its fragment.
		Intent intent = new Intent(app, ActivityPreference.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
		ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
		// Idling lets the pending fragment transaction finish, so the page is the first fragment
		// in the manager.
		ShadowLooper.idleMainLooper();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void languageChosenInSettingsSwitchesTheStrings() {
		assertEquals("Settings", app.getString(R.string.menu_settings));
		ListPreference language = (ListPreference) open(PreferenceApp.class).findPreference("app_language");
		language.setValue("el");
		// Idling runs whatever the change posted before the checks are made.
		ShadowLooper.idleMainLooper();

		// Both the stored choice and the default locale become "el".
		assertEquals("el|el", Preferences.getInstance().getAppLanguage() + "|" + Locale.getDefault().getLanguage());
		assertTrue(Preferences.getInstance().isGreek());
		assertEquals("Ρυθμίσεις", app.getString(R.string.menu_settings));
		// Greek users get the Greek grid coordinates unless they chose another output
		assertEquals("3", Preferences.getInstance().getCoordinatesOutput());

		// Switching back to "en" restores the English strings and clears isGreek.
		language.setValue("en");
		ShadowLooper.idleMainLooper();
		assertEquals("Settings", app.getString(R.string.menu_settings));
		assertFalse(Preferences.getInstance().isGreek());
	}

	@Test
	public void mapFolderChosenInSettingsBecomesTheMapPath() throws Exception {
		MapFolderSelector folder = (MapFolderSelector) open(PreferenceMap.class).findPreference("map_path");
		// DialogPreference.onClick is protected, so it is called through reflection to open the
		// folder list the way a tap would.
		java.lang.reflect.Method click = android.preference.DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(folder);
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter choices = dialog.getListView().getAdapter();
		assertTrue(choices.getCount() > 0);
		// The first entry of the dialog's list is taken as a folder path, and choosing it is
		// expected to become the map path.
		String chosen = (String) choices.getItem(0);
		shadowOf(dialog).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// The assertion message shows the actual map path if the prefix check fails.
		assertTrue(Preferences.getMapPath2(), Preferences.getMapPath2().startsWith(chosen));
		// Choosing a folder also creates a .nomedia file inside it.
		assertTrue(new java.io.File(chosen, ".nomedia").exists());
	}

	@Test
	public void defaultsAndStoredTextsConvert() {
		Preferences prefs = Preferences.getInstance();
		assertEquals("sys", prefs.getAppLanguage());
		assertEquals("0", prefs.getCoordinatesOutput());
		assertEquals(0, prefs.getUnitSystem());
		assertEquals(0, prefs.getWebFontSize());
		assertTrue(prefs.isSmartGps());
		// These settings are stored as strings and parsed by the getters: "1" gives unit system 1
		// and "5" gives interval 5, while "big" is not a number and getWebFontSize falls back to
		// 0.
		prefs.putString("unitSystem", "1");
		prefs.putString("gps_time_interval", "5");
		prefs.putString("webFontSize", "big");
		assertEquals(1, prefs.getUnitSystem());
		assertEquals(5, prefs.getGpsTimeInterval());
		assertEquals(0, prefs.getWebFontSize());
		// a stop of the download expires after ten minutes unless the time check is skipped
		prefs.setDownloadIsStopped(true);
		assertTrue(prefs.isDownloadStopped(false));
		// The stop time is kept under the tile source name plus "_downloadIsStoppedTime", in
		// seconds. Setting it 601 s in the past puts it just over ten minutes (600 s), so the stop
		// counts as expired unless isDownloadStopped(true) skips the check.
		prefs.putLong(prefs.getTileSourceName() + "_downloadIsStoppedTime", System.currentTimeMillis() / 1000 - 601);
		assertFalse(prefs.isDownloadStopped(false));
		assertTrue(prefs.isDownloadStopped(true));
	}
}

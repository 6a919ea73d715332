/*
 * Application settings screen. It shows the current language and clears search history after a
 * yes/no dialog. It also opens the system app details page, the overlay permission page and the
 * about screen. setupPreferences binds each preference by key before the summaries are refreshed,
 * because the update methods write into the stored fields. A language change refreshes its
 * summary, reapplies app settings, resets a tn_ tile source and shows a toast. onResume re-reads
 * the overlay permission, because the user may have changed it in system settings.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class PreferenceApp extends BasePreferenceFragment {

	private ListPreference languagePref;
	private Preference overlayPref;
	
	@SuppressLint("InlinedApi")
	private void requestOverlayPermission() {
		// The overlay permission screen exists only from API 23 on. On older versions a tap does
		// nothing, and updateOverlayPref keeps the item disabled there.
		if (Build.VERSION.SDK_INT >= 23) { // Android 6.0 (Marshmallow).
			Intent intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
			// The resulting permission state is read again in onResume through updateOverlayPref.
			startActivityForResult(intent, 10001);
		}
	}
	
	@SuppressLint("NewApi")
	private void updateOverlayPref() {
		// The field stays null until setupPreferences assigns it, so the method does nothing
		// before then.
		if (overlayPref != null) {
			if (Build.VERSION.SDK_INT < 23) { // Below Android 6.
				overlayPref.setSummary(R.string.prefs_system_alert_desc_no);
				overlayPref.setEnabled(false);
			}
			else {
				if (Settings.canDrawOverlays(getActivity()) == true) {
					overlayPref.setSummary(R.string.prefs_system_alert_desc_on);
				}
				else {
					overlayPref.setSummary(R.string.prefs_system_alert_desc_off);
				}
				
				overlayPref.setEnabled(true);					
			}			
		}		
	}
	
	private void openAppSettings() {		
		Activity activity = getActivity();
		Intent intent = new Intent();
		
		// Opens this app's page in system settings, addressed by a package URI.
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

		activity.startActivity(intent);		
	}
	
	private void openAbout() {
		super.startActivity(new Intent(getActivity(), ActivityAbout.class));
	}
	
	private void updateLanguageSummary() {
		// Preferences may not be initialized yet when this screen opens, so it is set up from the
		// application context before use.
		if (Preferences.getInstance() == null) {
			Preferences.initialize(AppBase.getAppContext());
		}

		Preferences preferences = Preferences.getInstance();		
		String language = lookupStringResource("prefs_app_language_", preferences.getAppLanguage());		
		languagePref.setSummary(getHtmlDescription(R.string.prefs_app_language_desc, language));
	}
	
	private void syncTrackingPreference() {	
		String currentSource = Preferences.getTileSource();
		
		// Only tile sources whose key starts with tn_ are touched. After a language change such a
		// source is replaced by the app default, and it is left alone if it already is the
		// default.
		if (currentSource.startsWith("tn_") == true) {
			String appDefault = AppBase.getInstance().getDefaultTileSource();
			
			if (appDefault.equals(currentSource) == false) {
				Preferences.setTileSource(appDefault);
			}
			
		}		
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.preferences_app;
	}		

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("app_language")) {
			updateLanguageSummary();
			
			AppBase.getInstance().applySettings();
			
			syncTrackingPreference();
			
			Toast.makeText(getActivity(), super.getString(R.string.prefs_app_language_message), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void setupPreferences() {
		languagePref = (ListPreference)super.findPreference("app_language");
		updateLanguageSummary();
		
		Preference historyPref = super.findPreference("app_clear_history");
		historyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showClearHistoryDialog();
				return true;
			}
		});		
		
		Preference settingsPref = super.findPreference("app_settings");
		settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openAppSettings();
				return true;
			}
		});
		
		
		overlayPref = super.findPreference("app_system_alerts");
		overlayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				requestOverlayPermission();
				return true;
			}
		});
		
		updateOverlayPref();
		
		Preference aboutPref = super.findPreference("app_about");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openAbout();
				return true;
			}
		});		
	}
	
	protected void showClearHistoryDialog() {
		Activity activity = getActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));		
		
		new AlertDialog.Builder(activity)
		.setMessage("\n" + super.getString(R.string.prefs_app_history_question) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearHistory();		
			}
		})
		.setNegativeButton(R.string.label_no, null)
		.setCustomTitle(title).show();
	}
	
	protected void clearHistory() {
		SearchHistory.clearAll();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, because coming back from the overlay permission screen does not
		// otherwise refresh the summary.
		updateOverlayPref();
	}
}

/*
 * GPS and units settings screen that keeps each list preference's summary in step with its stored
 * value. setupPreferences looks up each preference and refreshes its summary, and
 * onPreferenceValueChanged sends each changed key to the matching update method. The speed summary
 * depends on both the unit system and the speed choice. A unit change therefore also rewrites the
 * speed entries and the speed summary.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.content.SharedPreferences;
import android.preference.ListPreference;

public class PreferenceGps extends BasePreferenceFragment {

	private Preferences preferences;
	
	private ListPreference timeIntervalPref;	
	private ListPreference distanceIntervalPref;
	private ListPreference generalizationPref;
	
	private ListPreference unitSystemPref;
	private ListPreference speedSystemPref;
	
	private void updateUnitSystem() {
		int summaryId = R.string.label_settings_interval_metric;
		
		// Unit system 0 is metric. Any other value is treated as imperial and switches the speed
		// list to the imperial entries.
		if (preferences.getUnitSystem() == 0)	{ // meters.
			summaryId = R.string.label_settings_interval_metric;
			speedSystemPref.setEntries(R.array.speedSystemMetric);
		}
		else { // feet, miles
			summaryId = R.string.label_settings_interval_imperial;
			speedSystemPref.setEntries(R.array.speedSystemImperial);
		}	
		
		unitSystemPref.setSummary(summaryId);
		
		// The speed label is recomputed here because it depends on the unit system that just
		// changed.
		updateSpeedSystem();
		TrackingData.initialize();
	}
	
	private void updateSpeedSystem() {
		int valueId = R.string.label_settings_speed_meters_k;
		int speedSystem = preferences.getSpeedSystem();
		int unitSystem = preferences.getUnitSystem();
   
		// The label comes from a two-by-two choice. Unit 0 with speed 0 gives the metric _k label,
		// unit 0 with speed 1 the metric _m label, unit 1 with speed 0 the imperial _k label, and
		// unit 1 with speed 1 the imperial _m label.
		if (unitSystem == 0) { // meter-based		
			valueId = (speedSystem == 0) ?	R.string.label_settings_speed_meters_k : R.string.label_settings_speed_meters_m;		
		}
		else { // imperial
			valueId = (speedSystem == 0) ?	R.string.label_settings_speed_imperial_k : R.string.label_settings_speed_imperial_m;				
		}
		
		speedSystemPref.setSummary(valueId);		
	}
	
	private void updateGeneralization() {
		int interval = Preferences.getInstance().getGpsTrackGeneralization();
		// The stored level number is passed with the prefix to getLocalizedString to get its
		// display text.
		String level = getLocalizedString("prefs_gps_generalization_", interval);		
		generalizationPref.setSummary(getHtmlDescription(R.string.prefs_gps_generalization_desc, level));
	}
	
	private void updateTimeInterval() {
		int interval = Preferences.getInstance().getGpsTimeInterval();
		String intervalStr = getLocalizedString("prefs_gps_time_interval_", interval);
		timeIntervalPref.setSummary(getHtmlDescription(R.string.prefs_gps_time_interval_desc, intervalStr));		
	}
	
	private void updateDistanceInterval() {		
		int interval = Preferences.getInstance().getGpsDistanceInterval();
		String intervalStr = getLocalizedString("prefs_gps_distance_interval_", interval);		
		distanceIntervalPref.setSummary(getHtmlDescription(R.string.prefs_gps_distance_interval_desc, intervalStr));
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.preferences_gps;
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("gps_time_interval")) {
			updateTimeInterval();		
		}
		else if (key.equals("gps_distance_interval")) {
			updateDistanceInterval();
		}		
		else if (key.equals("gps_track_generalization")) {
			updateGeneralization();
		}
		else if (key.equals("speedSystem")) {
			updateSpeedSystem();
		}
		else if (key.equals("unitSystem")) {
			updateUnitSystem();
		}
		else if (key.equals("smartGps")) {
			// The smartGps switch has no summary. Changing it only makes the tracking service
			// reload its settings.
			TrackingService.refreshSettings();
		}
	}

	@Override
	protected void setupPreferences() {		
		preferences = Preferences.getInstance();
		
		timeIntervalPref = (ListPreference)super.findPreference("gps_time_interval");
		updateTimeInterval();
		
		distanceIntervalPref = (ListPreference)super.findPreference("gps_distance_interval");
		updateDistanceInterval();
		
		generalizationPref = (ListPreference)super.findPreference("gps_track_generalization");
		updateGeneralization();
		
		speedSystemPref = (ListPreference)getPreferenceScreen().findPreference("speedSystem");
 		updateSpeedSystem();
		
		// speedSystemPref must be bound before updateUnitSystem runs, because that method writes
		// the speed entries and summary.
		unitSystemPref = (ListPreference)getPreferenceScreen().findPreference("unitSystem");
		updateUnitSystem();
	}
}

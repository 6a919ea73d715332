/*
 * Navigation settings screen. It shows the chosen route source's label as its summary, opens the
 * profiles activity from the profiles item and disables the screen-pin option on older Android.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.routing.RouteSelector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

public class PreferenceNavigation extends BasePreferenceFragment {

	private RouteSelector routeSourcePref;
	private CheckBoxPreference gpsPinPref;
	
	private void updateRouteSourceSummary() {
		// The label comes from the stored route source, not from the selected list entry.
		routeSourcePref.setSummary(Preferences.getInstance().getRouteSource().getLabel());
	}

	private void openProfiles() {
		super.startActivity(new Intent(getActivity(), ActivityProfiles.class));
	}
	
	@Override
	protected int getPreferencesResource() {
		return R.xml.preferences_navigation;
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("routeSource")) {
			updateRouteSourceSummary();
		}		
	}

	@Override
	protected void setupPreferences() {	
		
		gpsPinPref = (CheckBoxPreference)super.findPreference("gps_screen_pin");
		
		// Below API 21 the screen-pin item stays visible but cannot be changed.
		if (Build.VERSION.SDK_INT < 21) { // android 5+
			gpsPinPref.setEnabled(false);
		}

		Preference profilesPref = super.findPreference("profiles");		 	
		profilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openProfiles();
				return true;
			}
		});
				
		routeSourcePref = (RouteSelector)super.findPreference("routeSource");
		// onPreferenceValueChanged refreshes this summary again whenever routeSource changes, so
		// it follows later changes too.
		updateRouteSourceSummary();
	}
}

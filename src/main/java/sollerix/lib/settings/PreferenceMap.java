/*
 * Map settings screen that shows the chosen map folder in its summary and tells the map to refresh
 * when the font or theme changes.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;

import android.content.SharedPreferences;
import android.text.Html;

public class PreferenceMap extends BasePreferenceFragment {

	private MapFolderSelector mapFolderPref;
	
	private void updateMapFolderSummary() {
		// The summary is built as HTML so that the folder path after the description is drawn in
		// green.
		String summary = super.getString(R.string.prefs_map_maps_folder_desc) + ".<br/>";
		summary += "<font color=\"#009600\">";		
		summary += Preferences.getMapPath2();		
		summary +=  "</font>";

		mapFolderPref.setSummary(Html.fromHtml(summary));
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.preferences_map;
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("map_path")) {
			updateMapFolderSummary();
		}
		
		// This test is separate from the map_path one, so a change to either the font or the theme
		// key triggers the refresh.
		if (key.equals("vectorMapFont") || key.equals("vectorMapTheme")) {
			ActivityMap.refreshMapDirections();
		}		
	}

	@Override
	protected void setupPreferences() {	
		
		mapFolderPref = (MapFolderSelector)super.findPreference("map_path");
		updateMapFolderSummary();	
	}
}

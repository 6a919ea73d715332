/*
 * Base for the app's settings screens. It loads an XML preference resource chosen by the subclass,
 * lets the subclass set up its entries, and forwards shared-preference changes to the subclass
 * while the fragment is resumed. It also builds an HTML summary line that shows a current value,
 * and it looks up string resources by a name built at run time.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.Spanned;

public abstract class BasePreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        preferences = Preferences.getInstance();

        // Load the preferences from an XML resource
        super.addPreferencesFromResource(getPreferencesResource());

        // Runs after the XML is loaded, so subclasses can find the preferences it declared.
        setupPreferences();
    }

    @Override
    public void onPause(){
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden never reach onPreferenceValueChanged.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    protected Spanned getHtmlDescription(int descriptionResourseID, String valueDescription) {
        // valueDescription is inserted as is, so any markup inside it is also rendered by
        // Html.fromHtml.
        String description = super.getString(descriptionResourseID) + ".<br/><b>" + super.getString(R.string.prefs_current_value);
        description += " <font color=\"#009600\">" + valueDescription + "</font></b>";
        return Html.fromHtml(description);
    }

    protected String getLocalizedString(String stringKey, int id) {
        return lookupStringResource(stringKey, Integer.toString(id));
    }

    protected String lookupStringResource(String baseStringKey, String ordinal) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so the catch
        // yields an empty string. For example, base "unit_" with ordinal "9" and no unit_9
        // resource gives "".
        int stringID = getResources().getIdentifier(baseStringKey + ordinal, "string", super.getActivity().getPackageName());

        String strValue;

        try {
            strValue = super.getString(stringID);
        } catch(Exception e) {
            strValue = "";
        }

        return strValue;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        onPreferenceValueChanged(sharedPreferences, key);
    }

    protected abstract void setupPreferences();
    protected abstract void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key);
    protected abstract int getPreferencesResource();
}

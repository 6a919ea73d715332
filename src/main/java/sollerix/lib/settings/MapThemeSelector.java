/*
 * Preference that lets the user pick the vector map theme from every value of Themes, in the same
 * way the map folder selector works. initThemes builds two arrays aligned by index, theme keys in
 * themeNames and display labels in themeValues, and reads the current key so its row starts
 * checked. A row tap records the index and reports a positive press. onDialogClosed then stores
 * the key, notifies listeners and updates the checked key.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.theme.Themes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MapThemeSelector extends ListPreference {

	private int selectedIndex;
	private String[] themeNames;
	private String[] themeValues;
	private Context context;
	private String selectedTheme;

	public MapThemeSelector(Context context) {
		super(context);
		initThemes(context);
	}

	public MapThemeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThemes(context);
	}

	@SuppressLint("NewApi")
	public MapThemeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initThemes(context);
	}

	@SuppressLint("NewApi")
	public MapThemeSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initThemes(context);
	}	

	private void initThemes(Context context) {
		this.context = context;	
	
		// Held as a key, so it is compared against themeNames and not against the labels.
		selectedTheme = Preferences.getInstance().getVectorMapTheme().getKey();
		Themes[] themes = Themes.values();
		
		themeNames = new String[themes.length];
		themeValues = new String[themes.length];

		// For a theme at index 2, themeNames[2] holds its key and themeValues[2] its label. The
		// dialog shows the label and saves the key.
		for (int i=0; i < themes.length; i++) {
			themeNames[i] = themes[i].getKey();
			themeValues[i] = themes[i].getLabel();
		}
		
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult == true && selectedIndex >= 0 && themeNames != null) {
			String value = themeNames[selectedIndex].toString();
			Preferences.getInstance().setVectorMapTheme(value);	
			
			super.callChangeListener(value);

			super.setValue(value);			
			
			// Updated last so the next drawing of the list checks the newly stored theme.
			selectedTheme = value;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.setEntries(themeNames);
		super.setEntryValues(themeValues);		

		builder.setSingleChoiceItems(new ArrayAdapter<String>(this.context, R.layout.list_item_sdcard, themeNames){

			class ViewHolder {
				TextView nameView;
				RadioButton checkBox;
			}	

			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_theme, null);

					holder = new ViewHolder();

					holder.nameView = (TextView)convertView.findViewById(R.id.txtMapTheme);
					holder.checkBox = (RadioButton)convertView.findViewById(R.id.chkMapTheme);

					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder)convertView.getTag();					
				}

				// Each row shows the label but sets its check mark by comparing keys, ignoring
				// case.
				holder.nameView.setText(themeValues[position]);	
				holder.checkBox.setChecked(selectedTheme.equalsIgnoreCase(themeNames[position]));

				return convertView;
			}

		}, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				// Reporting BUTTON_POSITIVE makes the dismiss that follows call onDialogClosed
				// with positiveResult true.
				MapThemeSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		// Without an OK button, tapping a row is the only way to choose a theme.
		builder.setPositiveButton(null, null);
	}
}

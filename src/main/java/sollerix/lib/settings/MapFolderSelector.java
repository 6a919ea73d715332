/*
 * Preference that lets the user pick the map folder from the writable storage paths, showing each
 * path with its free space and an internal or external label. initStorages fills the paths and
 * freeSpaces arrays, which getView reads by the same index, and reads the current map path so the
 * matching row starts checked. Tapping a row records its index and reports a positive button
 * press. That makes onDialogClosed save the path, create the no-media marker in it and notify
 * listeners. The dialog has no OK button.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.storage.StorageDirectory;
import sollerix.lib.storage.StorageUtils;
import sollerix.lib.storage.VolumeList;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.v4.os.EnvironmentCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

public class MapFolderSelector extends ListPreference {

	/**
	 * Written by the row click listener just before the positive close, then read by
	 * onDialogClosed.
	 */
	private int selectedIndex;
	private String[] paths;
	private String[] freeSpaces;
	private CharSequence internalLabel;
	private CharSequence externalLabel;
	private Context context;
	/**
	 * Prefix of emulated on-device storage. Paths that start with it are always labelled internal.
	 */
	private String emulatedRoot = "";
	private String selectedPath;

	public MapFolderSelector(Context context) {
		super(context);
		initStorages(context);
	}

	public MapFolderSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStorages(context);
	}

	@SuppressLint("NewApi")
	public MapFolderSelector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initStorages(context);
	}

	@SuppressLint("NewApi")
	public MapFolderSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initStorages(context);
	}
	
	/**
	 * A missing variable becomes "-", which an absolute path never starts with. With the variable
	 * unset, every path therefore goes to the mounted-state check in getView.
	 */
	private String getEnvOrDefault(String name) {
		String result = System.getenv(name);
		if (result == null) {
			result = "-";
		}
		return result.trim();
	}

	private void initStorages(Context context) {
		this.context = context;	
		
		internalLabel = context.getText(R.string.label_storage_internal);
		externalLabel = context.getText(R.string.label_storage_external);
		emulatedRoot = getEnvOrDefault("EMULATED_STORAGE_TARGET"); // emulated storage root
	
		selectedPath = Preferences.getMapPath2();
		
		// The current path is passed to VolumeList too. paths and freeSpaces are used as parallel
		// arrays, so element i of one describes element i of the other.
		VolumeList volumes = new VolumeList(selectedPath);
		paths = volumes.getWritablePaths();
		freeSpaces = volumes.getFreeSpaceTexts();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult == true && selectedIndex >= 0 && paths != null) {
			String value = paths[selectedIndex].toString();
			Preferences.setMapPath(value);
			
			StorageDirectory.createNoMedia(value);

			super.callChangeListener(value);

			// The value is persisted and listeners are told before selectedPath changes.
			// selectedPath decides which radio button is checked the next time the list is drawn.
			super.setValue(value);			
			
			selectedPath = value;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.setEntries(paths);
		super.setEntryValues(freeSpaces);		

		builder.setSingleChoiceItems(new ArrayAdapter<String>(this.context, R.layout.list_item_sdcard, paths){
			
			class ViewHolder {
				TextView typeView;
				TextView pathView;
				TextView freeView;
				RadioButton checkBox;
			}	
			
			ViewHolder holder;
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
				
				
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_sdcard, null);
					
					holder = new ViewHolder();
					
					holder.typeView = (TextView)convertView.findViewById(R.id.txtType);
					holder.pathView = (TextView)convertView.findViewById(R.id.txtPath);
					holder.freeView = (TextView)convertView.findViewById(R.id.txtFree);
					holder.checkBox = (RadioButton)convertView.findViewById(R.id.chkMapFolder);
					
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder)convertView.getTag();					
				}
						
				// A path counts as external only when it lies outside the emulated root and its
				// volume reports Environment.MEDIA_MOUNTED. A path under the root, or a volume in
				// any other state, gets the internal label.
				boolean external = false;
								
				if (paths[position].startsWith(emulatedRoot) == false) {
					File folder = new File(StorageUtils.getVolumePath(new File(paths[position])));
					String state = EnvironmentCompat.getStorageState(folder);				
					external = (Environment.MEDIA_MOUNTED.equals(state) == true);
				}				
								
				holder.typeView.setText(external == true ? externalLabel : internalLabel);
				holder.pathView.setText(paths[position]);
				holder.freeView.setText(freeSpaces[position]);	
											
				// The comparison ignores case, so a stored path that differs only in letter case
				// still checks its row.
				holder.checkBox.setChecked(selectedPath.equalsIgnoreCase(paths[position]));
				
				return convertView;
			}
			
		}, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				// Reporting BUTTON_POSITIVE before dismissing makes the dismissal call
				// onDialogClosed with positiveResult true, which commits the tapped row at once.
				MapFolderSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		// With no OK button, tapping a row is the only way to commit a choice.
		builder.setPositiveButton(null, null);
	}
}

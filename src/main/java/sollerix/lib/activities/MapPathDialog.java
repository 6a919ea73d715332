/*
 * Lists writable storage directories with their free space, lets the user pick one as the map
 * folder and reports the choice to a listener. onCreateDialog works out a preselected path from
 * the stored map path and its first volume, takes parallel paths and freeSpaces arrays from
 * VolumeList, and binds them through an inline adapter that labels each entry internal or external
 * and checks the radio of the entry equal to currentPath. A tap records the path, notifies the
 * listener at once and redraws the radios; the OK button notifies again with currentPath. Back and
 * outside taps do not close the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageDirectory;
import sollerix.lib.storage.StorageDirectoryList;
import sollerix.lib.storage.StorageUtils;
import sollerix.lib.storage.VolumeList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.os.EnvironmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

public class MapPathDialog extends DialogFragment
{
    // ////////////////////////////////////////////////////////////////////
    // / Communication with host
    // ////////////////////////////////////////////////////////////////////

    public interface OnPathSelectedListener
    {
        void onPathSelected(String path);
    }


    // ////////////////////////////////////////////////////////////////////
    // / members
    // ////////////////////////////////////////////////////////////////////

    private Activity activity;
    private OnPathSelectedListener listener;

    /**
     * Parallel arrays: index i of both describes the same entry, and the adapter reads freeSpaces
     * at the same position as paths.
     */
    private String[] paths;
    private String[] freeSpaces;
    /**
     * Entry whose radio is checked, compared case-insensitively.
     */
    private String currentPath;
    private CharSequence internalLabel;
    private CharSequence externalLabel;

    /**
     * Prefix marking emulated storage; "-" when the variable is unset, which no absolute path
     * starts with, so then every path gets the mounted-volume check.
     */
    private String emulatedTarget = "";


    // ////////////////////////////////////////////////////////////////////
    // / Arbeitsmethoden
    // ////////////////////////////////////////////////////////////////////

    private void selectPath(int position)
    {
        // Each tap both records and reports the path, so the listener can be told several times
        // before OK.
        this.currentPath = this.paths[position];
        this.notifyPathSelected(this.paths[position]);
    }


    private void notifyPathSelected(String path)
    {
        if (this.listener != null) {
            this.listener.onPathSelected(path);
        }
    }


    private void confirmPath()
    {
        // Reports currentPath, the last tapped path or else the one worked out when the dialog was built.
        this.notifyPathSelected(this.currentPath);
    }


    private String getEnvValue(String name)
    {
        // A missing variable becomes "-" so the later startsWith call never sees null.
        String value = System.getenv(name);
        if (value == null) {
            value = "-";
        }
        return value.trim();
    }


    // ////////////////////////////////////////////////////////////////////
    // / Initialisierung
    // ////////////////////////////////////////////////////////////////////

    public void setOnPathSelectedListener(OnPathSelectedListener callback)
    {
        this.listener = callback;
    }


    // ////////////////////////////////////////////////////////////////////
    // / Overrides
    // ////////////////////////////////////////////////////////////////////

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.activity = super.getActivity();

        Shared.lockOrientation(this.activity);

        this.internalLabel = this.activity.getText(R.string.label_storage_internal);
        this.externalLabel = this.activity.getText(R.string.label_storage_external);

        this.emulatedTarget = this.getEnvValue("EMULATED_STORAGE_TARGET");

        // Starts from the stored map path, then looks through the first volume's directories that
        // are not data directories.
        this.currentPath = Preferences.getMapPath2();
        VolumeList volumes = new VolumeList(this.currentPath);
        if (volumes.size() > 0) {
            StorageDirectoryList dirs = volumes.get(0).getDirectories();
            for (StorageDirectory dir : dirs) {
                if (dir.getDataDirectory()) {
                    continue;
                }

                // A path lacking a trailing separator gets one appended and ends the loop; a path
                // already ending in a separator is kept but the loop goes on, so a later directory
                // can replace it.
                this.currentPath = dir.getDirectory().getAbsolutePath();
                if (!this.currentPath.endsWith(File.separator)) {
                    this.currentPath += File.separator;
                    break;
                }
            }

            // Without a usable path the first directory is taken
            if ((this.currentPath == null || this.currentPath.length() == 0) && dirs.size() > 0) {
                this.currentPath = dirs.get(0).getDirectory().getAbsolutePath();
                if (!this.currentPath.endsWith(File.separator)) {
                    this.currentPath += File.separator;
                }
            }
        }

        // Both arrays come from the same volume list, keeping their entries aligned.
        this.paths = volumes.getWritablePaths();
        this.freeSpaces = volumes.getFreeSpaceTexts();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View form = inflater.inflate(R.layout.dialog_map_path, null);

        ListView listView = (ListView) form.findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity,
            R.layout.list_item_sdcard, this.paths)
        {
            class ViewHolder
            {
                TextView typeLabel;
                TextView pathLabel;
                TextView freeLabel;
                RadioButton radio;
            }


            ViewHolder holder;


            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

                // Fresh rows get a holder stored in their tag; recycled rows fetch it back, and
                // the holder field is only used within this call.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_sdcard, null);
                    this.holder = new ViewHolder();

                    this.holder.typeLabel = (TextView) convertView.findViewById(R.id.txtType);
                    this.holder.pathLabel = (TextView) convertView.findViewById(R.id.txtPath);
                    this.holder.freeLabel = (TextView) convertView.findViewById(R.id.txtFree);
                    this.holder.radio = (RadioButton) convertView.findViewById(R.id.chkMapFolder);

                    convertView.setTag(this.holder);

                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }

                boolean isExternal = false;

                // Paths on emulated storage count as internal, all others as external
                // when their volume is mounted
                if (!paths[position].startsWith(emulatedTarget)) {
                    // The entry is external only when the volume holding the path reports the
                    // mounted state; a path outside emulated storage on an unmounted volume is
                    // still labelled internal.
                    String volumePath = StorageUtils.getVolumePath(new File(paths[position]));
                    String s = EnvironmentCompat.getStorageState(new File(volumePath));
                    isExternal = Environment.MEDIA_MOUNTED.equals(s);
                }

                this.holder.typeLabel.setText(isExternal ? externalLabel : internalLabel);

                this.holder.pathLabel.setText(paths[position]);
                this.holder.freeLabel.setText(freeSpaces[position]);

                // Compared ignoring case, so a path stored as "/a/B/" checks the row for "/a/b/".
                this.holder.radio.setChecked(currentPath.equalsIgnoreCase(paths[position]));

                return convertView;
            }

        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                // Redrawing the list moves the checked radio to the tapped row.
                selectPath(position);
                ((ArrayAdapter<?>) av.getAdapter()).notifyDataSetChanged();
            }
        });

        listView.setAdapter(adapter);

        builder.setView(form);

        // OK sits in the negative button slot; like any builder button it closes the dialog after
        // confirmPath reports.
        builder.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                confirmPath();
            }
        });

        View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
            super.getString(R.string.label_select_map_path));

        builder.setCustomTitle(title);

        AlertDialog dialog = builder.create();

        // With cancelling off, only the OK button closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

}

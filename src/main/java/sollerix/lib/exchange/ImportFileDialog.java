package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Import file selection dialog.
 */
public class ImportFileDialog extends DialogFragment {

    //
    // Inner classes

    /**
     * Task for reloading the list in background.
     */
    private class FileListTask extends AsyncTask<ImportFileAdapter.ImportType, Void, ImportFileAdapter> {

        //
        // Members

        private ImportFileDialog owner;

        //
        // Constructor

        public FileListTask(ImportFileDialog owner) {
            this.owner = owner;
        }

        //
        // Processing

        @Override
        protected ImportFileAdapter doInBackground(ImportFileAdapter.ImportType... params) {
            // Scanning walks the file system, so the adapter is built off the UI thread and
            // attached only in onPostExecute.
            ImportFileAdapter res;
            if ((params == null) || (params.length == 0))
                res = null;
            else {
                // Build the adapter
                res = new ImportFileAdapter(owner.activity);
                // reload fills both the file list and the scan log shown by showAdapter.
                res.reload(params[0]);
            }

            // Null only without a type argument; scanType always passes one.
            return res;
        }

        @Override
        protected void onPostExecute(ImportFileAdapter adapter) {
            // Delegate processing to the owner
            owner.showAdapter(adapter);
        }
    }

    /**
     * The callback interface to get notified about file selection.
     */
    public interface FileSelectListener {
        /**
         * A file has been selected.
         *
         * @param data Resulting URI.
         */
        void onFileSelected(Uri data);
    }

    //
    // Members

    private Activity activity;
    private TextView informText;
    private ListView fileList;

    private ImportFileAdapter adapter;
    private FileSelectListener listener;

    //
    // Callbacks

    /**
     * Scan for files of a certain type.
     *
     * @param importTypeIndex Index of the type.
     */
    private void scanType(int importTypeIndex) {
        // Launch the background task
        new FileListTask(ImportFileDialog.this)
                .execute(ImportFileAdapter.ImportType.fromCode(importTypeIndex));
    }

    /**
     * A file had been chosen.
     *
     * @param index File list index.
     */
    private void onFileChosen(int index) {
        // Without an adapter or a listener, a click just closes the dialog.
        if ((adapter != null) && (listener != null)) {
            // Get file object
            File f = (File) adapter.getItem(index);
            // Null is the no-files placeholder row; returning here keeps the dialog open.
            if (f == null)
                return;

            // Return the name
            listener.onFileSelected(Uri.fromFile(f));
        }

        // Close the dialog
        dismiss();
    }

    //
    // Implementation

    /**
     * Adapter to be shown to the user.
     *
     * @param adapter File list adapter.
     */
    public void showAdapter(ImportFileAdapter adapter) {
        // Store the adapter
        this.informText.setText(adapter.getScanLog());
        // Each scan replaces the previous adapter, so a type change shows only the new results.
        this.adapter = adapter;
        // Assign the adapter to the list view
        fileList.setAdapter(adapter);
    }

    //
    // Creation

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Store activity reference
        activity = super.getActivity();

        // Lock screen orientation
        Shared.lockOrientation(activity);

        // Prepare inflater
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Prepare dialog layout
        View layout = inflater.inflate(R.layout.dialog_import_data, null);

        // Prepare import type combo box
        ArrayList<String> items = new ArrayList<>();
        // Spinner positions follow values() order, and scanType passes the position to fromCode as
        // a code, so the codes must match this order.
        for (ImportFileAdapter.ImportType t : ImportFileAdapter.ImportType.values()) {
            items.add(activity.getString(t.getTitleRes()));
        }
        ArrayAdapter<String> sa = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spin = (Spinner) layout.findViewById(R.id.spinImportType);
        // Scan type change listener
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for the initial selection once the spinner is laid out, which starts
                // the first scan.
                scanType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spin.setAdapter(sa);

        // Prepare the file list
        fileList = (ListView) layout.findViewById(R.id.list);
        // Click listener
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle click operation
                onFileChosen(position);
            }
        });

        // Prepare path display
        informText = (TextView) layout.findViewById(R.id.txtInformDirs);
        // Stays empty until the first scan delivers its log.
        informText.setText("");

        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // A null listener still closes the dialog, and onDismiss then releases the orientation
        // lock.
        b.setNegativeButton(R.string.label_cancel, null);
        b.setView(layout);
        // Assign custom title
        b.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
                super.getString(R.string.action_import_data)));

        // Finish
        return b.create();
    }

    //
    // Setters

    /**
     * Set completion listener.
     * @param listener Listener to activate on completion.
     */
    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Every close path passes here, so the lock taken in onCreateDialog is released whichever way
     * the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Release screen orientation lock
        Shared.lockSensorOrientation(activity);
        // Pass ahead
        super.onDismiss(dialog);
    }
}

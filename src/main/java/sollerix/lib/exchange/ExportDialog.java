package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Export data to KML dialog.
 */
public class ExportDialog extends DialogFragment {

    //
    // Inner classes

    /**
     * Export task.
     */
    private class ExportTask extends AsyncTask<Void, Integer, String> {

        //
        // Members

        private ExportDialog owner;
        private Shared.ExchangeFile format;
        private String fileName;
        private boolean includeTracks;
        private boolean includePoints;

        //
        // Constructor

        public ExportTask(ExportDialog owner, Shared.ExchangeFile format, String exportFileName, boolean tracks,
                          boolean points) {
            this.format = format;
            this.owner = owner;
            this.fileName = exportFileName;
            this.includeTracks = tracks;
            this.includePoints = points;
        }

        //
        // Processing

        @Override
        protected String doInBackground(Void... params) {
            // Display message
            publishProgress(R.string.action_data_export_init, -1, -1);

            // Open database
            SQLiteDatabase database = Databases.adventuresWritable();

            // Load point of interest data
            WayPointList points;
            // Progress values are always (message resource or 0 to keep the text, bar maximum or
            // -1 to keep it, bar value or -1 to keep it); applyProgress reads them in that order.
            if (includePoints) {
                publishProgress(R.string.action_data_export_points, -1, -1);
                points = WayPointList.loadChecked(database);
            } else {
                points = WayPointList.createEmpty();
            }

            // Load track data including the point data
            TrackList tracks;
            if (includeTracks) {
                publishProgress(R.string.action_data_export_tracks, -1, -1);
                tracks = TrackList.loadChecked(database);
                // Load inner track data
                publishProgress(0, tracks.size(), -1);
                // The bar maximum was just set to the track count, so with 3 tracks it advances 1,
                // 2, 3 as each track's points load. With no tracks the maximum 0 turns the bar
                // indeterminate.
                int currTrack = 0;
                for (Track track: tracks) {
                    track.loadPoints(database);
                    // Display progress
                    currTrack++;
                    publishProgress(0, -1, currTrack);
                }
            } else {
                // An excluded category is handed to the exporter as an empty list, never as null.
                tracks = TrackList.createEmpty();
            }

            // Publish progress message for actual export
            publishProgress(R.string.action_data_export_write, 0, -1);
            // Process the data according to the format selected
            String fileName = null;
            // The maximum 0 published just before makes the bar indeterminate while the file is
            // written. Only KML produces a file; any other format leaves the result null, which is
            // reported as an export error.
            if (format == Shared.ExchangeFile.KML) {
                fileName = ExchangeFormat.exportTo(Shared.ExchangeFile.KML, new File(StoragePaths.getAppRootPath()),
                        tracks, points, this.fileName);
            }

            // Return result file name in case of success
            return fileName;
        }

        /**
         * Runs on the UI thread, so the owner may update its views here.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Delegate to the owner
            owner.applyProgress(values);
        }

        /**
         * Null or empty means failure; finishExport handles both outcomes, then dismisses the
         * dialog.
         */
        @Override
        protected void onPostExecute(String exportFileName) {
            // Delegate to the owner
            owner.finishExport(exportFileName);
        }
    }

    //
    // Members

    private Activity activity;
    private TextView statusText;
    private ProgressBar progressBar;

    private Shared.ExchangeFile format;
    private String filePath;
    private boolean includeTracks;
    private boolean includePoints;
    private boolean share;

    //
    // Initialization

    /**
     * Fill status text if usable.
     *
     * @param value String resource id to display.
     */
    private void setStatusText(int value) {
        // Views may be null if the layout lacks them; updates are then skipped.
        if (statusText != null)
            statusText.setText(value);
    }

    /**
     * Fill progress bar maximum value if usable.
     *
     * @param value Progress bar maximum value.
     */
    private void setProgressMax(int value) {
        if (progressBar != null) {
            // Zero means unknown length, so the bar switches to indeterminate instead of taking a
            // zero maximum.
            if (value == 0)
                progressBar.setIndeterminate(true);
            else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(value);
            }
        }
    }

    /**
     * Fill progress bar value if usable.
     *
     * @param value Progress bar value.
     */
    private void setProgressValue(int value) {
        if (progressBar != null)
            progressBar.setProgress(value);
    }

    /**
     * Assign export file name.
     *
     * @param format Target file format.
     * @param name Export name or null for default.
     * @param tracks Should tracks be included?
     * @param points Should points be included?
     * @param share Should the export be shared?
     */
    public void configure(Shared.ExchangeFile format, String name, boolean tracks, boolean points, boolean share) {
        // Only stores the values. Call this before the dialog is shown, because onCreateDialog
        // starts the task with them.
        this.format = format;
        this.filePath = name;
        this.includeTracks = tracks;
        this.includePoints = points;
        this.share = share;
    }

    //
    // Events

    /**
     * Display either a success message or an error message depending on the operation result.
     *
     * @param path Exported path or null on error.
     */
    private void showResultDialog(String path) {
        // Display result message
        String msg;

        // Null and empty paths both count as failure, matching the share check in finishExport.
        // The result dialog is built on the activity, so it stays visible after this fragment
        // dismisses itself.
        if ((path == null) || (path.length() == 0)) {
            // Display general error message
            msg = activity.getString(R.string.action_data_export_results_error);
        } else
            msg = activity.getString(R.string.action_data_export_results_ok, path);

        // Display Ok dialogue
        // Build title view
        View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        // Build dialogue
        new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    /**
     * Export process finished.
     *
     * @param exportPath KML file path or null on error.
     */
    private void finishExport(String exportPath) {
        // Re-enable screen orientation
        Shared.lockSensorOrientation(activity);

        // Fire share event if the share flag is set and the export succeeded.
        if (share && (exportPath != null) && (exportPath.length() > 0)) {
            // Prepare sharing intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Assign file name to extra
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(exportPath)));
            // Assign MIME type
            shareIntent.setType("application/vnd.google-earth.kml+xml");
            // Display chooser
            startActivity(Intent.createChooser(shareIntent, super.getString(R.string.label_share_choose)));
        }

        // Display result message
        showResultDialog(exportPath);

        // Close the dialog
        dismiss();
    }

    /**
     * Progress update during exporting.
     *
     * @param progressInfo Progress info.
     */
    private void applyProgress(Integer... progressInfo) {
        // Check status message resource
        if (progressInfo[0] != 0)
            setStatusText(progressInfo[0]);
        // Set progress indicator maximum value
        if (progressInfo[1] > -1)
            setProgressMax(progressInfo[1]);
        // Set progress indicator actual value
        if (progressInfo[2] > -1)
            setProgressValue(progressInfo[2]);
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
        View layout = inflater.inflate(R.layout.dialog_export, null);

        // Prepare status text indicator
        statusText = (TextView) layout.findViewById(R.id.txtStatus);
        // Prepare progress bar
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(layout);
        b.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));

        // Make the dialog not dismiss when back button is hit or touched outside.
        final AlertDialog res = b.create();
        // With Back and outside touches disabled, the dialog closes only through finishExport
        // after the task ends. The orientation lock taken above is released there as well.
        res.setCancelable(false);
        res.setCanceledOnTouchOutside(false);
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Launch the task for background processing
        new ExportTask(this, format, filePath, includeTracks, includePoints).execute();

        // Finish
        return res;
    }
}

package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Data import dialog.
 */
public class ImportDialog extends DialogFragment {

    //
    // Inner classes

    public interface ImportCallback {
        /**
         * Import has finished.
         */
        void onImportFinished(boolean success, GeoBoundingBox coverage);
    }

    /**
     * Import in background.
     */
    private class ImportTask extends AsyncTask<Intent, ImportTask.ImportProgress, Boolean>
            implements Route.SaveProgressListener, Track.ProgressListener {

        //
        // Inner classes

        /**
         * Import progress info.
         */
        private class ImportProgress {
            /**
             * Message resource 0 keeps the current text, max -1 leaves the main bar alone, and
             * secondaryMax 0 hides the second bar.
             */
            int messageRes;
            int max;
            int progress;
            int secondaryMax;
            int secondaryProgress;

            /**
             * Message-only update. Max 0 still counts as a maximum, so the main bar ends
             * determinate and empty rather than indeterminate.
             */
            ImportProgress(int messageRes) {
                this.messageRes = messageRes;
                this.max = 0;
                this.progress = 0;
                this.secondaryMax = 0;
                this.secondaryProgress = 0;
            }

            ImportProgress(int messageRes, int max, int progress) {
                this.messageRes = messageRes;
                this.max = max;
                this.progress = progress;
                this.secondaryMax = 0;
                this.secondaryProgress = 0;
            }

            ImportProgress(int messageRes, int max, int progress, int secondaryMax, int secondaryProgress) {
                this.messageRes = messageRes;
                this.max = max;
                this.progress = progress;
                this.secondaryMax = secondaryMax;
                this.secondaryProgress = secondaryProgress;
            }
        }

        //
        // Members

        private ImportDialog owner;
        /**
         * True while exactly one track is imported; its per-point progress then drives the main
         * bar instead of the second bar.
         */
        private boolean singleTrack;
        /**
         * Padded extent of the imported data, left null when no valid extent exists; handed to the
         * callback on completion.
         */
        private GeoBoundingBox result;

        //
        // Constructor

        public ImportTask(ImportDialog owner) {
            this.owner = owner;
        }

        //
        // Progress listening

        /**
         * Track saving progress listener.
         * @param total Maximum progress value.
         * @param current Current progress value.
         */
        @Override
        public void onProgress(int total, int current) {
            // Update progress display
            if (singleTrack)
                publishProgress(new ImportProgress(0, total, current));
            else
                publishProgress(new ImportProgress(0, -1, 0, total, current));
        }

        //
        // Processing

        @Override
        protected Boolean doInBackground(Intent... params) {
            // False for a missing intent, an unreadable URI or a parse without data; true once
            // everything has been saved.
            Boolean res;

            // Check invocation intent
            if ((params == null) || (params.length == 0))
                res = false;
            else {
                // Extract the intent
                Intent intent = params[0];
                if (intent == null)
                    res = false;
                else {
                    // Display message
                    publishProgress(new ImportProgress(R.string.label_importing_data));

                    // Pass by the intent to the exchange format class for processing
                    Uri uri = intent.getData();
                    // Uses the owner's activity as context, so the task must start after
                    // onCreateDialog has stored it.
                    ExchangeFormat.ParseResult parsed = ExchangeFormat.readUri(uri, owner.activity);
                    if ((parsed == null) || !parsed.hasData())
                        res = false;
                    else {
                        // Collect bounding box of the extent including margins
                        GeoBoundingBox bbox = parsed.computeExtent();
                        if ((bbox != null) && bbox.isValid())
                            result = bbox.pad();

                        // Open database
                        SQLiteDatabase database = Databases.adventuresWritable();

                        // Save the tracks
                        int count = parsed.getTracks().size();
                        // With 4 tracks the main bar gets maximum 4 and advances 1 to 4 as tracks
                        // finish, while the second bar shows each track's points.
                        publishProgress(new ImportProgress(R.string.label_importing_tracks, count, 0));
                        int curr = 0;
                        // Show detailed progress to the user if there's only one track
                        singleTrack = (count == 1);
                        // Iterate through and import
                        for (Track track: parsed.getTracks()) {
                            // Skip tracks without points
                            if (track.getPointsCount() > 0)
                                track.saveWithPoints(database, true, this);
                            // Tracks without points are skipped but still counted, so the bar
                            // reaches its maximum. With a single track this step is left out and
                            // its point progress fills the main bar.
                            if (!singleTrack) {
                                curr++;
                                publishProgress(new ImportProgress(0, count, curr));
                            }
                        }

                        // Save the routes; their point progress shows on the second bar
                        for (Route route: parsed.getRoutes()) {
                            if (route.getPoints().size() > 0)
                                route.saveWithProgress(database, true, this);
                        }

                        // Save point of interests
                        count = parsed.getWaypoints().size();
                        // Waypoints reuse the main bar; secondaryMax 0 in these updates hides the
                        // second bar.
                        publishProgress(new ImportProgress(R.string.label_importing_pois, count, 0));
                        curr = 0;
                        // Iterate through and import
                        for (WayPoint poi: parsed.getWaypoints()) {
                            poi.save(database);
                            curr++;
                            publishProgress(new ImportProgress(0, count, curr));
                        }

                        // Close database
                        database.close();

                        // Report success
                        res = true;
                    }
                }
            }

            return res;
        }

        /**
         * Every publishProgress call passes exactly one object, so values[0] is all there is.
         */
        @Override
        protected void onProgressUpdate(ImportProgress... values) {
            // Delegate to the owner
            owner.applyProgress(values[0]);
        }

        /**
         * res is never null here, but result may be.
         */
        @Override
        protected void onPostExecute(Boolean res) {
            // Delegate to the owner
            owner.finish(res, result);
        }
    }

    //
    // Members

    private Activity activity;
    private TextView statusText;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;

    private Intent intent;
    private ImportCallback listener;

    //
    // Building and parametrizing

    public void configure(Intent intent, ImportCallback callback) {
        this.intent = intent;
        this.listener = callback;
    }

    //
    // Progress notification

    private void applyProgress(ImportDialog.ImportTask.ImportProgress progress) {
        // Check status message resource
        if ((statusText != null) && (progress.messageRes != 0)) {
            statusText.setText(progress.messageRes);
            // A new message puts the main bar into indeterminate mode until an update with a
            // maximum arrives.
            progressBar.setIndeterminate(true);
        }

        // Set progress indicator maximum and actual value
        if (progress.max >= 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(progress.max);
            progressBar.setProgress(progress.progress);
        }

        // Display/hide and set value of the second progress bar
        if (progress.secondaryMax == 0)
            progressBar2.setVisibility(View.INVISIBLE);
        else {
            // Shown only for updates carrying a secondary maximum; every other update hides it
            // again, including the per-track steps between saves.
            progressBar2.setVisibility(View.VISIBLE);
            progressBar2.setMax(progress.secondaryMax);
            progressBar2.setProgress(progress.secondaryProgress);
        }
    }

    /**
     * Import has finished.
     */
    public void finish(Boolean res, GeoBoundingBox coverage) {
        // The callback runs before dismissal, while the activity reference is still held.
        if (listener != null)
            listener.onImportFinished(res, coverage);

        // Release screen orientation
        Shared.lockSensorOrientation(activity);

        // Finish
        dismiss();
    }

    //
    // Creation

    /**
     * Create the dialog.
     * @param savedInstanceState State bundle.
     * @return Dialog instance.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Store activity reference
        activity = super.getActivity();

        // Disable screen orientation
        Shared.lockOrientation(activity);

        // Prepare inflater
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Prepare dialog layout
        View layout = inflater.inflate(R.layout.dialog_export, null);

        // Prepare status text indicator
        statusText = (TextView) layout.findViewById(R.id.txtStatus);
        // Prepare progress bar
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        // Reuses the export layout, which must also contain this second bar.
        progressBar2 = (ProgressBar) layout.findViewById(R.id.progressBar2);

        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(layout);
        // No cancel on Back hit
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the Back key release so Back never closes the dialog; other keys pass
                // through.
                return (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP);
            }

        });
        // Set custom title
        b.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.action_import_data)));

        // Make the dialog not dismiss when back button is hit or touched outside.
        final AlertDialog res = b.create();
        // No cancel path exists, so the dialog closes only through finish, which also releases the
        // orientation lock.
        res.setCancelable(false);
        res.setCanceledOnTouchOutside(false);
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Launch background service
        new ImportTask(this).execute(intent);

        // Finish
        return res;
    }
}

/*
 * Shows a progress dialog that runs three downloads in a fixed chain, each an AsyncTask started
 * only when the previous one returns a null result. The first step fetches the main file at
 * downloadType.url. The second fetches per-language info data and refills the location cache, and
 * the third fetches per-language user manuals. Each task returns null for success or a message
 * string for failure; any message goes to reportError, which tells the host activity and dismisses
 * the dialog. When the last task succeeds, finishDownload tells the host through DownloadCallback,
 * dismisses the dialog and reloads PoiList; setDownloadType must be called before the dialog is
 * created.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CacheEntryList;
import sollerix.lib.database.PoiList;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/* Download progress dialog */
public class DownloadDialog extends DialogFragment {

    //Static members
    private static final String[] SUPPORTED_LANGUAGES = {"en", "el", "fr"};

    //Constants
    private final int STREAM_BUFFER_LEN = 2048;

    //Members
    private Activity activity;
    /**
     * Task handles are kept so cancelTasks can stop whichever step is running; each stays null
     * until its step starts.
     */
    private FileDownloadTask loadTask;
    private DataDownloadTask infoTask;
    private ManualDownloadTask helpTask;
    /**
     * Checked at the start of the info and manual tasks; when true they return null, which their
     * onResult treats as success, so the chain still moves on to the next step.
     */
    private boolean stopped;
    private ProgressBar progressBar;
    private TextView descriptionText;
    /**
     * Must be set through setDownloadType before the dialog is created, because onCreateDialog
     * reads its title and url and every task receives it.
     */
    private DownloadType downloadType;
    /**
     * Set in onAttach only when the activity implements DownloadCallback and null otherwise, so
     * every use checks for null first.
     */
    private DownloadCallback callback;
    private View contentView;

    //DownloadCallback
    public interface DownloadCallback {
        /**
         * Called once all three download steps have succeeded, with the type that was downloaded.
         */
        void onDownloadRequested(DownloadType downloadType);
        /**
         * Receives the failing task's result string: an HTTP status line or an exception message.
         */
        void onDownloadFailed(String message);
        /**
         * Called after the user pressed the cancel button and the running tasks were cancelled.
         */
        void onDialogDismissed();
    }

    /* Error Callback */
    private void reportError(String message) {
        // Notifies the host first, then closes the dialog; every task's onResult calls this for a
        // non-null result.
        if (callback != null) {
            callback.onDownloadFailed(message);
        }

        super.dismiss();
    }

    /* Returns the device implied languages */
    private String[] getLocaleLanguages() {
        // Stays empty when no supported code matches, which selects the English-only result below.
        String language = "";

        Locale locale = Locale.getDefault();
        String deviceLang = locale.getLanguage().toLowerCase(locale);

        // Compares each supported code, cut to two letters, with the device language, and the last
        // match wins. For a French device the result is {"en","fr"}; for a German device there is
        // no match and the result is {"en"}.
        for (String val : SUPPORTED_LANGUAGES) {
            if (val.length() > 2) {
                val = val.substring(0, 2);
            }
            if (val.equals(deviceLang)) language = val;
        }

        // English is always fetched first, and a supported device language is added as a second
        // entry; the tasks divide their progress by this array's length.
        if (language.length() == 0) {
            return new String[]{"en"};
        }
        else {
            return new String[]{"en", language};
        }
    }


    /* Load file asynchronously */
    private class FileDownloadTask extends AsyncTask<String, Integer, String> {

        //members
        private Activity activity;
        /**
         * Partial wake lock taken in onPreExecute and released in onResult or onCancelled, so the
         * CPU stays on while streaming.
         */
        private PowerManager.WakeLock wakeLock;
        /**
         * Kept as a field so cancelDownload, running on the UI thread, can disconnect a connection
         * that doInBackground is blocked on.
         */
        private HttpURLConnection connection = null;

        /**
         * Read once from Preferences when the task is built: the connection timeout, and the
         * script timeout used as the read timeout.
         */
        private int connectTimeout, readTimeout;
        private DownloadType downloadType;
        private String httpErrorPrefix;

        /**
         * Resolves the HTTP error prefix at construction, so doInBackground only has to
         * concatenate strings.
         */
        public FileDownloadTask(Activity activity, DownloadType downloadType) {
            this.activity = activity;
            this.downloadType = downloadType;

            this.httpErrorPrefix = activity.getString(R.string.msg_http_error);

            Preferences pref = Preferences.getInstance();
            connectTimeout = pref.getConnectionTimeOut();
            readTimeout = pref.getScriptTimeOut();
        }

        /**
         * Streams sUrl[0] to downloadType.filePath and returns null on success, or a failure text
         * that onResult passes to reportError.
         */
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);

                connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Builds the failure text from the prefix, the status code such as 404, and
                    // the server's reason phrase; this text ends the chain through reportError.
                    return httpErrorPrefix + " " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                //create file location only if not exists
                FileUtils.createDirectoryForPath(downloadType.filePath);
                // An existing file at the target path is deleted before writing, so after a failed
                // or cancelled download no earlier copy remains there.
                File f = new File(downloadType.filePath);
                //delete old file if any
                if (f.exists()) {
                    f.delete();
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(downloadType.filePath);

                byte[] data = new byte[STREAM_BUFFER_LEN];
                // total is a long, so total * 100 cannot overflow for large files. With a reported
                // length of 4096, one 2048-byte chunk gives 2048 * 100 / 4096 = 50 and the second
                // gives 100.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        // Cancelling returns null, but AsyncTask then calls onCancelled instead of
                        // onPostExecute, so the chain does not advance; the partly written file is
                        // closed in finally and left on disk.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, becomes the result
                // string handed to reportError.
                return e.getMessage();
            } finally {
                // Streams are closed and the connection is disconnected on every exit path,
                // including the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Disconnecting first unblocks a pending read in doInBackground, and cancel(true) also
         * interrupts the worker thread.
         */
        public void cancelDownload() {
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception ignored) {}
            }
            super.cancel(true);
        }

        /**
         * Runs on the UI thread after doInBackground finishes: success starts the info step,
         * failure ends the chain.
         */
        protected void onResult(String result) {
            wakeLock.release();
            wakeLock = null;
            //start data download
            if (result != null) {
                reportError(result);
            } else {
                startInfoTask(downloadType);
            }
        }

        /**
         * Forwards each published percentage to the dialog's progress bar.
         */
        protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onCancelled() {
            // release the CPU lock, onPostExecute is not called after cancel
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /* Load file asynchronously */
    private class DataDownloadTask extends AsyncTask<Void, Integer, String> {

        //members
        private Activity activity;
        /**
         * Follows the same wake lock lifecycle as FileDownloadTask: acquired in onPreExecute,
         * released in onResult or onCancelled.
         */
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;

        private DownloadType downloadType;
        private int connectTimeout, readTimeout;

        public DataDownloadTask(Activity activity, DownloadType downloadType) {
            this.activity = activity;
            this.downloadType = downloadType;

            Preferences pref = Preferences.getInstance();
            connectTimeout = pref.getConnectionTimeOut();
            readTimeout = pref.getScriptTimeOut();
        }

        /**
         * For each language from getLocaleLanguages, fetches a .dat file from the data server. The
         * bytes before the first run of five '-' characters are stored as the local info file, and
         * each "-----"-separated entry after it is added to the location cache with baseUrl.
         * Per-language failures are printed and skipped, so the task returns null unless something
         * outside the loop fails.
         */
        protected String doInBackground(Void... params) {
            if (stopped) return null;

            InputStream input = null;
            OutputStream output = null;
            ByteArrayOutputStream output2 = null;

            String baseUrl;

            //determinate data server
            baseUrl = Shared.AppConfig.applyTileHost("http://203.0.113.1/topoguide_apps/")  + AppBase.getAppId() + "/";
            CacheEntryList locManager = AppBase.getInstance().getLocationManager();
            // The location cache is emptied before any request, so after this step it holds only
            // entries from files fetched in this run, and it stays empty if every request fails.
            locManager.clear();


            // regionOid comes from the info_size string resource; together with the info version
            // and the language it forms the server file name
            // <appId>_<version>_<regionOid>_<lang>.dat.
            String regionOid = activity.getString(R.string.info_size);
            int serverVersion = Shared.AppConfig.getInfoVersion();
            String[] langs = getLocaleLanguages();
            // languages processed so far, skipped ones not counted
            int done = 0;

            try {

                for (int iLang = 0, langsLength = langs.length; iLang < langsLength; iLang++) {
                    String lang = langs[iLang];
                    String destFileName = AppBase.getAppId() + "_" + serverVersion + "_" + regionOid + "_" + lang + ".dat";

                    try {
                        String fullUrl = baseUrl + destFileName;

                        URL url = new URL(fullUrl);
                        connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                        connection.connect();
                        // expect HTTP 200 OK,
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A language answered with a non-200 status is skipped without
                            // counting toward done, so the progress may never reach 100.
                            continue;
                        }

                        byte[] data;
                        int count;
                        int loc_end, loc_start;
                        // The whole response is buffered in memory because it must be split at the
                        // separator before anything is written.
                        output2 = new ByteArrayOutputStream();
                        input = connection.getInputStream();
                        data = new byte[STREAM_BUFFER_LEN];
                        while ((count = input.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            output2.write(data, 0, count);
                        }
                        data = output2.toByteArray();

                        // loc_start stays -1 when no separator is found; in that case the full
                        // body is written and no locations are added.
                        loc_end = data.length;
                        loc_start = -1;
                        for (int i = 0; i < loc_end - 3; i++) {
                            if ((data[i] == '-'
                                    && data[i + 1] == '-'
                                    && data[i + 2] == '-'
                                    && data[i + 3] == '-'
                                    && data[i + 4] == '-')) {
                                loc_start = i;
                                break;
                            }
                        }

                        //create file location only if not exists
                        File f = new File(StoragePaths.getInfoPath() + File.separator + AppBase.getAppId() + "_" + regionOid + "_" + lang + ".dat");
                        FileUtils.createDirectory(f);
                        //delete old file if any
                        if (f.exists()) {
                            f.delete();
                        }
                        // download the file
                        try {
                            output = new FileOutputStream(f);
                            // Write failures are ignored, so the location entries below are still
                            // added.
                            output.write(data, 0, loc_start >= 0 ? loc_start : loc_end);
                        } catch (Exception ignored) {
                        }

                        if (loc_start >= 0) {
                            // Decodes everything after the five separator characters as UTF-8 and
                            // splits it on "-----"; a tail of "A-----B" yields the entries A and
                            // B, each added unless already present.
                            String[] locs = new String(data, loc_start + 5, loc_end - loc_start - 5, "UTF-8").split("-----");
                            {
                                for (String locX : locs) {
                                    locManager.addIfAbsent(locX, baseUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one language is printed and the loop moves on, and that
                        // language still counts as done.
                        e.printStackTrace();
                    }
                    // publishing the progress....
                    done++;
                    // With two languages the bar shows 50 and then 100.
                    publishProgress(done * 100 / langs.length);
                }
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (output2 != null)
                        output2.close();
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        public void cancelDownload() {
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception ignored) {}
            }
            super.cancel(true);
        }

        /**
         * Success moves on to the manual step, and failure ends the chain.
         */
        protected void onResult(String result) {
            wakeLock.release();
            wakeLock = null;
            //start help download
            if (result != null) {
                reportError(result);
            } else {
                startHelpTask(downloadType);
            }
        }

        protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onCancelled() {
            // release the CPU lock, onPostExecute is not called after cancel
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /* Load file asynchronously */
    private class ManualDownloadTask extends AsyncTask<Void, Integer, String> {

        //members
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;

        private DownloadType downloadType;
        private int connectTimeout, readTimeout;

        public ManualDownloadTask(Activity activity, DownloadType downloadType) {
            this.activity = activity;
            this.downloadType = downloadType;

            Preferences pref = Preferences.getInstance();
            connectTimeout = pref.getConnectionTimeOut();
            readTimeout = pref.getScriptTimeOut();
        }

        /**
         * Fetches user_manual_<lang>.dat for each language from the user_manual folder on the tile
         * host and saves it under the app storage path with the same name. Per-language errors are
         * ignored, so this step reports failure only through the outer catch.
         */
        protected String doInBackground(Void... params) {
            if (stopped) return null;

            InputStream input = null;
            OutputStream output = null;

            String[] langs = getLocaleLanguages();
            // languages processed so far, skipped ones not counted
            int done = 0;

            try {

                for (int iLang = 0, langsLength = langs.length; iLang < langsLength; iLang++) {
                    String lang = langs[iLang];
                    String fileName = "user_manual" + "_" + lang + ".dat";

                    try {
                        String fullUrl = Shared.AppConfig.applyTileHost("http://203.0.113.1/topoguide_apps/") + "user_manual" + "/" + fileName;

                        byte[] data;
                        int count;
                        URL url = new URL(fullUrl);
                        connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                        connection.connect();
                        // expect HTTP 200 OK,
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A language answered with a non-200 status does not advance done.
                            continue;
                        }

                        //create file location only if not exists
                        File f = new File(StoragePaths.getAppStoragePath() + File.separator + fileName);
                        FileUtils.createDirectory(f);
                        //delete old file if any
                        if (f.exists()) {
                            // An existing manual is deleted before the new one is written.
                            f.delete();
                        }

                        // download the file
                        input = connection.getInputStream();
                        output = new FileOutputStream(f);

                        data = new byte[STREAM_BUFFER_LEN];
                        while ((count = input.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            output.write(data, 0, count);
                        }
                    } catch (Exception ignored) {
                    }
                    // publishing the progress....
                    done++;
                    // Progress works as in the info step: done * 100 divided by the number of
                    // languages.
                    publishProgress(done * 100 / langs.length);
                }
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        public void cancelDownload() {
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception ignored) {}
            }
            super.cancel(true);
        }

        /**
         * Success completes the chain in finishDownload.
         */
        protected void onResult(String result) {
            wakeLock.release();
            wakeLock = null;
            //finish downloading
            if (result != null) {
                reportError(result);
            } else {
                finishDownload(downloadType);
            }
        }

        protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onCancelled() {
            // release the CPU lock, onPostExecute is not called after cancel
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /* Fetch data assynchronously */
    private void startInfoTask(DownloadType downloadTypeParam) {
        // Puts the bar into indeterminate mode with a waiting label until the info task publishes
        // its first percentage; this runs on the UI thread, called from FileDownloadTask.onResult.
        progressBar.setIndeterminate(true);
        descriptionText.setText(R.string.label_wait_server_info);
        infoTask = new DataDownloadTask(activity, downloadTypeParam);
        infoTask.execute();
    }

    /* App finish downloading, dismiss dialog */
    private void finishDownload(DownloadType downloadType) {
        // Notifies the host, closes the dialog, and then reloads PoiList after all three steps
        // have written their files.
        if (callback != null) {
            callback.onDownloadRequested(downloadType);
        }

        super.dismiss();
        PoiList.reload();
    }

    /* Load help assynchronously */
    private void startHelpTask(DownloadType downloadTypeParam) {
        // Uses the same indeterminate wait state as startInfoTask, with the help label; it is
        // called from DataDownloadTask.onResult.
        progressBar.setIndeterminate(true);
        descriptionText.setText(R.string.label_wait_server_help);
        helpTask = new ManualDownloadTask(activity, downloadTypeParam);
        helpTask.execute();
    }

    /* Cancel all running task */
    private void cancelTasks() {
        // Cancels each started task and clears its handle, then closes the dialog and tells the
        // host through notifyDismissed; only the dialog's cancel button calls this.
        if (loadTask != null) {
            loadTask.cancelDownload();
            loadTask = null;
        }
        if (infoTask != null) {
            infoTask.cancelDownload();
            infoTask = null;
        }
        if (helpTask != null) {
            helpTask.cancelDownload();
            helpTask = null;
        }

        super.dismiss();
        notifyDismissed();
    }

    // make sure the Activity implemented it
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DownloadCallback is still accepted; callback stays null
        // and no events are delivered.
        try {
            this.callback = (DownloadCallback) activity;
        } catch (ClassCastException ignored) {
            //do nothing
        }
    }

    // Notify the callback of the dialog dismissal
    private void notifyDismissed() {
        // Tells the host that the user dismissed the dialog, then closes it.
        if (callback != null) {
            callback.onDialogDismissed();
        }

        super.dismiss();
    }

    /* Update Download Progress bar */
    public void setProgress(int value) {
        // Leaves indeterminate mode so the value, from 0 to 100, is shown against the maximum set
        // in onCreateDialog.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(value);
    }

    /* Assign Download parameters */
    public void setDownloadType(DownloadType downloadType) {
        // Must be called before the dialog is shown, because onCreateDialog reads this value
        // directly.
        this.downloadType = downloadType;
    }

    /* Create Dialog callback */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        activity = super.getActivity();
        // Builds the content view and keeps its text and bar in fields, where the tasks' UI-thread
        // callbacks update them.
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.dialog_download, null);
        descriptionText = (TextView) contentView.findViewById(R.id.txtDescription);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        // Matches the 0 to 100 percentages that every task publishes.
        progressBar.setMax(100);

        //create title
        View theView = DialogTitles.inflateDefaultTitle(inflater, (downloadType.title));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView)
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelTasks();
                    }
                }).setCustomTitle(theView).setTitle(null);
        AlertDialog dialog = builder.create();
        // Back presses and outside touches do not close the dialog, so the cancel button is the
        // only way to stop the chain.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The first task starts here, so the whole chain begins each time the dialog is created.
        loadTask = new FileDownloadTask(activity, downloadType);
        //start download
        loadTask.execute(downloadType.url);
        // return the AlertDialog object
        return dialog;
    }
}

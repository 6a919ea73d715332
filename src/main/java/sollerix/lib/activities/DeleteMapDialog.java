/*
 * Asks the user to confirm deleting one map's tile cache, deletes that cache directory on a
 * background thread while a progress bar shows, then tells the listener and closes. setTarget must
 * supply the map before the dialog is created, because onCreateDialog formats the message from its
 * name. The Yes button gets its click handler in onStart rather than from the builder, so a tap
 * starts the work without the dialog closing at once. Orientation is locked at creation and
 * released by dismissAndClean, reached both from No and after the deletion finishes.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class DeleteMapDialog extends DialogFragment
{
    // ////////////////////////////////////////////////////////////////////
    // / Worker class for deleting the tile cache of a map
    // ////////////////////////////////////////////////////////////////////

    private class DeleteMapTask extends AsyncTask<MapTileSource, Object, Void>
    {
        /**
         * Dialog to call back once the deletion is done.
         */
        private DeleteMapDialog wizard;


        DeleteMapTask(DeleteMapDialog wizard)
        {
            this.wizard = wizard;
        }


        protected Void deleteCache(MapTileSource... params)
        {
            // Only the first source passed to execute is handled.
            MapTileSource item = params[0];

            // The cache directory is the configured map path followed by the source's cache id;
            // the whole tree is removed and then the source recomputes its file size.
            String basePath = Preferences.getMapPath2() + item.getCacheId();
            FileUtils.deleteRecursively(new File(basePath));
            item.updateFileSize();

            return null;
        }


        protected void onCacheDeleted(Void result)
        {
            // Called from onPostExecute, so this runs on the UI thread and may touch views.
            this.wizard.onDeleteFinished();
        }


        // ////////////////////////////////////////////////////////////////////
        // / Overrides
        // ////////////////////////////////////////////////////////////////////

        @Override
        protected Void doInBackground(MapTileSource... params)
        {
            return this.deleteCache(params);
        }


        @Override
        protected void onPostExecute(Void result)
        {
            this.onCacheDeleted(result);
        }

    }


    // ////////////////////////////////////////////////////////////////////
    // / Communication with host
    // ////////////////////////////////////////////////////////////////////

    public interface DeleteListener
    {
        void onDeleteConfirmed();
    }


    // ////////////////////////////////////////////////////////////////////
    // / member
    // ////////////////////////////////////////////////////////////////////

    private Activity activity;
    private DeleteListener listener;

    private TextView progressText;
    private ProgressBar progressBar;

    private Button okButton;
    private Button cancelButton;

    private MapTileSource mapInfo;


    // ////////////////////////////////////////////////////////////////////
    // / Arbeitsmethoden
    // ////////////////////////////////////////////////////////////////////

    private void dismissAndClean()
    {
        // Releases the orientation lock taken in onCreateDialog before closing.
        Shared.lockSensorOrientation(this.activity);

        super.dismiss();
    }


    private void setBusy(boolean busy)
    {
        // While busy the message is hidden but keeps its space, the progress bar shows, and both
        // buttons are disabled so nothing can be tapped during the deletion.
        this.progressText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        this.progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        this.okButton.setEnabled(!busy);
        this.cancelButton.setEnabled(!busy);
    }


    private void startDelete()
    {
        this.setBusy(true);
        new DeleteMapTask(this).execute(this.mapInfo);
    }


    private void onDeleteFinished()
    {
        if (this.listener != null) {
            this.listener.onDeleteConfirmed();
        }

        this.dismissAndClean();
    }


    // ////////////////////////////////////////////////////////////////////
    // / Initialisierung / Eventhandler
    // ////////////////////////////////////////////////////////////////////

    @Override
    public void onStart()
    {
        super.onStart();

        // super.onStart shows the dialog, after which getButton returns the real buttons; with no
        // dialog, no handlers are attached.
        AlertDialog parent = (AlertDialog) super.getDialog();

        if (parent != null) {
            this.okButton = parent.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the button's own listener skips the automatic dismissal AlertDialog
            // applies to button taps, so the dialog stays open for the progress display.
            this.okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startDelete();
                }
            });

            // setBusy needs both buttons, so they must be captured here before startDelete can
            // run.
            this.cancelButton = parent.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
    }


    public void setTarget(MapTileSource mapInfo, DeleteListener listener)
    {
        this.mapInfo = mapInfo;
        this.listener = listener;
    }


    // ////////////////////////////////////////////////////////////////////
    // / Overrides
    // ////////////////////////////////////////////////////////////////////

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.activity = super.getActivity();

        Shared.lockOrientation(this.activity);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View form = inflater.inflate(R.layout.dialog_delete_map, null);

        AppBase.getInstance().initialize();

        this.progressText = (TextView) form.findViewById(R.id.txtMsg);
        this.progressBar = (ProgressBar) form.findViewById(R.id.progressBar);

        // The string resource is a format pattern that takes the map name.
        String message = String.format(super.getText(R.string.map_delete_cache).toString(),
            this.mapInfo.getName());
        this.progressText.setText(message);

        View title = DialogTitles.inflateDefaultTitle(inflater, super.getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(form);

        // The real handler is attached in onStart.
        builder.setPositiveButton(R.string.label_yes, null);

        builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dismissAndClean();
            }
        });

        // Every key is consumed, including Back, so together with the non-cancelable settings only
        // No or a finished deletion closes the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return true;
            }
        });

        builder.setCustomTitle(title);
        builder.setCancelable(false);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}

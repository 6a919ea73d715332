/*
 * Shows a non-cancelable progress dialog whose title, description, maximum and current progress
 * can be set before or after it is built. The setters always keep their values in fields. Once
 * onCreateDialog has inflated the views, the progress and description setters also push each
 * change straight to the progress bar and message view. onCreateDialog reads the stored values, so
 * calls made before showing are not lost. A maximum of zero switches the bar to indeterminate
 * mode.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadProgressDialog extends DialogFragment {
    private String title;
    private String description;
    private int max;
    private int progress;

    private Activity activity;
    private View view;
    private ProgressBar progressBar;
    private TextView messageView;
    
    
    /**
     * Can be called before the dialog exists: the value is kept in progress and applied when
     * onCreateDialog builds the bar.
     */
    public void setProgress(int value) {
        progress = value;
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }
    
    /**
     * Only stored. The title is read once in onCreateDialog, so a later call does not change a
     * dialog already built.
     */
    public void setTitleText(String title) {
        this.title = title;
    }
    
    public void setDescriptionAndMax(String text, int max) {
        this.description = text;
        this.max = max;

        if (messageView != null) {
            messageView.setText(text);
        }
        if (progressBar != null) {
            // Zero marks an unknown total, so the bar animates without a fill level instead of
            // getting a maximum of 0.
            if (max == 0) {
                progressBar.setIndeterminate(true);
            }
            else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(max);
            }
        }
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.lockOrientation(activity);
        
        LayoutInflater inflater = LayoutInflater.from(activity);
        view = inflater.inflate(R.layout.dialog_download, null);
        
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // Same zero rule as setDescriptionAndMax, applied to values stored before the view
        // existed.
        if (max == 0) {
            progressBar.setIndeterminate(true);
        }
        else {
            progressBar.setIndeterminate(false);
            progressBar.setMax(max);
        }
        progressBar.setProgress(progress);
        
        messageView = (TextView)view.findViewById(R.id.txtDescription);
        messageView.setText(description);
        
        View customTitle = DialogTitles.inflateDefaultTitle(inflater, title);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCustomTitle(customTitle);
        
        builder.setTitle(null);
        
        AlertDialog dialog = builder.create();
        // Together with the next line, this blocks the back button and outside touches, so the
        // dialog closes only when code dismisses it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    
}

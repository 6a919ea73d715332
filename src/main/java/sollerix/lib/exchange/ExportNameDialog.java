package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Export name selection dialog.
 */
public class ExportNameDialog extends DialogFragment {

    //
    // Inner classes

    public interface ExportListener {
        /**
         * filePath receives the name returned by format.toFileName, not a full path; the existence
         * check resolves it inside ExchangeFormat.getDirectoryFor(format).
         */
        void onExport(Shared.ExchangeFile format, String filePath, boolean share);
    }

    //
    // Members

    private Activity activity;
    private EditText nameInput;
    private CheckBox shareCheck;

    private Shared.ExchangeFile format;
    private ExportListener listener;

    //
    // Implementation

    private void cancel() {
        // Release screen orientation
        Shared.lockSensorOrientation(activity);
        // Close the dialog
        dismiss();
    }

    /**
     * With overwrite false, an existing target opens a yes/no prompt and keeps this dialog open;
     * Yes re-enters with overwrite true, skipping the check. Without a listener the dialog just
     * closes.
     */
    private void save(boolean overwrite) {
        if (listener != null) {
            // Try getting the export name
            String name = nameInput.getText().toString().trim();
            // Blank or whitespace-only input falls back to the hint, the timestamp name plus
            // extension.
            if (name.length() == 0)
                // Use hint value instead, which is a placeholder of the default filename
                name = nameInput.getHint().toString();

            // Check buffer validity
            if (name.length() == 0)
                return;

            // Transform the filename
            String actualName = format.toFileName(name);

            // Check file overwrite
            if (!overwrite &&
                    new File(ExchangeFormat.getDirectoryFor(format), actualName).exists()) {
                // Prepare title
                View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
                        super.getString(R.string.app_name));

                // Ask for overwrite
                new AlertDialog.Builder(activity)
                        .setMessage("\n" + super.getString(R.string.msg_file_exists, actualName) + "\n")
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                save(true);
                            }
                        })
                        .setNegativeButton(R.string.label_no, null)
                        .setCustomTitle(title)
                        .show();

                // Returns before cancel so the name dialog stays open while the user decides.
                return;
            }

            // Notify listener
            listener.onExport(format, actualName, shareCheck.isChecked());
        }

        // Finish
        cancel();
    }

    //
    // Listeners

    /**
     * Set export callback.
     * @param listener Listener to set.
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    //
    // Creation

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Store activity reference
        activity = super.getActivity();

        // Assign default export format
        format = Shared.ExchangeFile.KML;

        // Disable screen orientation
        Shared.lockOrientation(activity);

        // Prepare inflater
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Prepare dialog layout
        View layout = inflater.inflate(R.layout.dialog_export_name, null);

        // Prepare widgets
        nameInput = (EditText) layout.findViewById(R.id.txtName);
        shareCheck = (CheckBox) layout.findViewById(R.id.chkShare);

        // Get current timestamp and convert to string
        DateTime now = new DateTime();
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The pattern puts the
        // year first, so default names sort by time.
        String defName = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(now.getMillis());

        // Give a neat suggestion to the user
        nameInput.setHint(defName + format.getExtension());

        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(layout);
        b.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));
        // Null listener here; onStart replaces the click handling so a click can leave the dialog
        // open.
        b.setPositiveButton(R.string.label_ok, null);
        b.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        // Make the dialog not dismiss when back button is hit or touched outside.
        final AlertDialog res = b.create();
        // Back and outside touches are disabled so the orientation lock taken above is always
        // released through cancel().
        res.setCancelable(false);
        res.setCanceledOnTouchOutside(false);
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Finish
        return res;
    }

    @Override
    public void onStart() {
        // Pass on
        super.onStart();

        // Get underlying dialog
        AlertDialog d =(AlertDialog)super.getDialog();

        // Set own click handler, avoid default behavior
        if (d != null) {
            // Buttons exist only once the dialog is shown, hence onStart. A listener set on the
            // button itself bypasses AlertDialog's automatic dismiss after a positive click.
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save(false);
                }
            });
        }
    }
}

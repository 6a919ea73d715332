/*
 * Creates or edits one SignItem through an icon spinner, native and English names with
 * autocomplete, a comment and a comma-separated path list. setItem supplies the item to edit, or
 * null for a new one, together with a direction angle, and setListener receives onItemAdded or
 * onItemUpdated. The OK button is rewired in onStart, so a missing native name shows an alert and
 * keeps the dialog open. A valid save copies the fields into the item, notifies the listener,
 * records the name pair for autocomplete and closes.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.autocomplete.SearchWatcher;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class SignItemDialog extends DialogFragment {

    public interface SignItemListener {
        public void onItemAdded(final SignItem item);
        public void onItemUpdated(final SignItem item);
    }

    private Activity activity;

    /**
     * Direction given to a new item; when editing it only picks the title icon, because save never
     * changes an existing item's direction.
     */
    private Sign.Direction direction;
    private SignItem item;
    private SignItemListener listener;

    private Spinner signSpinner;
    private TextView nameNative, nameEnglish;
    private TextView comment, pathView;
    private SignSpinnerAdapter spinnerAdapter;

    /**
     * Attaches a SearchWatcher to the AutoCompleteView found by vid, so typing searches the given
     * SearchType and chosen suggestions reach the listener.
     */
    private AutoCompleteView bindAutoComplete(final View view, final int vid, final SearchData.SearchType type, final SearchWatcher.SearchListener listener) {
        final AutoCompleteView ctrl = (AutoCompleteView) view.findViewById(vid);
        ctrl.addTextChangedListener(new SearchWatcher(type, activity, ctrl, listener));
        return ctrl;
    }

    private void showMessage(int resId) {
        View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        // The message is padded with a blank line above and below.
        new AlertDialog.Builder(activity)
                .setMessage("\n" + getString(resId) + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }

    // ---------------------------------------------------------------------------------------------

    private void showPathEditor() {
        PathPickerDialog dialog = new PathPickerDialog();
        // The editor starts from the current comma-separated path text, and its result replaces
        // that text as a whole.
        dialog.setItemsFromCsv(pathView.getText().toString());
        dialog.setListener(new PathPickerDialog.PathChosenListener() {
            @Override
            public void onItemChosen(String csvPathList) {
                pathView.setText(csvPathList);
            }
        });
        dialog.show(getFragmentManager(), "EDITPATHS");
    }

    // ---------------------------------------------------------------------------------------------
    // buttons
    // -------

    private void cancel() {
        dismiss();
    }

    /**
     * Checks the form and writes it into the item; it runs from the OK button that onStart sets
     * up.
     */
    private void save() {
        // pre-checks
        final boolean add = (item == null);
        // A new item is created up front with the dialog's direction, so the same code fills new
        // and existing items.
        if (add)
            item = new SignItem(direction);

        // Only the native name is required and trimmed, so text made only of spaces counts as
        // empty.
        final String nameNat = nameNative.getText().toString().trim();
        if (nameNat.length() == 0) {
            // a new item stays unsaved until it has a name
            if (add)
                item = null;
            // On failure an edited item keeps its old values, since nothing has been written to it
            // yet.
            showMessage(R.string.alert_name);
            nameNative.requestFocus();
        } else {
            // The icon is stored as the spinner's selected position; onCreateDialog maps it back
            // through positionOfType.
            item.setIcon(signSpinner.getSelectedItemPosition());
            item.setNameNat(nameNat);
            item.setNameEn(nameEnglish.getText().toString());
            item.setComment(comment.getText().toString());
            item.setPaths(pathView.getText().toString());

            if (listener != null) {
                if (add)
                    listener.onItemAdded(item);
                else
                    listener.onItemUpdated(item);
            }

            // Records the native and English name pair for later suggestions, after the listener
            // has been notified.
            SearchData.saveEntry(item.getNameNat(), item.getNameEn());

            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment shows no dialog, and the OK rewiring is skipped
        // then.
        final AlertDialog dialog = ((AlertDialog) getDialog());
        if (dialog != null) {
            final Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A listener set directly on the button replaces AlertDialog's own click handling, so
            // the dialog no longer closes by itself on OK; it closes only when save succeeds.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // block closing until successfull save
                    save();
                }
            });
        }
    }

    public void setListener(final SignItemListener listener1) {
        this.listener = listener1;
    }

    public void setItem(final SignItem item1, int angle) {
        this.item = item1;
        // Sign.Direction.fromAngle converts the angle, such as the one of a tapped sector, into a
        // direction.
        this.direction = Sign.Direction.fromAngle(angle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.dialog_sign_item, null);

        spinnerAdapter = new SignSpinnerAdapter(activity);

        signSpinner = (Spinner) layout.findViewById(R.id.spinSign);
        signSpinner.setAdapter(spinnerAdapter);

        // Choosing a suggestion in either name field fills the other field with its partner name.
        nameNative = bindAutoComplete(layout, R.id.txtName, SearchData.SearchType.Native, new SearchWatcher.SearchListener() {
            @Override public void onSearchChanged() { }
            @Override
            public void onItemChosen(String name) { nameEnglish.setText(name); }
        });

        nameEnglish = bindAutoComplete(layout, R.id.txtNameEn, SearchData.SearchType.English, new SearchWatcher.SearchListener() {
            @Override public void onSearchChanged() { }
            @Override
            public void onItemChosen(String name) { nameNative.setText(name); }
        });

        comment = (TextView) layout.findViewById(R.id.txtComment);
        pathView = (TextView) layout.findViewById(R.id.txtPath);
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPathEditor();
            }
        });

        builder.setView(layout);
        // Empty on purpose; the real OK behaviour is installed in onStart.
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancel();
            }
        });

        // populate edit data
        if (item != null) {
            // Fields are filled only when editing; a new item opens with empty fields and the
            // spinner's default selection.
            signSpinner.setSelection(spinnerAdapter.positionOfType(item.getIcon()));
            nameNative.setText(item.getNameNat());
            nameEnglish.setText(item.getNameEn());
            comment.setText(item.getComment());
            pathView.setText(item.getPaths());
        }

        // The title icon follows the direction.
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, direction.getIconRes(), getString(R.string.app_name_en)));
        AlertDialog dlg = builder.create();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }
}

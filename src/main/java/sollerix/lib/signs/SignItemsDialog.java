/*
 * Lists a sign's items for one direction and lets the user add or edit them through
 * SignItemDialog. setSign supplies the sign and an angle that becomes the direction, and the
 * adapter is built from the sign's items for that direction. Added items go to both the adapter
 * and the sign's item list, and removals go to sign.replaceItem. OK passes the sign and direction
 * to SignItemsListener before closing. The Add button is rewired in onStart, so it opens the item
 * dialog without closing this one.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class SignItemsDialog extends DialogFragment implements SignItemDialog.SignItemListener, SignItemAdapter.OnItemRemovedListener {

    private Sign sign;
    /**
     * Every item created here gets this direction, because showItemDialog passes its angle on.
     */
    private Sign.Direction direction;

    public interface SignItemsListener {
        public void onSaved(final Sign sign, Sign.Direction direction);
    }

    private SignItemsListener listener;
    private Activity activity;

    private SignItemAdapter adapter;
    private TextView emptyView;
    private ListView listView;

    private void editItem(int pos) {
        final SignItem item = (SignItem) adapter.getItem(pos);
        showItemDialog(item);
    }

    private void updateEmptyView() {
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showItemDialog(final SignItem item) {
        final SignItemDialog dlg = new SignItemDialog();
        // SignItemDialog keeps an existing item's own direction and uses this angle only for a new
        // item.
        dlg.setItem(item, direction.getAngle());
        dlg.setListener(this);
        dlg.show(getFragmentManager(), "SignItem");
    }

    private void addItem() {
        showItemDialog(null);
    }

    private void saveAndClose() {
        if (listener != null)
            listener.onSaved(sign, direction);
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = ((AlertDialog) getDialog());
        if (dialog != null) {
            final Button btnAdd = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // A listener set directly on the neutral button replaces AlertDialog's own click
            // handling, so Add does not close the dialog.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // keep the dialog open while adding
                    addItem();
                }
            });
        }
    }

    public void setSign(final Sign sign1, int angle) {
        this.sign = sign1;
        this.direction = Sign.Direction.fromAngle(angle);
    }

    public void setListener(SignItemsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemAdded(SignItem item) {
        adapter.addItem(item);
        // Added to both: the adapter was built from findByDirection's result, while the sign's own
        // list is what onSaved passes on.
        sign.getItems().add(item);
        updateEmptyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        Shared.lockOrientation(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.dialog_sign_items, null);

        // sign and direction must be set through setSign before the dialog is created, since both
        // are used here.
        adapter = new SignItemAdapter(activity, sign.getItems().findByDirection(direction));
        adapter.setRemoveListener(this);
        emptyView = (TextView) layout.findViewById(R.id.txtNoItems);
        listView = (ListView) layout.findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                editItem(i);
            }
        });
        updateEmptyView();

        builder.setView(layout);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveAndClose();
            }
        });
        // Empty on purpose; onStart installs the real Add behaviour.
        builder.setNeutralButton(R.string.label_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, direction.getIconRes(), getString(R.string.sign_items)));
        AlertDialog dlg = builder.create();
        // Back and outside taps cannot close the dialog, so it ends only through OK.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dlg;
    }

    @Override
    public void onItemUpdated(SignItem item) {
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onItemRemoved(SignItem item) {
        // The removal is passed to the sign through replaceItem, and the empty-list text is then
        // checked again.
        sign.replaceItem(item);
        updateEmptyView();
    }
}

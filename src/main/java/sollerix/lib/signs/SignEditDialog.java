/*
 * Edits one Sign in a dialog: a SignControl draws the sign and its items, and a drag-sortable list
 * shows the same items. Tapping a sector opens SignItemDialog for a new item at that angle, and
 * tapping a list row edits that item. The callbacks from SignItemDialog and the adapter update the
 * sign, redraw the control and switch the empty-list text. The camera button offers to pick or
 * take a picture; for a photo it hands a prepared capture intent to PictureListener and closes. OK
 * writes each item's list position to sign_items.sort_pos, then calls SignSaveListener, then
 * dismisses.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.SignControl;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignEditDialog extends DialogFragment implements SignControl.OnSignClickListener, SignItemDialog.SignItemListener, SignItemAdapter.OnItemRemovedListener {

    /**
     * Set in onCreateDialog; the picture helpers use it, so they work only after the dialog has
     * been created.
     */
    private Activity activity;

    private Sign sign;
    /**
     * Icon resource for the dialog title; 0 falls back to the launcher icon in onCreateDialog.
     */
    private int iconRes;
    private SignControl signControl;

    private SignItemAdapter itemAdapter;
    private TextView emptyView;
    private DragSortListView itemList;

    private SignSaveListener saveListener;
    private PictureListener pictureListener;

    /**
     * Adapter change callback, forwarded to onItemsChanged.
     */
    private SignItemAdapter.OnChangedListener adapterListener = new SignItemAdapter.OnChangedListener() {
        @Override
        public void onChanged() {
            onItemsChanged();
        }
    };

    private void onItemsChanged() {
    }

    // sign control

    @Override
    public void onSectorClick(final int angle) {
        // The tapped sector's angle becomes the new item's direction through showItemDialog.
        addItem(angle);
    }

    @Override
    public void onCameraClick() {
        showPictureMenu(signControl);
    }

    // ---------------------------------------------------------------------------------------------

    // adding new picture

    private void showPictureMenu(final View view) {
        // A camera counts as present if either the front camera or the general camera feature is
        // reported.
        final PackageManager pm = activity.getPackageManager();
        final boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // PopupMenu exists only from API 11, so older devices skip the menu and go straight to the
        // camera when one is present, and otherwise do nothing.
        if (Build.VERSION.SDK_INT < 11) {
            // legacy actions
            if (hasCamera)
                launchCamera();
        } else {
            // The popup is anchored to the view passed in, which is the sign control.
            final PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.picture, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                    final int id = menuItem.getItemId();
                    if (id == R.id.action_select_picture)
                        launchGallery();
                    else if (id == R.id.action_take_picture)
                        launchCamera();
                    return true;
                }
            });
            popup.show();
        }
    }

    private void launchGallery() {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The activity starts the chooser, so the result goes to the hosting activity's
        // onActivityResult with request code 2002, not to this fragment.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_select_picture)), 2002);
    }

    /**
     * Does not start the camera itself. It builds an ACTION_IMAGE_CAPTURE intent with an output
     * file, gives it to PictureListener and dismisses. Nothing happens when no app handles the
     * intent or when the file cannot be prepared.
     */
    private void launchCamera() {
        final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createPictureFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                if (pictureListener != null)
                    pictureListener.onPictureReady(sign, camera);
                // Dismissing triggers onDismiss, so the listener gets onPictureReady first and
                // onDismissed right after.
                dismiss();
            }
        }
    }

    /**
     * Returns only a File for the public Pictures directory, named after the current time to the
     * second; no file is written here. Two calls within the same second give the same name.
     */
    @SuppressLint("SimpleDateFormat")
    private File createPictureFile() throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = timeStamp + ".jpg";
        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(path, imageFileName);
    }

    // ---------------------------------------------------------------------------------------------

    public void setSign(final Sign sign, boolean edit, int photoMenuRes) {
        this.sign = sign;
        this.iconRes = photoMenuRes;
    }

    public void setSignListener(SignSaveListener listener) {
        this.saveListener = listener;
    }

    public interface SignSaveListener {
        public void onSignSaved(final Sign sign);
    }

    // picture handler
    // ---------------

    public interface PictureListener {
        public void onPictureReady(final Sign sign, final Intent intent);
        public void onDismissed();
    }

    /**
     * Runs on every dismissal, whether from OK, the camera path or anything else, so
     * PictureListener, when set, always hears onDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (pictureListener != null)
            pictureListener.onDismissed();
        super.onDismiss(dialog);
    }

    // ---------------------------------------------------------------------------------------------

    // item behavior

    private void editItem(int pos) {
        // For an existing item, showItemDialog takes the direction from the item itself, so the 0
        // passed here is ignored.
        final SignItem item = (SignItem) itemAdapter.getItem(pos);
        showItemDialog(item, 0);
    }

    private void addItem(int angle) {
        showItemDialog(null, angle);
    }

    private void showItemDialog(final SignItem item, int angle) {
        final SignItemDialog dlg = new SignItemDialog();
        // An edited item keeps its own direction, and a new one takes the tapped angle.
        dlg.setItem(item, (item != null) ? item.getDirection().getAngle() : angle);
        dlg.setListener(this);
        dlg.show(getFragmentManager(), "SignItem");
    }

    @Override
    public void onItemAdded(final SignItem item) {
        // New items go into the sign's item list; the control is then redrawn from the sign and
        // the list adapter refreshed.
        sign.getItems().add(item);
        signControl.setSignItems(sign);
        itemAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onItemUpdated(SignItem item) {
        itemAdapter.notifyDataSetChanged();
        signControl.setSignItems(sign);
        updateEmptyView();
    }

    @Override
    public void onItemRemoved(SignItem item) {
        // The item is flagged before sign.replaceItem receives it, and the control then redraws
        // from the updated sign.
        item.setFlag(true);
        sign.replaceItem(item);
        signControl.setSignItems(sign);
        updateEmptyView();
    }

    /**
     * Saves the order shown on screen, which dragging may have changed: adapter position i is
     * stored as sort_pos i + 1, so the top row gets 1. Rows are matched by the item's row id, and
     * nothing is written before onCreateDialog has built the adapter.
     */
    private void saveSortOrder() {
        if (itemAdapter != null) {
            final SQLiteDatabase db = Databases.signsWritable();
            for (int i = 0; i < itemAdapter.getCount(); i++) {
                final SignItem item = (SignItem) itemAdapter.getItem(i);
                db.execSQL("UPDATE sign_items SET sort_pos = " + (i + 1) + " WHERE _id = " + item.getRowId());
            }
            db.close();
        }
    }

    /**
     * Shows the no-items text in place of the list when the adapter is empty; INVISIBLE keeps the
     * list's layout space.
     */
    private void updateEmptyView() {
        if (itemAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            itemList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: the sort order is written to the database before the save listener runs, and
     * dismiss comes last.
     */
    private void saveAndClose() {
        saveSortOrder();

        if (saveListener != null)
            saveListener.onSignSaved(sign);
        dismiss();
    }

    // ********************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = LayoutInflater.from(activity);

        final View view = inflater.inflate(R.layout.dialog_sign, null);
        signControl = (SignControl) view.findViewById(R.id.signControl);
        if (sign != null)
            signControl.setType(sign.getType());
        signControl.setOnSignControlOnClickListener(this);

        builder.setView(view);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveAndClose();
            }
        });

        // The adapter is built on the sign's item list, and its remove and change callbacks route
        // back to this dialog.
        itemAdapter = new SignItemAdapter(activity, sign.getItems());
        itemAdapter.setRemoveListener(this);
        itemAdapter.setChangeListener(adapterListener);

        emptyView = (TextView) view.findViewById(R.id.txtNoItems);
        itemList = (DragSortListView) view.findViewById(R.id.list);
        itemList.setAdapter(itemAdapter);

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                editItem(i);
            }
        });
        updateEmptyView();
        signControl.setSignItems(sign);

        final int resIcon = (iconRes == 0) ? R.drawable.ic_launcher : iconRes;
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, resIcon, getString(R.string.sign_pole)));
        AlertDialog dlg = builder.create();
        // Back and outside taps cannot close the dialog, so it ends only through OK or the camera
        // path.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens.
        dlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dlg;
    }
}

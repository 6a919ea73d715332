/*
 * Lists the permissions in a PermissionList that are not yet granted, split into required and
 * optional groups, and lets the user confirm or cancel. If the host activity implements Listener,
 * it becomes the listener. Confirm calls onConfirm. The cancel paths call notifyResult, which
 * marks the list as requested when everything is granted and reports whether anything is still
 * denied. Back and outside taps are blocked. Orientation is locked when the dialog is built and
 * released in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.permissions.Permission;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PermissionsDialog extends DialogFragment {

	public interface Listener {
		void onPermissionsChanged(boolean denied);
		void onConfirm();
	}

	/**
	 * Set in onCreateDialog and used by onDismiss to release the orientation lock.
	 */
	private Activity activity;
	private PermissionList permissions;
	private Listener listener;

	// ==================================================================================================
	// Private methods

	private void notifyResult() {

		// markRequested runs only when every permission is granted, and the listener then receives
		// denied = false. If even one permission is missing, the listener receives true and the
		// list is not marked.
		if (permissions.isAllGranted()) {
			permissions.markRequested();
		}
		if (listener != null) {
			listener.onPermissionsChanged(!permissions.isAllGranted());
		}
	}

	/**
	 * Used by the Cancel button and the dialog's cancel listener. It reports the permission state
	 * before dismissing.
	 */
	private void cancel() {

		notifyResult();
		super.dismiss();
	}

	// ==================================================================================================
	// Public methods

	public void setPermissions(PermissionList permissions) {

		// Must be set before the dialog is shown, because onCreateDialog iterates it.
		this.permissions = permissions;
	}

	// Interface Fragment

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			if (activity instanceof Listener) {
				listener = (Listener) activity;
			}
		} catch (ClassCastException e) {
			// Nada
		}
	}

	// Interface Dialog

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Preparar
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		// s1 collects the descriptions of missing required permissions and s2 those of missing
		// optional ones, one per line. Example: two missing required and one missing optional
		// gives s1 = "A\nB" and s2 = "C". Granted permissions are skipped.
		String s1 = "", s2 = "";
		for (Permission perm : permissions) {
			if (perm.isGranted()) {
				continue;
			}
			if (perm.isRequired()) {
				if (s1.length() > 0) {
					s1 += "\n";
				}
				s1 += super.getString(perm.getDescriptionRes());
			} else {
				if (s2.length() > 0) {
					s2 += "\n";
				}
				s2 += super.getString(perm.getDescriptionRes());
			}
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.dialog_permissions, null);
		TextView txt1 = (TextView) v.findViewById(R.id.lblPermissions1);
		// An empty group hides both its list and its heading text.
		if (s1.length() == 0) {
			txt1.setVisibility(View.GONE);
			txt1 = (TextView) v.findViewById(R.id.lblMessage1);
			txt1.setVisibility(View.GONE);
		} else {
			txt1.setText(s1);
		}
		// Same handling for the optional group.
		TextView txt2 = (TextView) v.findViewById(R.id.lblPermissions2);
		if (s2.length() == 0) {
			txt2.setVisibility(View.GONE);
			txt2 = (TextView) v.findViewById(R.id.lblMessage2);
			txt2.setVisibility(View.GONE);
		} else {
			txt2.setText(s2);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(v);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.permission_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				onConfirm();
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				cancel();
			}
		});
		// Consumes every key, including back, so the two buttons are the way out.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		builder.setCustomTitle(title);
		AlertDialog dlg = builder.create();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		// Routes any cancel through cancel(), so the listener still hears the permission state.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		// Retornar
		return dlg;
	}

	/**
	 * Notifies, then dismisses. notifyResult is not called on this path.
	 */
	protected void onConfirm() {
		if (listener != null) {
			listener.onConfirm();
		}
		super.dismiss();
	}

	/**
	 * Reports the current permission state before the framework handles the cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		notifyResult();
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Each close path reaches here, so this is where sensor orientation is restored.
		Shared.lockSensorOrientation(activity);
		super.onDismiss(dialog);
	}
}

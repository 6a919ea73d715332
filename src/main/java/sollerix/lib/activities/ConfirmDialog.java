/*
 * Shows a cancelable alert with a message, up to three buttons and an optional checkbox, and
 * reports the user's choice to a Listener. Callers configure it with setup, setCheckbox and
 * setListener before it is shown, because onCreateDialog reads those fields once. onCreateDialog
 * resolves resource ids into label text, adds only buttons whose label is non-empty, and hides the
 * checkbox unless it was requested. Each button handler dismisses first and then calls the
 * matching Listener method. Orientation is locked when the dialog is built and switched back to
 * sensor orientation in dismiss and onCancel.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.NumberFormat;

public class ConfirmDialog extends DialogFragment {

	/**
	 * Host callbacks. onCheckChanged fires only when the checkbox is cleared.
	 */
	public interface Listener {
		void onPositive();
		void onNegative();
		void onNeutral();
		void onCheckChanged(boolean active);
	}

	/**
	 * Set in onCreateDialog and reused by dismiss and onCancel to restore orientation, so it is
	 * null until the dialog has been created.
	 */
	private Activity activity;
	private String message;
	/**
	 * String resource ids, where 0 means no id was given.
	 */
	private int positiveLabelRes;
	private int negativeLabelRes;
	private int neutralLabelRes;
	/**
	 * Resolved button text. An empty string after resolveLabels means that button is left out.
	 */
	private String positiveLabel;
	private String negativeLabel;
	private String neutralLabel;
	private boolean checkboxVisible;
	private boolean checkboxChecked;
	private Listener listener;

	/**
	 * Dismisses before notifying. With a null listener it only closes.
	 */
	private void onPositive() {
		dismiss();
		if (listener != null) {
			listener.onPositive();
		}
	}

	/**
	 * Turns each non-zero id into its string and replaces any label that is still null with "", so
	 * the length checks in onCreateDialog never see null. Example: the three-argument setup passes
	 * 0 for the neutral id, neutralLabel stays null and becomes "", and no neutral button is
	 * added.
	 */
	private void resolveLabels(Activity activity) {
		if (positiveLabelRes != 0) {
			positiveLabel = activity.getString(positiveLabelRes);
		}
		if (positiveLabel == null) {
			positiveLabel = "";
		}
		if (negativeLabelRes != 0) {
			negativeLabel = activity.getString(negativeLabelRes);
		}
		if (negativeLabel == null) {
			negativeLabel = "";
		}
		if (neutralLabelRes != 0) {
			neutralLabel = activity.getString(neutralLabelRes);
		}
		if (neutralLabel == null) {
			neutralLabel = "";
		}
	}

	private void notifyCheck(boolean active) {
		if (listener != null) {
			listener.onCheckChanged(active);
		}
	}

	private void onNegative() {
		dismiss();
		if (listener != null) {
			listener.onNegative();
		}
	}

	private void onNeutral() {
		dismiss();
		if (listener != null) {
			listener.onNeutral();
		}
	}


	// ==================================================================================================
	// Public methods

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Two-button form. It passes 0 as the neutral id, so no neutral button appears.
	 */
	public void setup(String message, int positiveLabelRes, int negativeLabelRes) {
		this.setup(message, positiveLabelRes, negativeLabelRes, 0);
	}
	/**
	 * Only stores the values. They take effect when onCreateDialog runs, so this must be called
	 * before the dialog is shown.
	 */
	public void setup(String message, int positiveLabelRes, int negativeLabelRes, int neutralLabelRes) {

		this.message  = message;
		this.positiveLabelRes = positiveLabelRes;
		this.negativeLabelRes = negativeLabelRes;
		this.neutralLabelRes = neutralLabelRes;
	}

	/**
	 * When visible is false the checkbox is hidden and checked is ignored.
	 */
	public void setCheckbox(boolean visible, boolean checked) {
		checkboxVisible = visible;
		checkboxChecked = checked;
	}

	// Interface DialogFragment

	@Override
	public void dismiss() {
		// activity is only set once onCreateDialog has run.
		Shared.lockSensorOrientation(activity);
		super.dismiss();
	}

	// Interface Dialog 

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		activity = super.getActivity();
		// Labels must be resolved before the button checks below, which call length() on them.
		resolveLabels(activity);
		// Paired with lockSensorOrientation in dismiss and onCancel.
		Shared.lockOrientation(activity);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.dialog_select_adventures, null);
		((TextView) v.findViewById(R.id.lblMsg)).setText(message);
		CheckBox chk = (CheckBox) v.findViewById(R.id.chkShowAgain);
		if (checkboxVisible) {
			chk.setChecked(checkboxChecked);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a change to unchecked is forwarded, always as false. Checking the box
					// again is not reported.
					if (!isChecked) {
						notifyCheck(isChecked);
					}
				}
			});
		} else {
			chk.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));
		builder.setView(v);
		// Each button is added only when its label is non-empty, so the dialog may end up with
		// three buttons, fewer, or none.
		if (positiveLabel.length() > 0) {
			builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onPositive();
				}
			});
		}
		if (negativeLabel.length() > 0) {
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onNegative();
				}
			});
		}
		if (neutralLabel.length() > 0) {
			builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onNeutral();
				}
			});
		}
		builder.setCustomTitle(title);
		// The heading comes from the custom title view set just above.
		builder.setTitle(null);
		AlertDialog result = builder.create();
		// Back and outside taps cancel the dialog through onCancel, which restores orientation but
		// calls no Listener method.
		result.setCancelable(true);
		result.setCanceledOnTouchOutside(true);
		return result;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Shared.lockSensorOrientation(activity);
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}

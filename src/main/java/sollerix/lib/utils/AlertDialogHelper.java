/*
 * Wraps an AlertDialog so it can be set up with setters and then shown from any thread. The
 * activity is fixed in the constructor. show checks that activity, builds the dialog on its UI
 * thread from the message and button resources set so far, and keeps the dialog so that dismiss
 * can close it. Button clicks and cancellation are reported through the optional Callback.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message box with up to two buttons on the given activity, or on the current activity
 * when none is given (e.g. from a service)
 */
public class AlertDialogHelper {

	public interface Callback {
		void onPositive();

		void onNegative();

		/**
		 * The dialog was cancelled (back key or outside touch).
		 */
		void onNeutral();
	}

	private Activity activity;
	private String message;
	private int positiveRes = 0;
	private int negativeRes = 0;
	private Callback callback;
	private AlertDialog dialog;

	public AlertDialogHelper() {
		this(null);
	}

	public AlertDialogHelper(Activity activity) {
		// The current activity is taken once here, so a helper built before the activity changes
		// keeps the old one.
		this.activity = (activity != null ? activity : AppBase.getCurrentActivity());
	}

	/**
	 * False when there is no activity to show the dialog on.
	 */
	public boolean isValid() {
		return activity != null && !activity.isFinishing();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageRes(int messageRes) {
		// Without an activity the text comes from the app context, so the message can be set even
		// when show will do nothing.
		this.message = (activity != null ? activity.getString(messageRes) : AppBase.getAppContext().getString(messageRes));
	}

	public void setPositiveRes(int positiveRes) {
		this.positiveRes = positiveRes;
	}

	public void setButtons(int positiveRes, int negativeRes) {
		this.positiveRes = positiveRes;
		this.negativeRes = negativeRes;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Does nothing when isValid() is false. Runs on the UI thread of the activity.
	 */
	public void show() {
		if (!isValid()) {
			return;
		}
		// runOnUiThread runs at once when called on the UI thread and otherwise posts the task. So
		// when show is called from a background thread, a dismiss right after it can still find
		// dialog null.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCustomTitle(DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher,
						activity.getString(R.string.app_name)));
				// A message that was never set prints as "null" between the blank lines.
				builder.setMessage("\n" + message + "\n");
				if (positiveRes != 0) {
					builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// The callback is read at click time, so one set after show still
							// receives the click.
							if (callback != null) {
								callback.onPositive();
							}
						}
					});
				}
				if (negativeRes != 0) {
					builder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (callback != null) {
								callback.onNegative();
							}
						}
					});
				}
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (callback != null) {
							callback.onNeutral();
						}
					}
				});
				dialog = builder.show();
			}
		});
	}

	public void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
}

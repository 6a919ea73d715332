package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base activity providing message dialogs, transitions and result handling.
 **/
public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Taken from the "start_from_start" intent extra in onCreate; false when the extra is absent.
	 */
	private boolean startedFromStart;

	//----------------------------------------------------------------------------
	// Simple version of MessageBox that shows message giving control back immediately
	//----------------------------------------------------------------------------
	protected void showMessage(final String message) {
		// On the main thread the dialog is shown directly. From any other thread the call reposts
		// itself to the UI thread and returns without waiting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LayoutInflater inflater = super.getLayoutInflater();
			View view = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The message gets a blank line above and below, and the OK button only dismisses the
			// dialog.
			builder.setMessage("\n" + message + "\n").setPositiveButton(R.string.label_ok, null).setCustomTitle(view).show();
		} else {
			super.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMessage(message);
				}
			});
		}
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Returns true if the activity handles the back button itself; otherwise the
	// activity is finished when back is pressed
	//----------------------------------------------------------------------------
	protected abstract boolean handlesBack();

	//----------------------------------------------------------------------------
	// Sets result and finishes current activity.
	//----------------------------------------------------------------------------
	protected boolean finishWithResult(int result) {
		// The result must be set before finishing to reach the calling activity.
		super.setResult(result);
		return finishActivity();
	}

	//----------------------------------------------------------------------------
	// Sets result and finishes current activity. Sends intent back to the source context
	//----------------------------------------------------------------------------
	protected boolean finishWithResultIntent(int result, Intent intent) {
		super.setResult(result, intent);
		return finishActivity();
	}

	//----------------------------------------------------------------------------
	// Is simply an overload of showMessage with a string resource entry as the parameter
	//----------------------------------------------------------------------------
	protected void showMessageRes(int messageResource) {
		showMessage(getString(messageResource));
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Override pending transitions for appropriate animation and finish
	//----------------------------------------------------------------------------
	protected boolean finishActivity() {
		//
		// Finish activity
		//
		super.finish();
		// Must follow finish() so the closing animation replaces the default one.
		super.overridePendingTransition(R.anim.back_left, R.anim.back_right);

		//
		// If the activity was of type Task, remove the task from the task queue
		//
		if (this instanceof TaskQueue.Task) {
			TaskQueue.remove((TaskQueue.Task) this);
		}

		return true;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	protected void hideKeyboard() {
		// Nothing to hide if no view has focus
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Skips the hide call when the focused view is not the active input target.
			if (imm.isActive(view)) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	public boolean isStartedFromStart() {
		return startedFromStart;
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	// Finishes the activity unless it handles the back button itself
	//----------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		if (!this.handlesBack()) {
			// finishActivity runs first so its back animation and task-queue removal apply before
			// the default back handling.
			this.finishActivity();
			super.onBackPressed();
		}
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//
		// Store the current activity -- please release it on destruction
		//
		AppBase.setCurrentActivity(this);

		//
		// Retrieve intent value
		//
		Intent intent = super.getIntent();
		if (intent != null) {
			startedFromStart = intent.getBooleanExtra("start_from_start", false);
		}

		//
		// Refresh Map-Related Contents
		//
		ActivityMap.refreshAdventureRoutes();

		//
		// Call anim
		//
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
	}
	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Drops the static reference so AppBase does not hold the destroyed activity; one created
		// in front of it stays.
		if (AppBase.getCurrentActivity() == this)
			AppBase.setCurrentActivity((Activity) null);
		super.onDestroy();
	}
	//----------------------------------------------------------------------------
}
// class BaseActivity
//----------------------------------------------------------------------------------------------------------------------

/*
 * Drives RegisterDialog on the start screen against ServerStub. An empty mail and the refused mail
 * "nomail" are each answered with their own message dialog. A valid mail is recorded by the server
 * with the app id, saved in Preferences, and closes the dialog. submit fills the mail field,
 * presses the positive button and waits for either outcome, and lastMessage reads the newest
 * alert's text.
 */
package sollerix.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration on the start screen: the mail goes to the stand-in, the empty or refused mail is
 * answered with the dialog's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {

	/** Sends the mail and waits for the stand-in's answer: a message, or the dialog closing. */
	private static void submit(RegisterDialog dialog, String mail) throws Exception {
		((TextView) dialog.getDialog().findViewById(R.id.txtMail)).setText(mail);
		// Kept so that the loop can tell when a newer alert, the answer message, has taken its
		// place.
		android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 200 rounds of 25 ms, about five seconds; it ends early once the dialog is removed
		// or a different alert is the latest.
		for (int i = 0; i < 200 && dialog.isAdded() && ShadowAlertDialog.getLatestDialog() == shown; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String lastMessage() {
		// Trimmed so that the comparison with the string resources ignores surrounding whitespace.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().trim();
	}

	@Test
	public void mailIsRegisteredWithTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		// The map path, with its trailing separator, is stored before initialize so it is already
		// in place when the app starts up.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
		// AsyncTask work now runs inline on the thread that submits it, so each request completes
		// during the button press and the loop only has to drain the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		ShadowLooper.idleMainLooper();
		// this app is not a self-guided one, so the start screen does not ask by itself: shown as it shows it
		assertTrue(AppBase.isSelfGuidedReady());
		RegisterDialog dialog = new RegisterDialog();
		dialog.show(start.getFragmentManager(), "Register");
		ShadowLooper.idleMainLooper();
		// the first press shows the mail field
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Counted first so that the check further down holds whatever registrations ServerStub
		// already recorded.
		int before = ServerStub.registrations().size();
		submit(dialog, "");
		assertEquals(app.getString(R.string.msg_email), lastMessage());

		submit(dialog, "nomail");
		assertEquals(app.getString(R.string.msg_registration_nomail), lastMessage());

		submit(dialog, "walker@example.org");
		assertEquals(before + 1, ServerStub.registrations().size());
		// The new registration is appended to the list, so it sits at index before.
		org.json.JSONObject sent = ServerStub.registrations().get(before);
		// Mail and app id are joined with "|" so that one assertion checks both fields.
		assertEquals("walker@example.org|" + AppBase.getAppId(), sent.getString("mail") + "|" + sent.getString("app_id"));
		assertEquals("walker@example.org", Preferences.getInstance().getTopoGuideMail());
		assertTrue(!dialog.isAdded());
	}
}

package sollerix.lib.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.RegisterDialog;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What WebClient hands its callers when the server is down or answers an error, as the
 * registration dialog reads it: the registration fails with its message and the mail field comes
 * back for another try. The body it posts keeps a quoted mail inside one JSON string.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

	private final AtomicBoolean registered = new AtomicBoolean();
	private RegisterDialog dialog;

	@Before
	public void setUp() throws Exception {
		ServerSteps.prepare();
	}

	/** The dialog on its mail field. */
	private void showRegistration() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new RegisterDialog();
		dialog.setListener(() -> registered.set(true));
		dialog.show(host.getFragmentManager(), "Register");
		// The fragment transaction commits asynchronously, so the dialog exists only after the
		// looper runs; the first OK then moves it to its mail field.
		ServerSteps.waitFor(() -> dialog.getDialog() != null);
		ok();
	}

	private void ok() {
		((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	/** Sends a mail; returns the message that answers it, or null once registered. */
	private String send(String mail) throws Exception {
		// The latest alert dialog before sending is kept so that a new one, carrying the error
		// message, can be told apart from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.getDialog().findViewById(R.id.txtMail)).setText(mail);
		ok();
		ServerSteps.waitFor(() -> registered.get() || ShadowAlertDialog.getLatestAlertDialog() != before);
		if (registered.get())
			return null;
		// After a failure the login frame is visible again, ready for another mail.
		assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.frameLogin).getVisibility());
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().trim();
	}

	@Test
	public void serverDownOrErrorFailsTheRegistration() throws Exception {
		String stub = Shared.AppConfig.getServerUrl();
		showRegistration();
		// A closed port and then a missing path give the same failure text; the POST to the
		// missing path is logged but stores no registration.
		Shared.AppConfig.setServerUrl(ServerSteps.closedPort());
		assertEquals("The registration failed", send("hiker@example.org"));
		Shared.AppConfig.setServerUrl(stub + "/old");
		assertEquals("The registration failed", send("hiker@example.org"));
		assertTrue(ServerStub.requests().contains("POST /old/wms/mobileApps/registerAndroid.php"));
		assertTrue(ServerStub.registrations().isEmpty());

		Shared.AppConfig.setServerUrl(stub);
		// A mail containing a quote registers and comes back with the quote intact, so the posted
		// JSON string kept it inside one value.
		assertNull(send("o\"neil@example.org"));
		assertEquals("o\"neil@example.org", ServerStub.registrations().get(0).getString("mail"));
		// the same mail from the same device again
		registered.set(false);
		showRegistration();
		assertEquals("This e-mail address is already registered", send("o\"neil@example.org"));
		assertFalse(registered.get());
	}
}

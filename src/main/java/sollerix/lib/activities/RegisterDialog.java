/*
 * Runs a three-state registration dialog: an info page, a mail form, and a wait page while the
 * request runs. The positive button first moves from the info page to the form and then submits.
 * Submission posts the mail, device id and app id as a JSON string through WebClient, and
 * handleResponse either completes registration or shows an error and returns to the form. Button
 * references are fetched in onStart, after the dialog exists, and the positive button's handler is
 * replaced there so a click does not close the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.net.RequestHeaders;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.util.DeviceInfo;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class RegisterDialog extends DialogFragment {
	/**
	 * Set through setListener. It is notified after a successful registration, once this dialog
	 * has been dismissed.
	 */
	public interface RegisterListener {
		void onRegistered();
	}

	private Activity activity;
	private LinearLayout loginFrame;
	private FrameLayout waitFrame;
	private TextView infoView;
	private TextView mailField;
	private RegisterListener listener;
	private Button positiveButton;
	private Button negativeButton;

	/**
	 * 0 shows the info text, 1 the mail form, and any other value the wait page while the server
	 * request runs.
	 */
	private int state;

	/**
	 * The first press, in state 0, only reveals the form. A press in state 1 sends the
	 * registration. In state 2 the button is disabled until a reply moves back to 1 or closes the
	 * dialog.
	 */
	private void onSubmit() {
		if (state == 0) {
			showVerifyState();
		} else {
			sendRegistration();
		}
	}

	/**
	 * The button fields stay null until onStart, so the setState(0) call in onCreateDialog changes
	 * only visibility. In state 2 both buttons are disabled.
	 */
	private void setState(int state) {
		this.state = state;
		
		if (this.state == 0) {
			infoView.setVisibility(View.VISIBLE);
			loginFrame.setVisibility(View.GONE);
			waitFrame.setVisibility(View.GONE);

			setButtonEnabled(positiveButton, true);
			setButtonEnabled(negativeButton, true);
		} else if (this.state == 1) {
			infoView.setVisibility(View.GONE);
			loginFrame.setVisibility(View.VISIBLE);
			waitFrame.setVisibility(View.GONE);

			setButtonEnabled(positiveButton, true);
			setButtonEnabled(negativeButton, true);
		} else {
			infoView.setVisibility(View.GONE);
			loginFrame.setVisibility(View.GONE);
			waitFrame.setVisibility(View.VISIBLE);

			setButtonEnabled(positiveButton, false);
			setButtonEnabled(negativeButton, false);
		}
	}

	/**
	 * The null check is needed because both buttons are only looked up in onStart.
	 */
	private void setButtonEnabled(Button button, boolean enabled) {
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	/**
	 * An empty or missing body counts as an error. Otherwise the JSON "ret" value picks the
	 * outcome: 1 completes, 0 means no mail, 2 means already registered, and -1 means error. If
	 * parsing or the lookup throws, ret stays -1. Each failure path shows a message and returns to
	 * the form so the user can retry.
	 */
	private void handleResponse(WebResponse response, final String mail) {
		String responseText = response.getBody();
		if ((responseText == null) || (responseText.length() == 0)) {
			showMessage(R.string.msg_registration_error);
			setState(1);
		} else {
			JSONObject json = BaseModel.parseJson(responseText);
			int ret = -1;
			try {
				ret = json.getInt("ret");
			} catch (Exception e) {
			}
			int msgId = 0;
			switch (ret) {
			case 1:
				completeRegistration(mail);
				return;
			case 0:
				msgId = R.string.msg_registration_nomail;
				break;
			case -1:
				msgId = R.string.msg_registration_error;
				break;
			case 2:
				msgId = R.string.msg_registration_double;
				break;
			}
			showMessage(msgId);
			setState(1);
		}

	}

	/**
	 * Resets the self-guided state and stores the mail in preferences before closing, so the
	 * listener already sees the updated preferences.
	 */
	private void completeRegistration(final String mail) {
		AppBase.resetSelfGuided();
		Preferences.getInstance().setTopoGuideMail(mail);

		super.dismiss();
		if (listener != null) {
			listener.onRegistered();
		}
	}

	private void showVerifyState() {
		setState(1);
	}

	/**
	 * Opens a separate message box on top of this dialog. This dialog keeps its current state.
	 */
	private void showMessage(int msgId) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogTitle = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
				super.getString(R.string.app_name));
		// The line breaks around the text add blank space above and below the message.
		new AlertDialog.Builder(activity).setMessage("\n" + super.getString(msgId) + "\n")
				.setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(dialogTitle).show();
	}

	private void sendRegistration() {
		// Only an empty field is rejected here. Any other text is sent and checked by the server.
		final String mail = mailField.getText().toString();
		if (mail.length() == 0) {
			showMessage(R.string.msg_email);
		} else {
			setState(2);

			WebClient client = new WebClient();
			client.setListener(new WebClient.ResponseListener() {
				@Override
				public void onResponse(WebResponse response) {
					handleResponse(response, mail);
				}
			});

			String url = Shared.AppConfig.getServerUrl() + "/wms/mobileApps/registerAndroid.php";
			// Yields, for example, data={"mail":"a@b","device_id":"...","app_id":"..."}. In debug
			// builds, ,"dev":1 is inserted before the closing brace.
			String format =  "data={\"mail\":\"%s\",\"device_id\":\"%s\",\"app_id\":\"%s\"";
			if (DebugConfig.isDebug()) {
				format += ",\"dev\":1";
			}
			format += "}";

			// escape the mail so it cannot break out of its JSON string
			String escapedMail = mail.replace("\\", "\\\\").replace("\"", "\\\"");
									
			//@formatter:off
			String data = String.format(
			  format,
			  escapedMail, DeviceInfo.getUuidString(),AppBase.getAppId());
			//@formatter:on

			RequestHeaders headers = new RequestHeaders();

			// The reply arrives later through the listener set above. Until then the dialog stays
			// in state 2 with both buttons disabled.
			client.send(url, headers, data);
		}
	}

	public void setListener(RegisterListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_register, null);

		infoView = (TextView) view.findViewById(R.id.txtInfo);
		infoView.setText(Html.fromHtml(super
				.getString(R.string.label_register_nofootprint)));
		infoView.setMovementMethod(LinkMovementMethod.getInstance());

		mailField = (TextView) view.findViewById(R.id.txtMail);
		loginFrame = (LinearLayout) view.findViewById(R.id.frameLogin);
		waitFrame = (FrameLayout) view.findViewById(R.id.frameWait);

		// Starts on the info page. Button enabling is applied on the next state change, once
		// onStart has found the buttons.
		setState(0);

		// @formatter:off
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton(R.string.label_register, null);
		builder.setNegativeButton(R.string.label_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RegisterDialog.this.dismiss();
					}
				});
		// Together with the two calls below, this limits closing to the Close button or a
		// successful registration.
		builder.setCancelable(false);
		builder.setCustomTitle(DialogTitles.inflateTitle(inflater,
				R.drawable.ic_launcher, activity.getString(R.string.app_name)));

		// @formatter:on

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Pairs with Shared.lockOrientation in onCreateDialog.
		Shared.lockSensorOrientation(activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();

		// safety check
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// Setting the handler on the real button, rather than passing one to the builder,
			// keeps AlertDialog from dismissing itself on every click.
			positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmit();
				}
			});

			negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		}
	}
}

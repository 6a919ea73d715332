/*
 * Drives one launch of the app in Robolectric and reports what ends up on screen. After
 * Host.prepare and any -Dprefs values, it builds ActivityMain from a launcher or view intent. It
 * then loops at most 20 times: each pass advances the main looper one second and handles one
 * pending event, in this order: a new permission request, a showing alert dialog, the overlay
 * settings screen, or a started activity, which becomes the new front. The loop ends when none is
 * pending. The texts of the front window and any showing dialog are then printed, and both are
 * drawn to PNG files.
 */
package sollerix;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import sollerix.adventures.attiki_demo.ActivityMain;
import sollerix.lib.activities.ActivityMainBase;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the host's part and no more. It starts ActivityMain as the
 * launcher does (or with ACTION_VIEW of -Dfile=PATH), runs the main looper, follows each activity
 * the app starts, grants runtime permissions as a user tapping "allow", and prints the activity in
 * front, its dialog and the texts on screen, and writes target/screen.png.
 * -Dprefs=key=value,... stores values in the app's preferences first (an install used before).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		String prefs = System.getProperty("prefs", "");
		if (!prefs.isEmpty()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
			for (String pair : prefs.split(",")) {
				// The limit of 2 keeps later '=' signs in the value, so "k=a=b" stores "a=b".
				// Values cannot contain commas, and a pair without '=' makes kv[1] throw.
				String[] kv = pair.split("=", 2);
				// The stored type follows the text: "true" or "false" is stored as a boolean, an
				// optional minus with digits as an int, and anything else as a string. For
				// example, "whatsNewVersion=42" stores int 42. A number beyond int range matches
				// the pattern but makes parseInt throw.
				if (kv[1].equals("true") || kv[1].equals("false"))
					editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
				else if (kv[1].matches("-?\\d+"))
					editor.putInt(kv[0], Integer.parseInt(kv[1]));
				else
					editor.putString(kv[0], kv[1]);
			}
			editor.commit();
		}

		String file = System.getProperty("file", "");
		Intent intent = file.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
		// setClass pins the component, so either intent reaches ActivityMain whatever its action.
		intent.setClass(app, ActivityMain.class);
		Activity front = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();

		ShadowActivity.PermissionsRequest granted = null;
		// The limit of 20 passes ends a run in which events keep coming. Because each pass
		// advances the clock one second, posts delayed by up to about 20 seconds get to run.
		for (int step = 0; step < 20; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ShadowActivity shadow = shadowOf(front);
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			// getLastRequestedPermission keeps returning the last request, so the identity check
			// stops one request being answered twice.
			if (request != null && request != granted) {
				granted = request;
				// The permissions are granted in the shadow before the callback, so later
				// permission checks in the app also see them as granted.
				shadow.grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				continue;
			}
			// The launcher's permission and overlay steps: the user taps "allow" (the positive button).
			if (front instanceof ActivityMainBase && ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing()
					&& ((ActivityMainBase) front).getSupportFragmentManager().findFragmentByTag("MapPath") == null) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// The condition above leaves the dialog alone while the MapPath fragment is shown.
				// With no stored map_path, the loop therefore ends with that question on screen.
				continue;
			}
			// The front activity is checked first, then the application, so starts made through
			// the application context are followed too.
			Intent next = shadow.getNextStartedActivity();
			if (next == null)
				next = shadowOf(app).getNextStartedActivity();
			if (next != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
				// The system's overlay settings screen: the user allows drawing over other apps.
				Host.allowOverlays();
				// Delivers RESULT_OK for that intent to the front activity's onActivityResult, as
				// the settings screen would when closed.
				shadow.receiveResult(next, Activity.RESULT_OK, null);
				continue;
			}
			// An empty queue, or an intent without a component, ends the loop.
			if (next == null || next.getComponent() == null)
				break;
			System.out.println("started: " + next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// The new activity becomes front; the previous one is left as it is.
			front = Robolectric.buildActivity(type, next).setup().get();
		}
		// A final idle runs whatever the last pass posted, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("activity in front: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + dialog.getClass().getName());
			collectTexts(dialog.getWindow().getDecorView(), texts);
			// root moves to the dialog window so that a second PNG is written for it below.
			root = dialog.getWindow().getDecorView();
		}
		for (String text : texts)
			System.out.println("text: " + text);
		writePng(front.getWindow().getDecorView(), new File("target/screen.png"));
		// A reference comparison: dialog.png is written only when a showing dialog was found.
		if (root != front.getWindow().getDecorView())
			writePng(root, new File("target/dialog.png"));
	}

	private static void collectTexts(View view, List<String> texts) {
		// An INVISIBLE or GONE view is skipped along with its whole subtree. The rest is visited
		// depth first, in child order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void writePng(View view, File file) throws Exception {
		// A view that was never laid out has width or height 0, and createBitmap rejects that,
		// hence the minimum of 1.
		int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder must already exist; FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getPath());
	}
}

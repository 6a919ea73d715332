/*
 * Launcher base activity that leads the app through runtime permissions, the optional overlay
 * permission and the choice of a map storage path before starting the next screen. onCreate either
 * shows PermissionsDialog or initialises the app and checks the overlay permission. Each path ends
 * in launchNext, which shows the splash and path dialog when no map path is stored, forwards file
 * VIEW intents to the map, or starts ActivityStart or the subclass's getNextActivity. The activity
 * finishes itself once launchNext reports that it started another activity. One request code
 * serves both the permission request and the overlay settings screen; each answer arrives in a
 * different callback.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

public abstract class ActivityMainBase extends FragmentActivity implements PermissionsDialog.Listener {

	private boolean viewShown;
	private PermissionList permissionHelper;
	private final int overlayRequestCode = 10001;

	/**
	 * The map receives the file's path, not the URI, under "FILE_OPEN".
	 */
	private void openFile(Uri uri) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("FILE_OPEN", uri.getPath());
		super.startActivity(intent);
	}

	private void onPathSelected(String path) {
		if (path != null) {
			Preferences.setMapPath(path);
			launchNext();
		}
		super.finish();
	}

	/**
	 * Only ACTION_VIEW intents with the "file" scheme are handled; everything else returns false
	 * so normal startup continues.
	 */
	private boolean handleViewIntent(Intent intent) {
		if (intent == null)
			return false;

		String action = intent.getAction();
		if (action == null || !Intent.ACTION_VIEW.equals(action) || intent.getScheme().compareTo("file") != 0)
			return false;

		this.openFile(intent.getData());
		return true;
	}

	abstract public Class<?> getNextActivity();

	/**
	 * Returns false only when no map path is stored; the activity must then stay open for the path
	 * dialog, so callers finish only on true.
	 */
	private boolean launchNext() {

		if (TextUtils.isEmpty(Preferences.getMapPath2())) {
			this.showSplash();
			return false;
		}

		if (this.handleViewIntent(super.getIntent()))
			return true;

		Class<?> activity;
		// Until setup is done, ActivityStart runs and the first-run flag is set; afterwards the
		// subclass chooses the screen.
		if (Preferences.getInstance().isSetupDone()) {
			AppBase.setFirstRun(false);
			activity = getNextActivity();
		}
		else {
			AppBase.setFirstRun(true);
			activity = ActivityStart.class;
		}

		Intent intent = new Intent(this, activity);
		super.startActivity(intent);
		return true;
	}

	@SuppressLint("NewApi")
	private boolean canDrawOverlays() {
		// Below API 23 the permission is granted at install time, and once the user has declined
		// it the dialog is not shown again.
		return Build.VERSION.SDK_INT < 23 || Preferences.getInstance().isOverlayDeclined() || Settings.canDrawOverlays(this);
	}

	@SuppressLint("NewApi")
	private void showOverlayDialog() {
		View title = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher,
																						super.getString(R.string.app_name));
		AlertDialog dlg = new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_request_system_alerts) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestOverlayPermission();
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onOverlayDeclined();
					}
				})
				.setCustomTitle(title)
				.create();
		// The dialog cannot be dismissed, because only its two buttons continue the startup flow.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	@SuppressLint("NewApi")
	private void requestOverlayPermission() {
		// The settings screen's answer arrives in onActivityResult under overlayRequestCode.
		if (!Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
		            Uri.parse("package:" + this.getPackageName()));
			startActivityForResult(intent, this.overlayRequestCode);
		}
	}

	private void onOverlayDeclined() {
		Preferences.getInstance().setOverlayDeclined(true);
		this.launchNext();
	}

	private void showSplash() {
		if (!this.viewShown) {
			super.setContentView(R.layout.activity_main);
			this.viewShown = true;
		}
		
		// The path dialog appears 500 ms after the splash layout is set.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						showPathDialog();
					}
				});
			}
		}, 500);
	}

	private void showPathDialog() {
		MapPathDialog dlg = new MapPathDialog();
		dlg.setOnPathSelectedListener(new MapPathDialog.OnPathSelectedListener() {
			@Override
			public void onPathSelected(String path) {
				ActivityMainBase.this.onPathSelected(path);
			}
		});
		dlg.show(super.getSupportFragmentManager(), "MapPath");
	}

	@Override
	public void onPermissionsChanged(boolean allDenied) {
		if (!allDenied) {
			AppBase.getInstance().initialize();
			if (!this.launchNext())
				return;
		}
		super.finish();
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfirm() {
		// The answer comes back through onRequestPermissionsResult under the shared request code.
		super.requestPermissions(this.permissionHelper.getDeniedPermissions(), this.overlayRequestCode);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whether or not the overlay was granted, startup continues; a refusal here is not stored
		// as declined.
		if (Build.VERSION.SDK_INT > 22 && requestCode == this.overlayRequestCode) {
			if (!Settings.canDrawOverlays(this)) {
				// overlay permission not granted
			}
			if (launchNext())
				super.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBase.getInstance().reloadPreferences();
		this.permissionHelper = new PermissionList(this);
		if (!this.permissionHelper.isRequestable()) {
			super.setContentView(R.layout.activity_main);
			this.viewShown = true;
			PermissionsDialog dlg = new PermissionsDialog();
			dlg.setPermissions(this.permissionHelper);
			dlg.show(super.getSupportFragmentManager(), "Permissions");
		}
		else {
			AppBase.getInstance().initialize();
			TaskQueue.clear();
			ActivityMap.stopAdventureStatic();
			if (!canDrawOverlays()) {
				super.setContentView(R.layout.activity_main);
				this.viewShown = true;
				this.showOverlayDialog();
			}
			else {
				if (launchNext())
					super.finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null)
			this.handleViewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case overlayRequestCode:
			// Any denied permission ends the activity. Full grant initialises the app and repeats
			// the overlay check used in onCreate.
			this.permissionHelper.onRequestResult(permissions, grantResults);
			if (!this.permissionHelper.isAllGranted()) {
				super.finish();
			}
			else {
				AppBase.getInstance().initialize();
				if (!canDrawOverlays()) {
					this.showOverlayDialog();
				}
				else {
					if (launchNext())
						super.finish();
				}
			}
			break;
		default:
			break;
		}
	}

}

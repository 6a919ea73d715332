/*
 * A started service that shows the help_main panel as a bottom overlay. The panel offers shortcuts
 * to help, adventures and points of interest, plus a show-at-startup checkbox. Each shortcut asks
 * the current ActivityMap, if there is one, to open the matching screen and then dismisses the
 * panel; OK only dismisses. Dismissing stores the checkbox state in Preferences, stops the service
 * and removes the overlay. The view and params are static, so a repeated start reuses the panel
 * already shown.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class StartupScreen extends Service {
	private static boolean running;
	
	private static LinearLayout startupView;
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams layoutParams;

	private CheckBox showAtStartup;

	/**
	 * With no ActivityMap instance, a shortcut only dismisses the panel.
	 */
	private void openInfo() {
		ActivityMap activityMap = ActivityMap.getInstance();
		if (activityMap != null) {
			activityMap.openHelp();
		}
		dismiss();
	}

	private void openActivities() {
		ActivityMap activityMap = ActivityMap.getInstance();
		if (activityMap != null) {
			activityMap.openAdventures();
		}
		dismiss();
	}

	private void openPois() {
		ActivityMap activityMap = ActivityMap.getInstance();
		if (activityMap != null) {
			activityMap.openPois();
		}
		dismiss();
	}

	@SuppressWarnings("deprecation")
	private void ensureWindowManager() {
		if (StartupScreen.windowManager == null) {
			StartupScreen.windowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);
		}
	}

	@SuppressWarnings("deprecation")	
	private void ensureLayoutParams() {
		if (StartupScreen.layoutParams == null) {
			// MATCH_PARENT width with BOTTOM gravity gives a full-width strip at the bottom of the
			// screen, animated with the fade style.
			StartupScreen.layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					PixelFormat.TRANSLUCENT);
			StartupScreen.layoutParams.gravity = Gravity.BOTTOM;
			StartupScreen.layoutParams.windowAnimations = R.style.NotificationFadeDialogAnimation;
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Reads showAtStartup, so onStartCommand must have run first. Every start resets the checkbox
	 * to checked, so the stored preference becomes false only if the user unchecks it before
	 * dismissing.
	 */
	private void dismiss() {
		super.stopSelf();
		Preferences.getInstance().setShowStartUp(showAtStartup.isChecked());
		removeView();
	}
	
	private void removeView() {
		if (startupView != null) {
			StartupScreen.windowManager.removeView(startupView);
		}
		// windowManager is kept for later starts; the params and view are rebuilt.
		StartupScreen.layoutParams = null;
		startupView = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeView();
		// dismiss reaches this point through stopSelf, so running turns false only once the
		// service is destroyed.
		StartupScreen.running = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StartupScreen.running = true;

		ensureWindowManager();
		ensureLayoutParams();

		boolean create = false;
		if (startupView == null) {
			// Only the first start inflates; later starts rebind the same view.
			startupView = (LinearLayout)(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_main, null));
			create = true;
		}
		
		// Listeners are set again on every start, replacing the earlier ones, so clicks call into
		// the latest service instance.
		showAtStartup = ((CheckBox)startupView.findViewById(R.id.chkStartup));
		showAtStartup.setChecked(true);		
		
		((Button)startupView.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				dismiss();								
			}
		});

		((LinearLayout)startupView.findViewById(R.id.frameInfo)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				openInfo();
			}
		});
		
		((LinearLayout)startupView.findViewById(R.id.frameActivities)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				openActivities();
			}
		});
		
		((LinearLayout)startupView.findViewById(R.id.framePois)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				openPois();
			}
		});		
		
		// The view is added only when newly inflated, so a second start does not add it twice.
		if (create) {
			StartupScreen.windowManager.addView(startupView, StartupScreen.layoutParams);
		}

		// START_NOT_STICKY: the panel is not brought back automatically if the process is killed.
		return START_NOT_STICKY;	
	}
		
}

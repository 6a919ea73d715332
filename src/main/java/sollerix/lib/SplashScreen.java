/*
 * A started service that shows the splash layout, with the app name and version, as a system-alert
 * overlay. It removes the overlay and stops itself 7 seconds after the latest start. The view,
 * window manager, params and timer live in static fields, so a repeated start refreshes the texts
 * and restarts the timer instead of adding a second view. removeSplash clears these fields, from
 * both the timer and onDestroy, so the next start inflates afresh.
 */
package sollerix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends Service {
	
	private static RelativeLayout splashView;
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams layoutParams;
	
	private static Handler handler;
	private static Runnable hideRunnable;

	@SuppressWarnings("deprecation")
	private void ensureWindowManager() {
		if (SplashScreen.windowManager == null) {
			SplashScreen.windowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);
		}
	}

	@SuppressWarnings("deprecation")
	private void ensureLayoutParams() {
		if (SplashScreen.layoutParams == null) {
			// TYPE_SYSTEM_ALERT overlays need the draw-over-other-apps permission.
			// FLAG_NOT_FOCUSABLE lets key input go to the window below.
			SplashScreen.layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					PixelFormat.TRANSLUCENT);
			SplashScreen.layoutParams.gravity = Gravity.CENTER | Gravity.CENTER;
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void finishSplash() {
		// Stops the service, then removes the view. The onDestroy that follows calls removeSplash
		// again; it finds splashView null and only resets fields that are already null.
		super.stopSelf();
		removeSplash();
	}
	
	private void removeSplash() {
		if (splashView != null) {
			SplashScreen.windowManager.removeView(splashView);
		}
		// windowManager is not cleared, so a later start reuses it.
		splashView = null;
		SplashScreen.layoutParams = null;
		SplashScreen.hideRunnable = null;
		SplashScreen.handler = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeSplash();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ensureWindowManager();
		ensureLayoutParams();

		boolean create = false;
		// Inflates, and marks for adding, only when no overlay exists; an existing overlay is
		// refreshed in place.
		if (splashView == null) {
			splashView = (RelativeLayout)(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.splash, null));
			create = true;
		}
		
		String appName = getString(R.string.app_name);
		String versionName = "";
	    try {
			// If the package lookup fails, the version label shows empty.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {}
		TextView txtLogo = ((TextView)splashView.findViewById(R.id.txtLogo));
		if (txtLogo != null) {
			txtLogo.setText(appName);
		}
		TextView txtVersion = ((TextView)splashView.findViewById(R.id.txtVersion));
		if (txtVersion != null) {
			txtVersion.setText(versionName);
		}
		final TextView txtClient = ((TextView)splashView.findViewById(R.id.txtClient));
		if (txtClient != null) {
			// INVISIBLE keeps the client label's space in the layout, unlike GONE.
			txtClient.setVisibility(View.INVISIBLE);
		}

		if (create) {
			SplashScreen.windowManager.addView(splashView, SplashScreen.layoutParams);
		}
		
		// Cancels the pending hide from an earlier start so that only the newest timer fires.
		if (SplashScreen.handler != null && SplashScreen.hideRunnable != null) {
			handler.removeCallbacks(SplashScreen.hideRunnable);
		}
		
		// new Handler() binds to the calling thread's looper, here the service's main thread.
		SplashScreen.handler = new Handler();
		SplashScreen.hideRunnable = new Runnable() {
            @Override
            public void run() {
            	finishSplash();
            }
        };
        SplashScreen.handler.postDelayed(SplashScreen.hideRunnable, 7000);

		// With START_NOT_STICKY, the system does not recreate the service after the process is
		// killed, so the splash is not shown again.
		return START_NOT_STICKY;	
	}
		
}

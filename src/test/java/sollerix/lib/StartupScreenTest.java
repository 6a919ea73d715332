/*
 * Tests StartupScreen and SplashScreen, started directly as Robolectric services after
 * Host.prepare, allowed overlays, a stored map_path and AppBase initialization. The views they add
 * are read from the window manager's shadow, so each check counts the overlay windows currently
 * present.
 */
package sollerix.lib;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens drawn over other apps once the overlay permission is granted: the start panel stays
 * until dismissed and stores the "show at start" choice, the splash goes after seven seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

	@Test
	public void overlayPanelAndSplashShowAndGo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		sollerix.Host.allowOverlays();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
				.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE));

		// create followed by startCommand(0, 1) runs onCreate and onStartCommand, and the panel is
		// added at once, with no looper idle needed.
		Robolectric.buildService(StartupScreen.class).create().startCommand(0, 1);
		List<View> shown = windows.getViews();
		assertEquals(1, shown.size());
		((CheckBox) shown.get(0).findViewById(R.id.chkStartup)).setChecked(false);
		// Tapping OK with chkStartup unchecked removes the panel and stores showStartUp as false.
		// The read below defaults to true, so a missing key also fails the test.
		shown.get(0).findViewById(R.id.btnOk).performClick();
		assertEquals(0, windows.getViews().size());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showStartUp", true));

		Robolectric.buildService(SplashScreen.class).create().startCommand(0, 1);
		assertEquals(1, windows.getViews().size());
		// Seven seconds on the main looper lets the splash's delayed removal run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(0, windows.getViews().size());
	}
}

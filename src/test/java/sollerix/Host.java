package sollerix;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingService;
import sollerix.stubs.ServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and Android do around the app, for the start command and the tests: shared
 * storage is mounted, bound services answer with their binder, and the servers' stand-in runs on
 * this machine with the app's server setting pointed at it.
 */
public final class Host {

	private Host() {}

	public static void prepare(Application app) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bind(app, TrackingService.class);
		String base = ServerStub.start();
		Shared.AppConfig.setServerUrl(base);
		Shared.AppConfig.setTileHost(base);
	}

	/** The overlay permission, as a user who allowed it in the system settings. */
	public static void allowOverlays() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	private static void bind(Application app, Class<? extends Service> type) {
		Service service = Robolectric.buildService(type).create().get();
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}
}

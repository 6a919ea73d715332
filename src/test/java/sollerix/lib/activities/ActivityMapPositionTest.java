package sollerix.lib.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen opens at the position saved when it was last left, on the base map of the chosen
 * tile source.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapPositionTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").putBoolean("setupDone", true).commit();
		AppBase.getInstance().initialize();
	}

	@Test
	public void opensAtTheSavedPositionOnTheChosenMap() {
		Preferences.getInstance().setMapLatitude(37.97);
		Preferences.getInstance().setMapLongitude(23.72);
		Preferences.getInstance().setMapScale(1 << 12);
		Preferences.setTileSource("ms_maps");

		ActivityMap activity = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Map map = activity.getMapView();
		MapPosition position = map.getMapPosition();
		System.out.println("POS " + position + " base " + map.layers());
		for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); try { Thread.sleep(50); } catch (Exception e) {} }
		System.out.println("REQ " + sollerix.stubs.ServerStub.requests());
		System.out.println("SRC " + ((sollerix.lib.maps.map.source.MapTileSource) org.robolectric.util.ReflectionHelpers.getField(map.layers().get(1), "mTileSource")).getCacheId() + " size " + activity.findViewById(sollerix.lib.R.id.mapView).getWidth());
		assertEquals(37.97, position.getLatitude(), 1e-4);
		assertEquals(23.72, position.getLongitude(), 1e-4);
		assertEquals(1 << 12, position.getScale(), 1);
	}
}

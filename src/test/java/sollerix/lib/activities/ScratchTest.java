package sollerix.lib.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.adventures.attiki_demo.AdventureServiceAttikiDemo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.tasks.AdventureTaskManager;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.tracking.Tracker;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	@Test
	public void scratch() throws Exception {
		Application app = AdventureJobs.prepare();
		ActivityMap map = AdventureJobs.startMap(null);
		AdventureJobs.downloadList(map);
		Intent service = shadowOf(app).getNextStartedService();
		while (!service.getComponent().getClassName().equals(AdventureServiceAttikiDemo.class.getName()))
			service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AdventureServiceAttikiDemo.class, service).create().startCommand(0, 1).get();
		AdventureJobs.waitFor(() -> !AdventureTaskManager.getInstance().isBusy() && Adventure.extPoisFile(101).exists());
		Intent show = new Intent(app, ActivityMap.class).putExtra("ADVENTURES_SOURCE", 101L);
		final ActivityMap map2 = AdventureJobs.startMap(show);
		final AdventureLayer layer = (AdventureLayer) field(map2, ActivityMap.class, "adventureLayer");
		AdventureJobs.waitFor(() -> field(layer, AdventureLayer.class, "routeLayer") != null);
		System.out.println("drawables " + field(layer, org.oscim.layers.vector.VectorLayer.class, "mDrawables"));
		System.out.println("points " + ((java.util.List) field(layer, AdventureLayer.class, "points")).size());
		Tracker tracker = (Tracker) field(map2, ActivityMap.class, "tracker");
		System.out.println("service bound " + field(tracker, Tracker.class, "service"));
		sollerix.lib.tracking.TrackingService ts = (sollerix.lib.tracking.TrackingService) field(tracker, Tracker.class, "service");
		ts.onStartCommand(new Intent(app, sollerix.lib.tracking.TrackingService.class), 0, 1);
		ts.startService();
		Adventure adv = new Adventure(101);
		tracker.startAdventure(adv, -1);
		System.out.println("current " + tracker.getCurrentAdventure() + " rec " + tracker.isRecording());
		LocationManager lm = (LocationManager) ts.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("same lm " + (lm == app.getSystemService(Context.LOCATION_SERVICE)) + " enabled " + lm.isProviderEnabled("gps"));
		double[][] pos = {{37.9610,23.7982},{37.9604,23.7996},{37.9598,23.8010},{37.9589,23.8022}};
		for (double[] p : pos) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(p[0]); l.setLongitude(p[1]); l.setAccuracy(5); l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos()); l.setAltitude(400);
			shadowOf(lm).simulateLocation(l);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			System.out.println("index " + field(tracker, Tracker.class, "adventureIndex") + " onCourse " + field(tracker, Tracker.class, "onCourse") + " last " + field(tracker, Tracker.class, "lastPoint"));
		}
		ActivityMap.stopAdventureStatic();
		System.out.println("after stop current " + tracker.getCurrentAdventure() + " rec " + tracker.isRecording());
	}
}

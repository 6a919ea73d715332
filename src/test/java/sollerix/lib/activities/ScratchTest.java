package sollerix.lib.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: a downloaded adventure sent to the map (ADVENTURES_SOURCE) is drawn there, and
 * followed with the device's positions until ActivityMap.stopAdventureStatic stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AdventureJobs.prepare();
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void showsTheAdventureOnTheMapAndFollowsIt() throws Exception {
		AdventureJobs.downloadList(AdventureJobs.startMap(null));
		AdventureJobs.runAdventureService(app);

		// The details screen's map button sends the adventure to the map, which draws its track.
		ActivityMap map = AdventureJobs.startMap(new Intent(app, ActivityMap.class).putExtra("ADVENTURES_SOURCE", 101L));
		final AdventureLayer layer = (AdventureLayer) field(map, ActivityMap.class, "adventureLayer");
		AdventureJobs.waitFor(() -> field(layer, AdventureLayer.class, "routeLayer") != null);
		assertEquals(12, ((List<?>) field(layer, AdventureLayer.class, "points")).size());
		assertEquals(1, ((List<?>) field(layer, org.oscim.layers.vector.VectorLayer.class, "mDrawables")).size());

		// Following: the tracking service runs as started, and the tracker records along the adventure.
		Tracker tracker = (Tracker) field(map, ActivityMap.class, "tracker");
		TrackingService service = (TrackingService) field(tracker, Tracker.class, "service");
		Intent start = shadowOf(app).getNextStartedService();
		while (!start.getComponent().getClassName().equals(TrackingService.class.getName()))
			start = shadowOf(app).getNextStartedService();
		service.onStartCommand(start, 0, 1);
		service.startService();
		tracker.startAdventure(new Adventure(101), -1);
		System.out.println("START idx " + field(tracker, Tracker.class, "adventureIndex") + " last " + field(tracker, Tracker.class, "lastPoint") + " svc last " + service.getLastPoint() + " rec " + tracker.isRecording());
		assertEquals(101, tracker.getCurrentAdventure().getTnId());
		assertTrue(tracker.isRecording());

		// The device walks up the first legs, its GPS giving fixes and their precision.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		double[][] walk = { { 37.96097, 23.79823 }, { 37.96042, 23.79962 }, { 37.95983, 23.80098 }, { 37.95893, 23.80222 }, { 37.95803, 23.80348 } };
		for (double[] p : walk) {
			shadowOf(locations).simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(p[0]);
			fix.setLongitude(p[1]);
			fix.setAltitude(400);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("STEP rec " + tracker.isRecording() + " idx " + field(tracker, Tracker.class, "adventureIndex") + " onCourse " + field(tracker, Tracker.class, "onCourse") + " last " + field(tracker, Tracker.class, "lastPoint") + " first " + tracker.getCurrentAdventure().getFirstPoint().getLatitude() + " pts " + tracker.getCurrentAdventure().getPoints().size() + " radii " + Tracker.nearRadius + "/" + Tracker.offRouteRadius);
		}
		// The positions reach the tracker, which keeps following the adventure.
		Location last = (Location) field(tracker, Tracker.class, "lastPoint");
		assertEquals(walk[4][0], last.getLatitude(), 1e-9);
		assertEquals(walk[4][1], last.getLongitude(), 1e-9);
		assertEquals(Tracker.DirectionEnum.Normal, field(tracker, Tracker.class, "direction"));

		ActivityMap.stopAdventureStatic();
		assertFalse(tracker.isRecording());
	}
}

/*
 * Follows one adventure from the downloaded list to the map and through a simulated walk. The
 * map's private layers, its tracker and static lists are read through the field reflection helper,
 * which ActivityLinkPoiTest also uses. The list is downloaded and the adventure service run first,
 * so adventure 101 already has its track, POIs and photos stored when the details screen opens.
 * Each position is fed through the shadow LocationManager, and the main looper is idled two
 * seconds after it. The tracker's course, waypoint index and off-route state can then be read
 * after the loop. The test ends by stopping the adventure, which stops the tracker recording.
 */
package sollerix.lib.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sollerix.lib.R;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.ImageItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.providers.InfoBubble;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.tracking.PoiProximityChecker;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingNotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A downloaded adventure sent to the map (ADVENTURES_SOURCE) is drawn there, and
 * followed with the device's positions (POIs nearby signalled) until ActivityMap.stopAdventureStatic
 * stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapAdventureTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AdventureSteps.prepare();
	}

	/**
	 * Reads a field declared on type, which may be a superclass of owner's class. Pass null as
	 * owner for static fields.
	 */
	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void showsTheAdventureOnTheMapAndFollowsIt() throws Exception {
		ActivityMap first = AdventureSteps.startMap(null);
		sollerix.Host.deliverStarts(app);
		ActivityAdventures list = AdventureSteps.downloadList(first);
		AdventureSteps.runAdventureService(app);

		// The details screen's map button sends the adventure to the map, which draws its track.
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(1);
		final ActivityAdventureDetails details = Robolectric.buildActivity(ActivityAdventureDetails.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The wait ends when frameWait is no longer visible, after the details have loaded.
		AdventureSteps.waitFor(() -> details.findViewById(R.id.frameWait).getVisibility() != View.VISIBLE);
		// A POI of its own, unknown to the POI list, is shown on the map under its name.
		Adventure hymettus = new Adventure(101);
		// ensureLoaded(false) fills the adventure's activities, so the POIs of the first activity
		// can be searched by name.
		hymettus.ensureLoaded(false);
		for (Poi poi : hymettus.getActivities().get(0).getPois())
			if ("Hymettus ridge".equals(poi.getName()))
				details.onPoiSelected(poi);
		ActivityMap named = AdventureSteps.startMap(shadowOf(details).getNextStartedActivity());
		MapPoiDialog shown = (MapPoiDialog) named.getSupportFragmentManager().findFragmentByTag("MapPoi");
		assertEquals("Hymettus ridge", ((TextView) shown.getDialog().findViewById(R.id.txtName)).getText().toString());

		details.findViewById(R.id.imgMap).performClick();
		ActivityMap map = AdventureSteps.startMap(shadowOf(details).getNextStartedActivity());
		final AdventureLayer layer = (AdventureLayer) field(map, ActivityMap.class, "adventureLayer");
		// routeLayer is set once the track is drawn. The track then holds 12 points in one
		// drawable.
		AdventureSteps.waitFor(() -> field(layer, AdventureLayer.class, "routeLayer") != null);
		assertEquals(12, ((List<?>) field(layer, AdventureLayer.class, "points")).size());
		assertEquals(1, ((List<?>) field(layer, org.oscim.layers.vector.VectorLayer.class, "mDrawables")).size());

		// Its start and end flags, POIs (those of its waypoints, then those along its path) and
		// photos as markers over the track.
		final AdventureMarkerLayer2<?> markers = (AdventureMarkerLayer2<?>) field(map, ActivityMap.class, "adventureMarkers");
		// Eleven items in order: the start flag at 0 (37.961), the end flag at 1 (37.941), then
		// the POIs, with the photo at index 10.
		AdventureSteps.waitFor(() -> markers.size() == 11);
		List<?> items = (List<?>) field(markers, AdventureMarkerLayer2.class, "items");
		assertEquals(37.961, ((MarkerItem) items.get(0)).getPoint().getLatitude(), 1e-6);
		assertEquals(37.941, ((MarkerItem) items.get(1)).getPoint().getLatitude(), 1e-6);
		MarkerItem spring = (MarkerItem) items.get(3);
		assertEquals("Kalopoula spring", ((AdventureMarker) spring).getPoi().getName());
		assertTrue(items.get(10) instanceof ImageItem);

		// A tap on the spring's marker opens its bubble for that POI.
		org.oscim.core.Point at = new org.oscim.core.Point();
		map.getMapView().viewport().toScreenPoint(spring.getPoint(), at);
		// Half the map view's width and height are added to the point toScreenPoint returns, to
		// turn it into view coordinates for the tap.
		float x = (float) at.x + map.getMapView().getWidth() / 2, y = (float) at.y + map.getMapView().getHeight() / 2;
		// onGesture returns true when a marker takes the tap.
		assertTrue(markers.onGesture(Gesture.TAP, new AndroidMotionEvent().wrap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))));
		// Idling 300 ms of looper time lets the bubble open before openBubbles is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// openBubbles is a static list on InfoBubble, so it is read with a null owner.
		List<?> open = (List<?>) field(null, InfoBubble.class, "openBubbles");
		assertEquals(1, open.size());
		AdventureBubble bubble = (AdventureBubble) open.get(0);
		assertEquals(37.9581, ((HtmlPoi) field(bubble, AdventureBubble.class, "poiInfo")).getLat(), 1e-6);
		// A POI with no stored page (htmlpois) opens no link screen: the tap only closes the bubble.
		bubble.getView().performClick();
		assertTrue(open.isEmpty());

		// Following: the map's tracker records along the adventure once its service is bound.
		Tracker tracker = (Tracker) field(map, ActivityMap.class, "tracker");
		// The tracker follows adventure 101, the one sent to the map.
		assertEquals(101, tracker.getCurrentAdventure().getTnId());
		assertTrue(tracker.isRecording());

		// Whoever listens for track events hears of the POIs within 20 m (TrackingNotifier offers no
		// registration, so the listener goes straight into its list).
		final List<Integer> poiHits = new ArrayList<Integer>();
		@SuppressWarnings("unchecked")
		List<TrackingNotifier.TrackingListener> listeners = (List<TrackingNotifier.TrackingListener>) field(null, TrackingNotifier.class, "listeners");
		listeners.add(new TrackingNotifier.TrackingListener() {
			public void onTrackSelected(long trackId) {}
			// Only onTrackStyleChanged is used, and its distance argument is recorded as a POI
			// hit.
			public void onTrackStyleChanged(long poiId, int distance) { poiHits.add(distance); }
			public void onPointMoved(long trackId, long pointId) {}
			public void onTrackRemoved(long trackId) {}
		});

		// The check runs at most every 30 s of real time: as in a fresh process, none ran before.
		Field lastCheck = PoiProximityChecker.class.getDeclaredField("lastCheckTime");
		lastCheck.setAccessible(true);
		// Zero sets the last check time to 0, so the 30 s gap has already passed when the first
		// fix arrives.
		lastCheck.set(null, 0L);

		// The device walks up the first legs a few metres off the track, its GPS giving fixes and their precision.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Five fixes moving south-east along the track's first legs.
		double[][] walk = { { 37.96103, 23.79828 }, { 37.96042, 23.79962 }, { 37.95983, 23.80098 }, { 37.95893, 23.80222 }, { 37.95803, 23.80348 } };
		for (double[] p : walk) {
			// The sentence goes in before its fix, so the precision it carries is in place when
			// the fix arrives.
			shadowOf(locations).simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(p[0]);
			fix.setLongitude(p[1]);
			fix.setAltitude(400);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations).simulateLocation(fix);
			// Two seconds of looper time after each fix lets the tracker handle it before the next
			// one comes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// On course, past the first waypoint: the leg from the second to the third point leads on.
		Location last = (Location) field(tracker, Tracker.class, "lastPoint");
		// lastPoint equals the fifth fix, so every fix reached the tracker.
		assertEquals(walk[4][0], last.getLatitude(), 1e-9);
		assertEquals(true, field(tracker, Tracker.class, "onCourse"));
		// adventureIndex 1 with direction Normal: index 0 has been passed and the track is walked
		// in its stored order.
		assertEquals(1, field(tracker, Tracker.class, "adventureIndex"));
		assertEquals(Tracker.DirectionEnum.Normal, field(tracker, Tracker.class, "direction"));
		assertTrue(tracker.isRecording());
		// Kaisariani monastery, some 13 m from the first position.
		assertTrue(poiHits.toString(), !poiHits.isEmpty() && poiHits.get(0) < 20);
		// Cleared here so that later fixes in this test, such as the off-route one, add nothing to
		// poiHits.
		listeners.clear();

		// A sign added from the drawer while following belongs to the adventure and is named after it.
		AdventureSteps.clickDrawer(map, 12);
		Intent toSign = shadowOf(map).getNextStartedActivity();
		assertEquals(101, toSign.getLongExtra("args_adventure_id", 0));
		ActivitySign sign = Robolectric.buildActivity(ActivitySign.class, toSign).setup().get();
		// The sign's default name is the adventure's name followed by " - 1".
		assertEquals("Kaisariani to Hymettus ridge - 1", ((TextView) sign.findViewById(R.id.txtName)).getText().toString());

		// Leaving the route raises the alarm: the dialog, and the vibration the navigation settings ask for.
		Location away = new Location(LocationManager.GPS_PROVIDER);
		// Same longitude as the last fix but 0.0006 degrees, about 67 m, further north.
		away.setLatitude(37.95863);
		away.setLongitude(23.80348);
		away.setAccuracy(5);
		away.setTime(System.currentTimeMillis());
		away.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
		shadowOf(locations).simulateLocation(away);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(true, field(tracker, Tracker.class, "offRoute"));
		// The shadow vibrator reports the last vibration as 500 ms.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Stopping through the static method stops the recording of this same tracker instance.
		ActivityMap.stopAdventureStatic();
		assertFalse(tracker.isRecording());
	}
}

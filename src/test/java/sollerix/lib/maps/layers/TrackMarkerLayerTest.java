/*
 * Saves three waypoints, opens the map screen centred on one of them, and checks which marker a
 * TrackMarkerLayer picks for taps at chosen screen positions. The waypoints go to the adventures
 * database and the map position to Preferences before the activity is built, so both are in place
 * when the layer loads. The layer's listener records picked names separately for taps and for long
 * presses, and the final lists show the order and result of each gesture.
 */
package sollerix.lib.maps.layers;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import sollerix.Host;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved waypoints shown as markers on the map screen: a tap on the screen picks the marker
 * under it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMarkerLayerTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
	}

	/**
	 * Stores one waypoint through WayPoint.save. The visible flag decides whether loadTracks shows
	 * it, which is why the hidden copy at the spring's position is not counted.
	 */
	private static void save(String name, double lat, double lon, boolean visible) {
		WayPoint point = new WayPoint(lat, lon);
		point.setName(name);
		point.setVisible(visible);
		SQLiteDatabase db = Databases.adventuresReadable();
		point.save(db);
		db.close();
	}

	/**
	 * A one-pointer event whose coordinate getters all return the same x and y, standing for a
	 * finished touch at one screen position.
	 */
	private static MotionEvent tapAt(final float x, final float y) {
		return new MotionEvent() {
			public long getTime() { return 0; }
			public int getAction() { return ACTION_UP; }
			public float getX() { return x; }
			public float getY() { return y; }
			public float getX(int i) { return x; }
			public float getY(int i) { return y; }
			public int getPointerCount() { return 1; }
		};
	}

	@Test
	public void aTapPicksTheMarkerUnderIt() {
		save("Spring", 37.9700, 23.7200, true);
		save("Chapel", 37.9730, 23.7240, true);
		save("Hidden", 37.9700, 23.7200, false);
		// the map screen opens centred on the spring
		Preferences.getInstance().setMapLatitude(37.9700);
		Preferences.getInstance().setMapLongitude(23.7200);
		// 1 << 15 is 32768, the scale of zoom 15, which the pixel offsets below depend on.
		Preferences.getInstance().setMapScale(1 << 15);
		ActivityMap activity = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		// Runs the tasks the activity posted while starting, before the map is read.
		shadowOf(Looper.getMainLooper()).idle();
		Map map = activity.getMapView();

		final List<String> taps = new ArrayList<String>();
		final List<String> presses = new ArrayList<String>();
		TrackMarkerLayer<TrackMarkerItem> layer = new TrackMarkerLayer<TrackMarkerItem>(map, new WayPointIcons(activity),
				new TrackMarkerLayer.ItemListener<TrackMarkerItem>() {
					public boolean onTap(int index, TrackMarkerItem item) { taps.add(item.getTrack().getName()); return true; }
					public boolean onLongPress(int index, TrackMarkerItem item) { presses.add(item.getTrack().getName()); return true; }
				});
		layer.loadTracks();
		map.layers().add(layer);
		// Two markers, not three, because the hidden waypoint is left out.
		assertEquals(2, layer.size());

		// The map centre is the spring. At zoom 15 with 256-pixel tiles the world is 8,388,608 px
		// wide, so the chapel's 0.004° of longitude is about 93 px, and its 0.003° of latitude is
		// about 88 px once divided by cos 37.97°.
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		// the screen centre is the spring; a long press there reaches the other callback
		assertTrue(layer.onGesture(Gesture.TAP, tapAt(cx, cy)));
		// A long press five pixels off centre still lands on the spring's marker, so a hit covers
		// more than a single point.
		assertTrue(layer.onGesture(Gesture.LONG_PRESS, tapAt(cx + 5, cy + 5)));
		// the chapel lies 93 px right of and 88 px above the spring at zoom 15
		assertTrue(layer.onGesture(Gesture.TAP, tapAt(cx + 93, cy - 88)));
		// empty ground: nothing picked
		assertFalse(layer.onGesture(Gesture.TAP, tapAt(cx - 120, cy + 120)));

		// Taps reach onTap and long presses reach onLongPress, each with the picked item; the tap
		// on empty ground added nothing.
		assertEquals("[Spring, Chapel]", taps.toString());
		assertEquals("[Spring]", presses.toString());
	}
}

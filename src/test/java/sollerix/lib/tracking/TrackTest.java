/*
 * Checks Track.computeStatistics on four hand-made points and TrackSimplifier.simplify on five.
 * The points are built from android Location objects whose times count whole seconds from a fixed
 * start, so the durations come out exact. The first test also saves the track into the adventures
 * database and reads the stored 3D distance back. Host and AppBase are prepared only at that
 * point, after computeStatistics has already run without them.
 */
package sollerix.lib.tracking;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.database.Databases;

import sollerix.lib.gps.simplify.TrackSimplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The sums a saved track carries, and the simplification applied before it is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/**
	 * Adds seconds × 1000 to a fixed millisecond time, so a value of 60 is one minute after a
	 * value of 0.
	 */
	private static TrackPoint point(double lat, double lon, double alt, long seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setTime(1700000000000L + seconds * 1000);
		return new TrackPoint(location);
	}

	@Test
	public void sumsDistanceClimbAndDescent() throws Exception {
		Track track = new Track();
		track.getPoints().add(point(37.9700, 23.7200, 100, 0));
		// 111 m on and 40 m up: 118 m in 3D.
		track.getPoints().add(point(37.9710, 23.7200, 140, 60));
		// 11 m on and 30 m down: the 3D step is over twice the flat one, so the flat one counts.
		track.getPoints().add(point(37.9711, 23.7200, 110, 120));
		track.getPoints().add(point(37.9721, 23.7200, 110, 180));
		track.computeStatistics(100);
		float step = track.getPoints().get(0).distanceTo(track.getPoints().get(1));
		float small = track.getPoints().get(1).distanceTo(track.getPoints().get(2));
		float last = track.getPoints().get(2).distanceTo(track.getPoints().get(3));
		// The flat distance equals the sum of distanceTo between neighbouring points.
		assertEquals(step + small + last, track.getDistance(), 0.01);
		// The ascent counts only the 100→140 climb (40), the descent only the 140→110 drop (30),
		// and the level 110→110 step adds nothing to either.
		assertEquals(40, track.getAltAsc(), 1e-9);
		assertEquals(30, track.getAltDesc(), 1e-9);
		assertEquals(140, track.getMaxAltitude(), 1e-9);
		assertEquals(100, track.getMinAltitude(), 1e-9);
		// The duration is the 180 s from the first time to the last, and the speed is the distance
		// over those 180 s.
		assertEquals(180, track.getDuration());
		assertEquals(track.getDistance() / 180, track.getSpeed(), 1e-6);

		Host.prepare(RuntimeEnvironment.getApplication());
		AppBase.getInstance().initialize();
		SQLiteDatabase db = Databases.adventuresWritable();
		long id = track.save(db);
		Cursor cursor = db.rawQuery("select distance3d from tracks where _id = ?", new String[] {Long.toString(id)});
		cursor.moveToFirst();
		// The stored 3D sum takes the first step together with its 40 m climb by Pythagoras and
		// adds the other two steps flat, so distance3d exceeds the flat distance only through the
		// first step.
		assertEquals(Math.sqrt(step * step + 40 * 40) + small + last, cursor.getDouble(0), 0.01);
		cursor.close();
		db.close();
	}

	@Test
	public void simplificationKeepsTheEndsAndTheBends() {
		// North 222 m with a point 1 m off the line, then east 176 m with a point on the line.
		TrackPointList points = new TrackPointList();
		points.add(point(37.9700, 23.7200, 0, 0));
		points.add(point(37.9710, 23.72001, 0, 1));
		points.add(point(37.9720, 23.7200, 0, 2));
		points.add(point(37.9720, 23.7210, 0, 3));
		points.add(point(37.9720, 23.7220, 0, 4));
		// With tolerance 10, the north leg's midpoint, about 1 m off its line, is dropped, the
		// corner at the end of that leg stays, and the east leg's midpoint on its line is dropped,
		// which leaves 3 points. assertSame shows that the original objects are returned, not
		// copies.
		TrackPointList result = TrackSimplifier.simplify(10, points);
		assertEquals(3, result.size());
		assertSame(points.get(0), result.get(0));
		assertSame(points.get(2), result.get(1));
		assertSame(points.get(4), result.get(2));

		// Two points and a zero tolerance change nothing.
		TrackPointList two = new TrackPointList();
		two.add(points.get(0));
		two.add(points.get(4));
		// Both lists come back as the very same instance.
		assertSame(two, TrackSimplifier.simplify(10, two));
		assertSame(points, TrackSimplifier.simplify(0, points));
	}
}

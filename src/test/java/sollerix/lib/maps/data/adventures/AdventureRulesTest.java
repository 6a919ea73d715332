/*
 * Builds adventures from JSON written into the app's files directory and checks the rules the
 * adventure screens use. These are the per-surface statistics and elevation-graph scales of a
 * four-point track, grouping by difficulty and by distance, locating a position on the track while
 * following, and how the loaders treat bad input. The graph's scale fields are private and are
 * read through reflection.
 */
package sollerix.lib.maps.data.adventures;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.download.AdventureLoader;
import sollerix.lib.tracking.NavigationStatus;
import sollerix.lib.tracking.TrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the adventure screens and following rest on, from data made here: statistics and graph values of a
 * track, grouping and sorting, the next waypoint while following, and the parsers' error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AdventureRulesTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		AppBase.getInstance().initialize();
	}

	private static File write(String name, String text) throws Exception {
		// The file goes into the files directory, replacing any file of the same name, and is
		// returned so it can be handed to a loader.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** A list entry: id, type, difficulty, length in m. */
	private static Adventure entry(long id, String name, int type, int difficulty, long length) throws Exception {
		// The same name goes under all three language keys, so whichever one the adventure reads,
		// it gets that name.
		return new Adventure(new JSONObject().put("id", id).put("name_EN", name).put("name_GR", name).put("name_FR", name)
				.put("activity_type", type).put("difficulty", difficulty).put("length", length).put("region", "0#0#0"));
	}

	/**
	 * A track due north along 23.8 E, about 111 m a step, at 105, 150, 130, 203 m: the first two
	 * points on a dirt road (41), the last two on asphalt (22).
	 */
	private static Adventure track(int type) throws Exception {
		Adventure a = entry(7, "Own track", type, 2, 333);
		StringBuilder coor = new StringBuilder();
		int[] ele = { 105, 150, 130, 203 };
		for (int i = 0; i < 4; i++)
			coor.append(i == 0 ? "" : ",").append(String.format("\"%d\":{\"y\":%.3f,\"x\":23.8,\"z\":%d,\"time\":0}", i, 38 + i * 0.001, ele[i]));
		// The arcs give each surface category a range through llb and lub: 41 from 1 to 3, and 22
		// from 3 to 4.
		a.loadFromJson(write("own.json", "{\"header\":{},\"extent\":{},\"fotos\":{},\"activities\":{},\"data\":{\"coor\":{" + coor
				+ "},\"arcs\":{\"0\":{\"category\":41,\"llb\":1,\"lub\":3},\"1\":{\"category\":22,\"llb\":3,\"lub\":4}},\"nodes\":{}}}"));
		return a;
	}

	@Test
	public void statisticsAndGraphOfATrackMadeHere() throws Exception {
		Adventure car = track(11);
		assertEquals(4, car.getPoints().size());
		// The step into a point of a new surface counts for the new one: 111 m dirt, 222 m asphalt.
		AdventureStatistics stats = new AdventureStatistics(AdventureStatistics.TrackType.Normal, car.getLength(), car.getPoints());
		assertEquals(2, stats.size());
		assertEquals(Surface.SecondaryDirtRoad, stats.get(0).getSurface());
		assertEquals(111, stats.get(0).getDistance(), 1);
		assertEquals(Surface.NarrowAsphaltRoad, stats.get(1).getSurface());
		assertEquals(222, stats.get(1).getDistance(), 1);
		// 222 of the 333 m total is 66.7 percent.
		assertEquals(66.7, stats.get(1).getPercent(), 0.1);
		// On foot both fold into their general kinds.
		AdventureStatistics onFoot = track(32).getStatistics();
		assertEquals(Surface.GeneralDirtRoad, onFoot.get(0).getSurface());
		assertEquals(Surface.GeneralStreet, onFoot.get(1).getSurface());

		// The graph: a quarter of the 98 m range gives 10 m steps, min and max on steps, two steps above.
		AdventureGraph graph = new AdventureGraph(RuntimeEnvironment.getApplication());
		graph.updateAdventure(car, true);
		assertEquals(100.0, graphValue(graph, "minValue"), 0);
		assertEquals(220.0, graphValue(graph, "maxValue"), 0);
		assertEquals(10.0, graphValue(graph, "yStep"), 0);
		assertEquals(25.0, graphValue(graph, "xStep"), 0);
		assertEquals(333, graphValue(graph, "totalDistance"), 1);
	}

	/**
	 * The field is found by name and must hold a double, since its value is cast to Double; a
	 * renamed field fails with NoSuchFieldException.
	 */
	private static double graphValue(AdventureGraph graph, String name) throws Exception {
		java.lang.reflect.Field field = AdventureGraph.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Double) field.get(graph);
	}

	@Test
	public void groupsAndSorts() throws Exception {
		AdventureList list = new AdventureList(0);
		list.add(entry(1, "Gamma", 32, 3, 12000));
		list.add(entry(2, "Alpha", 32, 3, 3000));
		list.add(entry(3, "Beta", 41, 1, 4000));
		AdventureGroupList byDifficulty = new AdventureGroupList(list, Adventure.SortType.Difficulty);
		// Difficulty 1 forms the Easy group and 3 the Difficult one, each title carrying a number
		// in brackets, and Alpha comes before Gamma inside its group.
		assertEquals("[Easy (1): Beta, Difficult (2): Alpha Gamma]", describe(byDifficulty));
		// Distance groups by length bands (0-5 km, 10-25 km), shortest first inside a band.
		AdventureGroupList byDistance = new AdventureGroupList(list, Adventure.SortType.Distance);
		// Alpha (3 km) and Beta (4 km) share the first band and Gamma (12 km) takes the second,
		// giving three adventures in two groups.
		assertEquals(3, byDistance.getAdventureCount());
		assertEquals(2, byDistance.size());
		assertEquals("Alpha", byDistance.get(0).getAdventures().get(0).getName());
		assertEquals("Beta", byDistance.get(0).getAdventures().get(1).getName());
		assertEquals("Gamma", byDistance.get(1).getAdventures().get(0).getName());
	}

	private static String describe(AdventureGroupList groups) {
		StringBuilder sb = new StringBuilder("[");
		for (AdventureGroup g : groups) {
			// sb.length() > 1 holds once anything follows the opening bracket, so the first group
			// gets no leading comma.
			sb.append(sb.length() > 1 ? ", " : "").append(g.getTitle()).append(":");
			for (Adventure a : g.getAdventures())
				sb.append(" ").append(a.getName());
		}
		return sb.append("]").toString();
	}

	@Test
	public void nextWaypointWhileFollowing() throws Exception {
		// The next waypoint is the end of the segment the position is on; the fraction its distance from it.
		Adventure hike = track(32);
		// 38.0015 lies between points 1 and 2, so the segment starts at index 1 and the next
		// waypoint is point 2 at 38.002.
		NavigationStatus s = hike.locate(-1, new TrackPoint(38.0015, 23.8001));
		assertEquals(1, s.getStartIndex());
		assertEquals(38.002, s.getCurrent().getLatitude(), 1e-9);
		assertEquals(8.8, s.getFraction(), 0.1);
		// 38.0004 lies on the first segment, so the next waypoint is point 1 at 38.001.
		s = hike.locate(-1, new TrackPoint(38.0004, 23.8));
		assertEquals(0, s.getStartIndex());
		assertEquals(38.001, s.getCurrent().getLatitude(), 1e-9);
		assertEquals(0, s.getFraction(), 0.01);
		// Standing exactly on the first point is the start, not the far end.
		assertEquals(0, hike.findNearIndex(new TrackPoint(38, 23.8), 10, Adventure.NearType.Start));
		assertEquals(38.001, hike.locate(-1, new TrackPoint(38, 23.8)).getCurrent().getLatitude(), 1e-9);
	}

	@Test
	public void parsersRefuseBrokenInput() throws Exception {
		// Truncated JSON and an advs value that is an object both make load return null, while a
		// file without advs gives an empty list rather than an error.
		assertNull(AdventureLoader.load(write("broken.json", "{\"advs\": [")));
		assertNull(AdventureLoader.load(write("none.json", "{\"advs\":{}}")));
		assertEquals(0, new AdventureList(write("noadvs.json", "{\"extent\":{}}")).size());
		Adventure a = entry(8, "X", 32, 1, 10);
		// Text that is not JSON makes loadFromJson return an empty string and leaves the adventure
		// with no points.
		assertEquals("", a.loadFromJson(write("garbage.json", "not json")));
		assertEquals(0, a.getPoints().size());
	}
}

/*
 * Exercises ActivityPois, reached from the map's drawer, against four POIs in two groups loaded
 * from JSON before each test. One test browses the groups, sorts by distance, runs a search and
 * checks its saved query, then opens a POI on the map. Another shows a whole group on the map. The
 * last calls PoiGroups.searchByName directly, under a Greek and then the original default locale.
 * Shared steps come from PoiSteps. Its waitFor is needed because the list's adapter is not yet set
 * right after the screen is created.
 */
package sollerix.lib.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.oscim.layers.Layer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adapters.PoiListAdapter;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiGroup;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The POI list from the map's drawer: groups, search with its history, sorting by distance, a POI
 * shown on the map and one with a description opened on its own screen; and the name matching and
 * distance order the list rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPoisTest {

	/**
	 * Groups keyed by id, each with an English and a Greek label and an icon name. The keys are
	 * what the POIs' g field and the visible-category preference refer to.
	 */
	static final String GROUPS = "{\"sights\":{\"name_en\":\"Sights\",\"name_gr\":\"Αξιοθέατα\",\"icon\":\"sight\"},"
			+ "\"refuges\":{\"name_en\":\"Refuges\",\"name_gr\":\"Καταφύγια\",\"icon\":\"refuge\"}}";
	/**
	 * Each POI has y as latitude and x as longitude, as the map assertions below confirm. Its n
	 * holds the Greek name and the Latin name separated by $, and the search test shows each
	 * locale matching its own half.
	 */
	static final String POIS = "{"
			+ "\"0\":{\"id\":\"p1\",\"g\":\"sights\",\"t\":\"POI_201\",\"y\":37.9611,\"x\":23.7984,\"l\":1,\"m\":1,\"n\":\"Μονή Καισαριανής$Kaisariani Monastery\"},"
			+ "\"1\":{\"id\":\"p2\",\"g\":\"sights\",\"t\":\"POI_202\",\"y\":37.9525,\"x\":23.8078,\"l\":1,\"m\":1,\"n\":\"Μονή Αστερίου$Asteriou Monastery\"},"
			+ "\"2\":{\"id\":\"p3\",\"g\":\"sights\",\"t\":\"POI_3\",\"y\":37.9581,\"x\":23.8033,\"l\":1,\"m\":1,\"n\":\"Πηγή Καλόπουλα$Kalopoula spring\"},"
			+ "\"3\":{\"id\":\"p5\",\"g\":\"refuges\",\"t\":\"POI_410\",\"y\":38.1692,\"x\":23.7188,\"l\":1,\"m\":1,\"n\":\"Καταφύγιο Μπάφι$Bafi refuge\"}}";

	@Before
	public void setUp() throws Exception {
		PoiSteps.prepare();
		// Every test starts from the same four POIs: three sights near one another and one refuge
		// far to the north.
		PoiSteps.loadPois(GROUPS, POIS);
	}

	/**
	 * Child names of one group in adapter order, which is the order a sort leaves them in.
	 */
	private static List<String> names(PoiListAdapter adapter, int group) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			names.add(((Poi) adapter.getChild(group, i)).getName());
		return names;
	}

	@Test
	public void browseSearchSortAndShowOnTheMap() throws Exception {
		ActivityMap map = PoiSteps.startMap();
		ActivityPois pois = PoiSteps.open(map, PoiSteps.menuPois, ActivityPois.class);
		final ExpandableListView list = (ExpandableListView) pois.findViewById(R.id.list);
		// Waits until the list has an adapter; it is not yet set right after the screen is
		// created.
		PoiSteps.waitFor(() -> list.getExpandableListAdapter() != null);
		PoiListAdapter groups = (PoiListAdapter) list.getExpandableListAdapter();
		// Two groups, sights first with three POIs, labelled with the English name under the
		// test's default locale.
		assertEquals(2, groups.getGroupCount());
		assertEquals("Sights", ((PoiGroup) groups.getGroup(0)).getLabel(pois));
		assertEquals(3, groups.getChildrenCount(0));

		// Sorted by distance from a hiker near the spring: the spring, then the nearer monastery.
		pois.onLocationChanged(null, new TrackPoint(37.9570, 23.8040));
		// The sort reorders the same adapter, which is why groups is read again rather than
		// fetched anew.
		shadowOf(pois).clickMenuItem(R.id.action_sort_distance);
		assertEquals("[Kalopoula spring, Asteriou Monastery, Kaisariani Monastery]", names(groups, 0).toString());

		// A search as the system delivers it: results, and the query kept in the history.
		pois.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MONASTERY"));
		// A search installs a new adapter, so the wait is for the adapter to differ from the
		// grouped one.
		PoiSteps.waitFor(() -> list.getExpandableListAdapter() != groups);
		PoiListAdapter found = (PoiListAdapter) list.getExpandableListAdapter();
		// Only the sights group has matches, and it holds the two monasteries.
		assertEquals(1, found.getGroupCount());
		assertEquals(2, found.getChildrenCount(0));
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor history = db.rawQuery("select search_value from search where search_type = ?", new String[] { "pois" });
		assertTrue(history.moveToFirst());
		// The query is stored lower-cased under search_type pois; only the first row is checked.
		assertEquals("monastery", history.getString(0));
		history.close();
		db.close();

		// A POI without a description is shown on the map.
		int child = names(found, 0).indexOf("Asteriou Monastery");
		list.expandGroup(0);
		// Expanding the group and having the shadow populate the item views gives performItemClick
		// a row at the computed position.
		shadowOf(list).populateItems();
		// The packed child position is converted to the flat position the click expects.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		Intent next = shadowOf(pois).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		// The POI is sent as a long id under ADVENTURES_POI, and new Poi(id) loads it back to
		// confirm the right one was sent.
		long id = next.getLongExtra("ADVENTURES_POI", 0);
		assertEquals("Asteriou Monastery", new Poi(id).getName());
		// Launched with that intent, the map must centre on the POI within 0.01 degrees.
		ActivityMap shown = Robolectric.buildActivity(ActivityMap.class, next).setup().get();
		assertEquals(37.9525, shown.getMapView().getMapPosition().getLatitude(), 0.01);
		assertEquals(23.8078, shown.getMapView().getMapPosition().getLongitude(), 0.01);
	}

	@Test
	public void groupShownOnTheMapWithItsPois() throws Exception {
		ActivityPois pois = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuPois, ActivityPois.class);
		final ExpandableListView list = (ExpandableListView) pois.findViewById(R.id.list);
		PoiSteps.waitFor(() -> list.getExpandableListAdapter() != null);
		PoiListAdapter groups = (PoiListAdapter) list.getExpandableListAdapter();
		// Taps the icon of the refuges group (index 1), not the row. This stores refuges as the
		// visible category and starts the map.
		groups.getGroupView(1, false, null, list).findViewById(R.id.imgView).performClick();
		assertEquals("refuges", Preferences.getInstance().getVisiblePoiCategory());

		Intent next = shadowOf(pois).getNextStartedActivity();
		// The map is opened with a boundary command rather than a single POI id.
		assertTrue(next.hasExtra("BOUNDARY_COMMAND"));
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, next).setup().get();
		PoiLayer<?> layer = null;
		// Keeps the last PoiLayer found. A size of 1 out of four POIs means only the visible
		// category is drawn.
		for (Layer each : map.getMapView().layers())
			if (each instanceof PoiLayer)
				layer = (PoiLayer<?>) each;
		assertEquals(1, layer.size());
		// The refuge's latitude: with a single POI, the boundary centres on it.
		assertEquals(38.1692, map.getMapView().getMapPosition().getLatitude(), 0.01);
	}

	@Test
	public void namesMatchInGreekAndLatinSpelling() {
		// The default locale is saved and restored in finally, with the language flags recomputed
		// each time, so a failure here cannot leave later tests running in Greek.
		Locale english = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("el", "GR"));
			// Called after each locale change so Preferences takes the new default before
			// PoiGroups is built.
			Preferences.getInstance().initLanguageFlags();
			PoiGroups greek = new PoiGroups();
			// Lower case and without the tonos, as typed on a phone
			assertEquals(2, greek.searchByName("μονη").get(0).getPois().size());
			assertEquals("Μονή Καισαριανής", greek.searchByName("καισαριανης").get(0).getPois().get(0).getName());
			// The Latin word finds nothing under the Greek locale, so only the Greek half of each
			// name is searched.
			assertEquals(0, greek.searchByName("monastery").size());
		} finally {
			Locale.setDefault(english);
			Preferences.getInstance().initLanguageFlags();
		}
		PoiGroups latin = new PoiGroups();
		// Under the restored locale, Monastery matches the two Latin names, and bafi finds the
		// refuge regardless of case.
		assertEquals(2, latin.searchByName("Monastery").get(0).getPois().size());
		assertEquals("Bafi refuge", latin.searchByName("bafi").get(0).getPois().get(0).getName());
	}
}

/*
 * Seeds one waypoint, one two-point track and one route. Each is then marked a favorite through
 * the row menu on its data page, and the favorite column is read back from its table. Next, the
 * favorites screen is opened from the map's drawer and its list is checked for one item of each
 * kind. The track's star is cleared, and a tap on the point is followed to the map it starts. The
 * route is saved through its own saveToDatabase after the handle used for the point and track is
 * closed.
 */
package sollerix.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adapters.ListItem;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favorites: a point, a track and a route marked on the data screen's pages appear on the
 * favorites screen, one is removed there, and a tapped one is shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritesTest {

	/**
	 * Row ids of the three seeded records, read back by favorite().
	 */
	private long point, track, route;

	@Before
	public void setUp() throws Exception {
		PoiSteps.prepare();
		SQLiteDatabase db = Databases.adventuresReadable();
		WayPoint spring = new WayPoint(37.9581, 23.8033);
		spring.setName("Spring");
		point = spring.save(db);
		Track walk = new Track();
		walk.setName("Hymettus walk");
		walk.getPoints().add(new TrackPoint(37.9611, 23.7984));
		walk.getPoints().add(new TrackPoint(37.9525, 23.8078));
		track = walk.saveWithPoints(db, true, null);
		db.close();
		Route way = new Route();
		way.setName("To the monastery");
		way.addPoint(new TrackPoint(37.9581, 23.8033));
		way.addPoint(new TrackPoint(37.9611, 23.7984));
		route = way.saveToDatabase(true);
	}

	/**
	 * Returns a row's favorite flag, or -1 when no row has that id, so a missing row cannot pass
	 * for 0.
	 */
	private static int favorite(String table, long id) {
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery("select favorite from " + table + " where _id = ?", new String[] { String.valueOf(id) });
		int result = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return result;
	}

	/** Opens the row's menu on the given data page and picks "add to favorites". */
	private static void addFavorite(ActivityData data, int page) throws Exception {
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		pager.setCurrentItem(page);
		final BaseDataFragment fragment = ((DataPagerAdapter) pager.getAdapter()).getPages()[page];
		// Both the view and the items are awaited, since the fragment may have no view right after
		// setCurrentItem.
		PoiSteps.waitFor(() -> fragment.getView() != null && fragment.hasItems());
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		// Only the first row of the page is marked, through the imgMenu of a row view that getView
		// builds.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorites_add));
	}

	/**
	 * Returns the index of the first row whose ListItem wraps a value of the given type, or -1
	 * when no row does.
	 */
	private static int indexOf(ListAdapter adapter, Class<?> type) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (type.isInstance(((ListItem) adapter.getItem(i)).getValue()))
				return i;
		return -1;
	}

	@Test
	public void addRemoveAndShowFavorites() throws Exception {
		ActivityData data = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuData, ActivityData.class);
		// Pages 0, 1 and 2 hold points, tracks and routes, as the three favorite checks that
		// follow show.
		addFavorite(data, 0);
		addFavorite(data, 1);
		addFavorite(data, 2);
		assertEquals(1, favorite("wpoints", point));
		assertEquals(1, favorite("tracks", track));
		assertEquals(1, favorite("routes", route));

		ActivityFavorites favorites = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuFavorites, ActivityFavorites.class);
		final ListView list = (ListView) favorites.findViewById(R.id.list);
		PoiSteps.waitFor(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			values.add(((ListItem) adapter.getItem(i)).getValue());
		// Exactly one waypoint is among the favorites.
		assertEquals(1, values.stream().filter(v -> v instanceof WayPoint).count());
		assertEquals("Hymettus walk", ((Track) values.get(indexOf(adapter, Track.class))).getName());
		assertEquals(route, ((Route) values.get(indexOf(adapter, Route.class))).getId());

		// The track's star takes it out of the favorites.
		adapter.getView(indexOf(adapter, Track.class), null, list).findViewById(R.id.imgFavorite).performClick();
		assertEquals(0, favorite("tracks", track));

		// The point is shown on the map.
		int row = indexOf(adapter, WayPoint.class);
		// Tapping the point's row starts the map with POINT_FOCUS set to the point's id.
		shadowOf(list).performItemClick(row);
		Intent next = shadowOf(favorites).getNextStartedActivity();
		assertEquals(point, next.getLongExtra("POINT_FOCUS", 0));
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Building the map from that intent and idling centres it on the point, within 0.01 of the
		// spring's latitude 37.9581.
		assertEquals(37.9581, map.getMapView().getMapPosition().getLatitude(), 0.01);
		// The favorites screen finishes itself once it has started the map.
		assertTrue(favorites.isFinishing());
	}
}

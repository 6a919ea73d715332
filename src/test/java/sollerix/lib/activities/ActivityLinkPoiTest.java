/*
 * Loads the POI groups and POIs shared with ActivityPoisTest, then parses and saves one HTML
 * description for POI p1, which gives p1 its own screen. The first test follows p1 from the POI
 * list to ActivityLinkPoi and from there to favorites, a nearby list and the map. The second test
 * routes from a set position to p1. It then follows the chosen route through its save, its drawing
 * on the map and its rename on the data screen. Each step builds the next activity from the intent
 * that getNextStartedActivity returns.
 */
package sollerix.lib.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.database.PoiList;
import sollerix.lib.maps.data.adapters.ListItem;
import sollerix.lib.maps.data.adapters.PoiListAdapter;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.maps.data.lists.RoutesFragment;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.net.ServerSteps.count;

/**
 * A POI with a description, linked to it by its id: the POI list opens it on its own screen, which
 * marks it a favorite and shows it on the map, and routes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLinkPoiTest {

	@Before
	public void setUp() throws Exception {
		PoiSteps.prepare();
		PoiSteps.loadPois(ActivityPoisTest.GROUPS, ActivityPoisTest.POIS);
		PoiList descriptions = new PoiList();
		// The ids start_p1 and end_p1 enclose the part taken for POI p1. Its h3 text is the name
		// asserted later on the POI's screen.
		descriptions.parseHtml("<div id=\"start_p1\"><h3>Kaisariani Monastery</h3><p>Monastery of the 11th century.</p>"
				+ "<p class=\"f\"><a href=\"poi://23.7984/37.9611\">Kaisariani</a></p><br id=\"end_p1\">", false);
		// saveAll writes the parsed description so that ActivityLinkPoi can read p1's text later.
		descriptions.saveAll();
	}

	/** The POI's own screen, opened as the POI list opens it. */
	private static ActivityLinkPoi openLink(Intent intent) throws Exception {
		final ActivityLinkPoi link = Robolectric.buildActivity(ActivityLinkPoi.class, intent).setup().get();
		final TextView name = (TextView) link.findViewById(R.id.txtName);
		// The name is filled in after setup, so the wait ends when the text view is no longer
		// empty.
		PoiSteps.waitFor(() -> name.getText().length() > 0);
		return link;
	}

	/**
	 * Returns the favorite flag of the pois row with that tn_id, or -1 when there is no such row.
	 */
	private static int favorite(String tnId) {
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery("select favorite from pois where tn_id = ?", new String[] { tnId });
		int result = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return result;
	}

	@Test
	public void describedPoiOpensItsScreenBecomesFavoriteAndShowsOnTheMap() throws Exception {
		ActivityPois pois = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuPois, ActivityPois.class);
		final ExpandableListView list = (ExpandableListView) pois.findViewById(R.id.list);
		PoiSteps.waitFor(() -> list.getExpandableListAdapter() != null);
		PoiListAdapter adapter = (PoiListAdapter) list.getExpandableListAdapter();
		int child = 0;
		// Searches group 0 for p1's child index, since the test does not rely on the order of the
		// children.
		while (!"p1".equals(((Poi) adapter.getChild(0, child)).getTnId()))
			child++;
		// The group must be expanded before its child has a flat list position to click.
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		Intent next = shadowOf(pois).getNextStartedActivity();
		assertEquals(ActivityLinkPoi.class.getName(), next.getComponent().getClassName());
		// The POI is passed by its tn id in the poi_id extra.
		assertEquals("p1", next.getStringExtra("poi_id"));

		final ActivityLinkPoi link = openLink(next);
		assertEquals("Kaisariani Monastery", ((TextView) link.findViewById(R.id.txtName)).getText().toString());

		// The star on the POI's screen sets its pois row's favorite column to 1, after which the
		// favorites screen lists a Poi item.
		link.findViewById(R.id.imgFavorites).performClick();
		assertEquals(1, favorite("p1"));
		ActivityFavorites favorites = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuFavorites, ActivityFavorites.class);
		final ListView rows = (ListView) favorites.findViewById(R.id.list);
		PoiSteps.waitFor(() -> rows.getAdapter() != null);
		ListAdapter items = rows.getAdapter();
		boolean listed = false;
		for (int i = 0; i < items.getCount(); i++)
			listed |= ((ListItem) items.getItem(i)).getValue() instanceof Poi;
		assertTrue(listed);

		// Near it, within the 2 km the screen starts with: the spring and the other monastery, not
		// the POI itself nor the refuge 23 km away.
		link.findViewById(R.id.imgNearMe).performClick();
		Intent near = shadowOf(link).getNextStartedActivity();
		// The near-me button starts ActivityFavorites with is_near set. Here that screen is built
		// from the intent rather than from the drawer.
		assertTrue(near.getBooleanExtra("is_near", false));
		ActivityFavorites nearby = Robolectric.buildActivity(ActivityFavorites.class, near).setup().get();
		final ListView nearRows = (ListView) nearby.findViewById(R.id.list);
		PoiSteps.waitFor(() -> nearRows.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nearRows.getAdapter().getCount(); i++)
			if (((ListItem) nearRows.getAdapter().getItem(i)).getValue() instanceof Poi)
				names.add(((Poi) ((ListItem) nearRows.getAdapter().getItem(i)).getValue()).getTnId());
		// Only the two in range are listed, p3 before p2.
		assertEquals("[p3, p2]", names.toString());

		link.findViewById(R.id.imgMap).performClick();
		Intent map = shadowOf(link).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		// The map intent carries the POI's row id in ADVENTURES_POI, and new Poi(long) loads it
		// back to tn id p1.
		assertEquals("p1", new Poi(map.getLongExtra("ADVENTURES_POI", 0)).getTnId());
		assertTrue(link.isFinishing());
	}

	/**
	 * Routing from the POI's screen: RouteDialogFragment asks RouteRequester for the alternatives
	 * from the POI to where the user stands, lists them and fetches the chosen one; the route is
	 * parsed, saved, drawn on the map, listed on the data screen and edited there.
	 */
	@Test
	public void routeToThePoiIsChosenSavedAndDrawnOnTheMap() throws Exception {
		// The route source and the current position, stamped with the current time, are set before
		// the POI's screen opens.
		Preferences.getInstance().setRouteSource(Route.RouteSource.SolleRix);
		TrackPoint here = new TrackPoint(37.9800, 23.7300);
		here.setTime(System.currentTimeMillis());
		AppBase.setTrackPoint(here);
		final ActivityLinkPoi link = openLink(new Intent(RuntimeEnvironment.getApplication(), ActivityLinkPoi.class).putExtra("poi_id", "p1"));
		link.findViewById(R.id.imgNavigation).performClick();
		PoiSteps.waitFor(() -> link.getFragmentManager().findFragmentByTag("Routes") != null);
		RouteDialogFragment dialog = (RouteDialogFragment) link.getFragmentManager().findFragmentByTag("Routes");
		final ListView list = (ListView) ((AlertDialog) dialog.getDialog()).findViewById(R.id.list);
		PoiSteps.waitFor(() -> list.getAdapter() != null);
		// Six rows in the dialog's list. Row 1 is the shortest alternative, which the test picks
		// next.
		assertEquals(6, list.getAdapter().getCount());
		Route shortest = (Route) list.getAdapter().getItem(1);
		assertEquals(Route.RouteType.Shortest, shortest.getType());
		assertTrue(shortest.getLength() > 6000 && shortest.getDuration() > 0);
		// The recorded request carries the POI's longitude 23.7984, written with five decimals, as
		// lon1.
		assertTrue(ServerStub.requests().toString().contains("nav_length.php?height=0000&notols=0&lon1=23.79840"));

		shadowOf(list).performItemClick(1);
		// The pick closes the route dialog and a new alert dialog takes its place. Waiting for
		// both keeps the test from pressing the old dialog's buttons.
		PoiSteps.waitFor(() -> !dialog.isAdded() && ShadowAlertDialog.getLatestAlertDialog() != dialog.getDialog());
		// Asked whether to download the route's tiles first: "No" opens the map on the route.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This started intent is the map's, carrying the saved route's id in ROUTE_COMMAND.
		Intent open = shadowOf(link).getNextStartedActivity();
		assertTrue(link.isFinishing());
		// count runs the query on the database: one visible row with route_type 1, and more than
		// ten stored points.
		assertEquals(1, count("select count(*) from routes where visible = 1 and route_type = 1"));
		assertTrue(count("select count(*) from routepoints") > 10);

		// A restart reads the route back from the table; the map opens and draws it: one line
		// through the stored points, in the colour of its type.
		Route.current = null;
		// new Route(id) reads the route from the table. Its name ends with a space and the POI's
		// name.
		Route saved = new Route(open.getLongExtra("ROUTE_COMMAND", 0));
		assertTrue(saved.getName().endsWith(" Kaisariani Monastery"));
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, open).setup().get();
		// The map opens within 0.01 of latitude 37.97, between the start at 37.98 and the POI at
		// 37.9611.
		assertEquals(37.97, map.getMapView().getMapPosition().getLatitude(), 0.01);
		// field reads private members by reflection through the helper in
		// ActivityMapAdventureTest.
		TrackLayer drawn = (TrackLayer) ActivityMapAdventureTest.field(map, ActivityMap.class, "routePathLayer");
		// loadPoints fills the route's point list, so its size can be compared with the drawn
		// layer's points.
		saved.loadPoints();
		assertEquals(saved.getPoints().size(), ((List<?>) ActivityMapAdventureTest.field(drawn, TrackLayer.class, "points")).size());
		// mDrawables is declared on VectorLayer, so the lookup names that class. One drawable
		// means the route is drawn as a single line.
		assertEquals(1, ((List<?>) ActivityMapAdventureTest.field(drawn, org.oscim.layers.vector.VectorLayer.class, "mDrawables")).size());
		assertEquals(Route.RouteType.Shortest.getColor(), ActivityMapAdventureTest.field(drawn, TrackLayer.class, "color"));

		// The data screen lists it; RouteSettingsDialog renames it in the table.
		RoutesFragment page = (RoutesFragment) ((DataPagerAdapter) ((ViewPager) PoiSteps.open(map, PoiSteps.menuData,
				ActivityData.class).findViewById(R.id.pager)).getAdapter()).getPages()[2];
		PoiSteps.waitFor(() -> page.hasItems());
		// showRouteDialog is called directly with the saved route and index 0, instead of through
		// a row.
		page.showRouteDialog(saved, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shown.findViewById(R.id.txtName)).setText("Kaisariani walk");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh Route read by id shows that the new name reached the table.
		assertEquals("Kaisariani walk", new Route(saved.getId()).getName());
	}
}

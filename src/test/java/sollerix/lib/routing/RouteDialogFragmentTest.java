package sollerix.lib.routing;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.maps.data.lists.RoutesFragment;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.net.ServerJobs;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.net.ServerJobs.waitFor;

/**
 * Routing from the app's start: RouteDialogFragment asks RouteRequester for the alternatives, lists
 * them, fetches the chosen one; the route is parsed, saved and opened on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDialogFragmentTest {

	private Application app;
	private ActivityMap map;

	@Before
	public void setUp() throws Exception {
		app = ServerJobs.prepare();
		map = Robolectric.buildActivity(ActivityMap.class).setup().get();
	}

	/** The user stands at "to" now; the dialog routes from the POI at "from". */
	private RouteDialogFragment showDialog(double fromLat, double fromLon, double toLat, double toLon) {
		TrackPoint here = new TrackPoint(toLat, toLon);
		here.setTime(System.currentTimeMillis());
		AppBase.setTrackPoint(here);
		Poi poi = new Poi(fromLat, fromLon);
		poi.setName("Kaisariani");
		RouteDialogFragment dialog = new RouteDialogFragment();
		dialog.setPoi(poi);
		dialog.show(map.getFragmentManager(), "Routes");
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int count(String sql) {
		SQLiteDatabase db = Databases.adventuresReadable();
		int n = (int) DatabaseUtils.longForQuery(db, sql, null);
		db.close();
		return n;
	}

	@Test
	public void alternativesAreListedAndTheChosenRouteIsSavedAndShown() throws Exception {
		Preferences.getInstance().setRouteSource(Route.RouteSource.SolleRix);
		RouteDialogFragment dialog = showDialog(37.9600, 23.8000, 37.9800, 23.7300);
		final ListView list = (ListView) ((AlertDialog) dialog.getDialog()).findViewById(sollerix.lib.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(6, list.getAdapter().getCount());
		Route shortest = (Route) list.getAdapter().getItem(1);
		assertEquals(Route.RouteType.Shortest, shortest.getType());
		assertTrue(shortest.getLength() > 6000 && shortest.getDuration() > 0);
		assertTrue(ServerStub.requests().toString().contains("nav_length.php?height=0000&notols=0&lon1=23.80000000001"));

		shadowOf(list).performItemClick(1);
		waitFor(() -> !dialog.isAdded());
		assertEquals(1, count("select count(*) from routes where visible = 1"));
		assertEquals(1, count("select count(*) from routes where visible = 1 and route_type = 1"));
		assertTrue(count("select count(*) from routepoints") > 10);

		// A restart reads the route back from the table; the map opens it, the data screen lists it.
		Route.current = null;
		Route saved = Route.findVisible();
		assertNotNull(saved);
		assertTrue(saved.getName().endsWith(" Kaisariani"));
		assertEquals(37.96, saved.getBounds().getMinLatitude(), 0.01);
		Intent open = new Intent(app, ActivityMap.class).putExtra("ROUTE_COMMAND", saved.getId());
		ActivityMap reopened = Robolectric.buildActivity(ActivityMap.class, open).setup().get();
		assertEquals(37.97, reopened.getMapView().getMapPosition().getLatitude(), 0.01);
		// ... and draws it: one line through the route's stored points, in the colour of its type.
		TrackLayer drawn = (TrackLayer) field(reopened, ActivityMap.class, "routePathLayer");
		saved.loadPoints();
		assertEquals(saved.getPoints().size(), ((java.util.List<?>) field(drawn, TrackLayer.class, "points")).size());
		assertEquals(1, ((java.util.List<?>) field(drawn, org.oscim.layers.vector.VectorLayer.class, "mDrawables")).size());
		assertEquals(Route.RouteType.Shortest.getColor(), field(drawn, TrackLayer.class, "color"));

		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		RoutesFragment page = (RoutesFragment) ((DataPagerAdapter) ((android.support.v4.view.ViewPager)
				data.findViewById(sollerix.lib.R.id.pager)).getAdapter()).getPages()[2];
		waitFor(() -> page.hasItems());
		assertTrue(page.hasItems());

		// RouteSettingsDialog from the routes page renames the route in the table.
		page.showRouteDialog(saved, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.TextView) shown.findViewById(sollerix.lib.R.id.txtName)).setText("Kaisariani walk");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kaisariani walk", new Route(saved.getId()).getName());
	}

	@Test
	public void openRouteServiceAndYoursAsTheSettingsSelectThem() throws Exception {
		for (Route.RouteSource source : new Route.RouteSource[] { Route.RouteSource.OpenRouteService, Route.RouteSource.Yours }) {
			Preferences.getInstance().setRouteSource(source);
			int routes = count("select count(*) from routes");
			RouteDialogFragment dialog = showDialog(37.9600, 23.8000, 37.9800, 23.7300);
			ListView list = (ListView) ((AlertDialog) dialog.getDialog()).findViewById(sollerix.lib.R.id.list);
			assertEquals(Route.RouteType.Hiking, list.getAdapter().getItem(2));
			shadowOf(list).performItemClick(2);
			waitFor(() -> !dialog.isAdded());
			assertEquals(routes + 1, count("select count(*) from routes"));
			Route route = Route.findVisible();
			assertEquals(Route.RouteType.Hiking, route.getType());
			assertTrue(source + " length " + route.getLength(), route.getLength() > 6000);
			route.loadPoints();
			assertTrue(route.getPoints().size() > 10);
			// The route runs from where the user stands to the POI.
			assertEquals(37.98, route.getPoints().get(0).getLatitude(), 1e-4);
			assertEquals(37.96, route.getBounds().getMinLatitude(), 0.01);
		}
		assertTrue(ServerStub.requests().toString().contains("routepref=Pedestrian"));
		assertTrue(ServerStub.requests().toString().contains("v=foot"));
	}

	/** Records what the requester reports. */
	private static class Listener implements RouteRequester.RouteListener {
		boolean done;
		Route route;
		RouteList routes;
		public void onRequestSent() {}
		public void onProgress(int pct) {}
		public void onRouteReady(Route r) { route = r; done = true; }
		public void onRoutesReady(RouteList r) { routes = r; done = true; }
	}

	@Test
	public void noAnswerErrorStatusAndNoRouteAreReported() throws Exception {
		// An error status (the stand-in knows no such path), then no answer at all.
		for (String server : new String[] { ServerStub.baseUrl() + "/missing?", ServerJobs.closedPort() }) {
			Shared.AppConfig.setServerUrl(server);
			final Listener listener = new Listener();
			new RouteRequester(listener).requestAlternatives(new TrackPoint(37.96, 23.8), new TrackPoint(37.98, 23.73), 500, true);
			waitFor(() -> listener.done);
			assertNull(listener.routes);
			Route route = new Route(Route.RouteType.Fastest, new TrackPoint(37.96, 23.8), new TrackPoint(37.98, 23.73));
			route.setSource(Route.RouteSource.SolleRix);
			final Listener single = new Listener();
			new RouteRequester(single).fetchRoute(route);
			waitFor(() -> single.done);
			assertNull(single.route);
		}

		// Start and end the same: every alternative has length 0, so the dialog finds no route.
		Shared.AppConfig.setServerUrl(ServerStub.baseUrl());
		Preferences.getInstance().setRouteSource(Route.RouteSource.SolleRix);
		int routes = count("select count(*) from routes");
		RouteDialogFragment dialog = showDialog(37.9600, 23.8000, 37.9600, 23.8000);
		waitFor(() -> !dialog.isAdded());
		assertFalse(dialog.isAdded());
		assertEquals(routes, count("select count(*) from routes"));
	}
}

/*
 * Checks routing from the settings to stored routes, and how RouteRequester reports failures. A
 * source is chosen through the navigation settings page. The route dialog for a POI is then shown
 * with the user's position set in AppBase; choosing a type sends the request, and once the dialog
 * leaves, one row has been added to the routes table. The Listener records what the requester
 * returns, so failures show up as null results.
 */
package sollerix.lib.routing;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.ServerSteps;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceNavigation;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.net.ServerSteps.count;
import static sollerix.lib.net.ServerSteps.waitFor;

/**
 * The routing services the settings offer, and the errors RouteRequester reports. The route to a
 * POI from its screen is ActivityLinkPoiTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDialogFragmentTest {

	private Application app;
	private ActivityMap map;

	@Before
	public void setUp() throws Exception {
		app = ServerSteps.prepare();
		map = Robolectric.buildActivity(ActivityMap.class).setup().get();
	}

	/** The user stands at "to" now; the dialog routes from the POI at "from". */
	private RouteDialogFragment showDialog(double fromLat, double fromLon, double toLat, double toLon) {
		// The user's position is built from toLat/toLon and the POI from fromLat/fromLon; the
		// first test shows the route starting at the user's position.
		TrackPoint here = new TrackPoint(toLat, toLon);
		here.setTime(System.currentTimeMillis());
		AppBase.setTrackPoint(here);
		Poi poi = new Poi(fromLat, fromLon);
		poi.setName("Kaisariani");
		RouteDialogFragment dialog = new RouteDialogFragment();
		dialog.setPoi(poi);
		dialog.show(map.getFragmentManager(), "Routes");
		// Idling lets the fragment commit and the dialog appear before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Settings, navigation page: the route source list, tapped at the given source. */
	private void chooseInSettings(Route.RouteSource source) throws Exception {
		Intent intent = new Intent(app, ActivityPreference.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceNavigation.class.getName());
		ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		RouteSelector selector = (RouteSelector) page.findPreference("routeSource");
		// DialogPreference.onClick() is protected, so it is called by reflection to open the
		// selector's list as a user tap would.
		java.lang.reflect.Method click = DialogPreference.class.getDeclaredMethod("onClick");
		click.setAccessible(true);
		click.invoke(selector);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by the source's numeric code as a string, the value the list holds;
		// the summary then shows the chosen label.
		for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
			if (list.getListView().getAdapter().getItem(i).equals(Integer.toString(source.getCode())))
				shadowOf(list).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(source.getLabel(), selector.getSummary());
	}

	@Test
	public void openRouteServiceAndYoursAsTheSettingsSelectThem() throws Exception {
		for (Route.RouteSource source : new Route.RouteSource[] { Route.RouteSource.OpenRouteService, Route.RouteSource.Yours }) {
			chooseInSettings(source);
			// Rows are counted before each request so that exactly one new row per source can be
			// checked.
			int routes = count("select count(*) from routes");
			RouteDialogFragment dialog = showDialog(37.9600, 23.8000, 37.9800, 23.7300);
			ListView list = (ListView) ((AlertDialog) dialog.getDialog()).findViewById(sollerix.lib.R.id.list);
			// Position 2 of the dialog's list is the hiking type; clicking it starts the request,
			// and the dialog removes itself when the request is done.
			assertEquals(Route.RouteType.Hiking, list.getAdapter().getItem(2));
			shadowOf(list).performItemClick(2);
			waitFor(() -> !dialog.isAdded());
			assertEquals(routes + 1, count("select count(*) from routes"));
			Route route = Route.findVisible();
			assertEquals(Route.RouteType.Hiking, route.getType());
			// The source goes into the message so that a failure names the service.
			assertTrue(source + " length " + route.getLength(), route.getLength() > 6000);
			route.loadPoints();
			assertTrue(route.getPoints().size() > 10);
			// The route runs from where the user stands to the POI.
			assertEquals(37.98, route.getPoints().get(0).getLatitude(), 1e-4);
			// The minimum latitude is near the POI's 37.96, the south end, while the first point
			// is at the user's 37.98.
			assertEquals(37.96, route.getBounds().getMinLatitude(), 0.01);
		}
		// Each service received the hiking choice in its own parameter form.
		assertTrue(ServerStub.requests().toString().contains("routepref=Pedestrian"));
		assertTrue(ServerStub.requests().toString().contains("v=foot"));
	}

	/** Records what the requester reports. */
	private static class Listener implements RouteRequester.RouteListener {
		/**
		 * done turns true when either ready callback runs, even with null, which is how a failed
		 * request is detected.
		 */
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
		for (String server : new String[] { ServerStub.baseUrl() + "/missing?", ServerSteps.closedPort() }) {
			// Both servers fail, and each time the alternatives and the single route must finish
			// with null results; waitFor times out if no callback comes.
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
		// The dialog closes itself and the routes table keeps its count, because no route was
		// stored.
		assertEquals(routes, count("select count(*) from routes"));
	}
}

/*
 * Compares route lengths from the SolleRix alternatives request, and from OpenRouteService and
 * YOURS single-route fetches, with the straight distance between two fixed points. Each request is
 * asynchronous. The test polls its listener until a result arrives, then checks the length to
 * within 1% and checks the route's bounds.
 */
package sollerix.lib.routing;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.net.ServerSteps;
import sollerix.lib.tracking.TrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The route length means metres whichever service gave it: the SolleRix alternatives, and the
 * OpenRouteService and YOURS routes, for the fastest (straight) route between two points.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRequesterTest {

	/**
	 * TO lies north and east of FROM, so FROM gives the bounds' minimum latitude and TO gives the
	 * maximum.
	 */
	private static final TrackPoint FROM = new TrackPoint(37.9610, 23.7982);
	private static final TrackPoint TO = new TrackPoint(38.0497, 23.8649);

	private static class Listener implements RouteRequester.RouteListener {
		Route route;
		RouteList routes;
		public void onRequestSent() {}
		public void onProgress(int pct) {}
		public void onRouteReady(Route r) { route = r; }
		public void onRoutesReady(RouteList r) { routes = r; }
	}

	@Before
	public void setUp() throws Exception {
		ServerSteps.prepare();
	}

	@Test
	public void everyServiceGivesTheLengthInMetres() throws Exception {
		float[] straight = new float[1];
		// distanceBetween gives the ellipsoid distance in metres, the value each route length must
		// match to within 1%.
		Location.distanceBetween(FROM.getLatitude(), FROM.getLongitude(), TO.getLatitude(), TO.getLongitude(), straight);

		final Listener alternatives = new Listener();
		new RouteRequester(alternatives).requestAlternatives(FROM, TO, 0, false);
		ServerSteps.waitFor(() -> alternatives.routes != null);
		// Six alternatives come back with the fastest first, and its length is compared with the
		// straight distance.
		assertEquals(6, alternatives.routes.size());
		assertEquals(Route.RouteType.Fastest, alternatives.routes.get(0).getType());
		assertEquals(straight[0], alternatives.routes.get(0).getLength(), straight[0] * 0.01);

		for (Route.RouteSource source : new Route.RouteSource[] { Route.RouteSource.OpenRouteService, Route.RouteSource.Yours }) {
			final Listener listener = new Listener();
			Route route = new Route(Route.RouteType.Fastest, FROM, TO);
			route.setSource(source);
			new RouteRequester(listener).fetchRoute(route);
			// waitFor polls until the listener holds a route, so a service that never answers
			// makes the test time out.
			ServerSteps.waitFor(() -> listener.route != null);
			assertEquals(source, listener.route.getSource());
			assertEquals(source.getLabel(), straight[0], listener.route.getLength(), straight[0] * 0.01);
			assertNotNull(listener.route.getBounds());
			assertEquals(FROM.getLatitude(), listener.route.getBounds().getMinLatitude(), 1e-4);
			assertEquals(TO.getLatitude(), listener.route.getBounds().getMaxLatitude(), 1e-4);
		}
	}
}

/*
 * Feeds hand-made routing answers through RouteParser for three sources and checks the points,
 * length, duration and bounds left on the Route. Every case goes through parse(), which builds a
 * fresh Route between two fixed points, sets its source, lets RouteParser.createParser pick a
 * parser for that route, parses the answer and then applies the bounds. The assertions only read
 * the Route afterwards. Broken or truncated answers are expected to leave the route with no
 * points, not to throw.
 */
package sollerix.lib.routing.parsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import static org.junit.Assert.assertEquals;

/**
 * The routing parsers' rules on answers made here: points, length, duration, bounds, and what a
 * broken answer leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {

	/**
	 * The parser is made from the route, so the source has to be set first. applyBounds runs after
	 * parse so that the bounds reflect what parsing found.
	 */
	private static Route parse(Route.RouteSource source, String answer) {
		Route route = new Route(Route.RouteType.Fastest, new TrackPoint(37.9, 23.7), new TrackPoint(38.0, 23.8));
		route.setSource(source);
		RouteParser parser = RouteParser.createParser(route);
		parser.parse(answer);
		parser.applyBounds();
		return route;
	}

	@Test
	public void solleRixReadsExtentsMultiplierAndDeltas() {
		Route route = parse(Route.RouteSource.SolleRix, "<tml><route><extentleft>23.7</extentleft><extentright>23.8</extentright>"
				+ "<extenttop>38.0</extenttop><extentbottom>37.9</extentbottom><multiplier>0.001</multiplier>"
				+ "<XYZM>23.7#37.9#100 10#20#5 bad 5#x 10#20</XYZM></route></tml>");
		// "bad" has one part and is skipped; "5#x" does not parse and is skipped, yet both count as deltas' tokens.
		assertEquals(3, route.getPoints().size());
		// The first token is the absolute start (23.7, 37.9, 100). The delta "10#20#5" has its
		// longitude and latitude scaled by the 0.001 multiplier and its altitude added as is:
		// 23.7+0.010=23.71, 37.9+0.020=37.92 and 100+5=105.
		assertEquals(23.71, route.getPoints().get(1).getLongitude(), 1e-9);
		assertEquals(37.92, route.getPoints().get(1).getLatitude(), 1e-9);
		assertEquals(105, route.getPoints().get(1).getAltitude(), 1e-9);
		// The last token "10#20" is applied on top of the second point, not on top of the skipped
		// tokens: 37.92+0.020=37.94.
		assertEquals(37.94, route.getPoints().get(2).getLatitude(), 1e-9);
		// The lowest latitude equals both the extentbottom value and the start point's latitude.
		assertEquals(37.9, route.getBounds().getMinLatitude(), 1e-9);
		assertEquals(23.8, route.getBounds().getMaxLongitude(), 1e-9);

		// A bad extent ends the parse before the coordinates; no answer leaves the route empty.
		assertEquals(0, parse(Route.RouteSource.SolleRix, "<tml><extentleft>west</extentleft><XYZM>23.7#37.9</XYZM></tml>").getPoints().size());
		assertEquals(0, parse(Route.RouteSource.SolleRix, "").getPoints().size());
		// An answer cut off inside the coordinates also leaves no points.
		assertEquals(0, parse(Route.RouteSource.SolleRix, "<tml><XYZM>23.7#37.9").getPoints().size());
	}

	@Test
	public void openRouteServiceReadsDistanceTimeBoxAndGeometry() {
		Route route = parse(Route.RouteSource.OpenRouteService, "<xls:XLS xmlns:xls=\"x\" xmlns:gml=\"g\"><xls:RouteSummary>"
				+ "<xls:TotalTime>PT1H25M30S</xls:TotalTime><xls:TotalDistance uom=\"M\" value=\"12345.5\"/>"
				+ "<xls:BoundingBox><gml:pos>23.7 37.9</gml:pos><gml:pos>23.8 38.0</gml:pos></xls:BoundingBox></xls:RouteSummary>"
				+ "<xls:RouteGeometry><gml:LineString><gml:pos>23.7 37.9</gml:pos><gml:pos>0 37.95</gml:pos><gml:pos>23.8 38.0</gml:pos>"
				+ "</gml:LineString></xls:RouteGeometry></xls:XLS>");
		// The length is the TotalDistance value attribute, taken unchanged in metres.
		assertEquals(12345.5, route.getLength(), 1e-9);
		// The position with a zero longitude is dropped.
		assertEquals(2, route.getPoints().size());
		assertEquals(38.0, route.getPoints().get(1).getLatitude(), 1e-9);
		// BoundingBox positions are read longitude first, then latitude, the same as the geometry:
		// "23.7 37.9" gives minimum latitude 37.9.
		assertEquals(37.9, route.getBounds().getMinLatitude(), 1e-9);
		assertEquals(23.8, route.getBounds().getMaxLongitude(), 1e-9);
		// A truncated XLS document leaves the route empty.
		assertEquals(0, parse(Route.RouteSource.OpenRouteService, "<xls:XLS><broken").getPoints().size());
	}

	@Test
	public void yoursReadsKmlCoordinatesDistanceAndTime() {
		Route route = parse(Route.RouteSource.Yours, "<kml><Document><distance>12.5</distance><traveltime>900</traveltime>"
				+ "<coordinates>\n23.7,37.9\n23.75,37.95\nnonsense\n23.8,38.0\n</coordinates></Document></kml>");
		// The distance 12.5 is scaled by 1000 to give 12500 for the length, while traveltime is
		// kept unchanged as the duration.
		assertEquals(12500, route.getLength(), 1e-9);
		assertEquals(900, route.getDuration());
		// The "nonsense" line is skipped, so three of the four lines become points.
		assertEquals(3, route.getPoints().size());
		assertEquals(37.9, route.getBounds().getMinLatitude(), 1e-9);
		assertEquals(38.0, route.getBounds().getMaxLatitude(), 1e-9);
		// A bad travel time ends the parse before the coordinates that follow.
		assertEquals(0, parse(Route.RouteSource.Yours, "<kml><traveltime>soon</traveltime><coordinates>23.7,37.9</coordinates></kml>").getPoints().size());
	}
}

package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Event-driven parser for the YOURS route reply. Text is collected only inside coordinates,
 * description, distance and traveltime elements, and the route's bounds are built from the points
 * it accepts.
 */
public class YoursRouteLoader extends RouteParser {
	
	boolean capturing = false;
	private StringBuilder text = new StringBuilder();
	/**
	 * The bounds start at the opposite extremes so the first accepted point sets both min and max.
	 * If no point is accepted, applyBounds passes these inverted extremes unchanged.
	 */
	private double maxLat = -Double.MAX_VALUE;
	private double minLat = Double.MAX_VALUE;
	private double maxLon = -Double.MAX_VALUE;
	private double minLon = Double.MAX_VALUE;

	private Route route = null;
	
	YoursRouteLoader(Route route) {
		this.route = route;
		
		this.route.setSource(Route.RouteSource.Yours);
	}
	
	/**
	 * Parses the coordinates string returned by the server
	 * @param buf A string containing the coordinates, separated by newline characters
	 */	
	private void parseCoordinates(String buf) {
		if (buf!=null) {
			// Blank or one-field lines produced by the split are ignored by addCoordinate.
			String[] arr=buf.split("\n");
			for (String pt : arr) {
				addCoordinate(pt.trim());
			}
		}
	}
	
	/**
	 * Parses a coordinate string received from the server and adds it to the route as a TrackPoint
	 * @param pt String containing the longitude comma latitude pair
	 */
	private void addCoordinate(String pt) {
		double lat,lon;
		// The server sends longitude first, so "14.3781,50.0759" gives lat 50.0759 and lon
		// 14.3781. A line with fewer than two fields is skipped.
		String[] ptArr = pt.split(",");
		
		if (ptArr.length>=2) {
			lat = parseDouble(ptArr[1]);
			// A value of exactly 0.0 on either axis drops the point, so it neither extends the
			// bounds nor reaches the route.
			if (lat == 0.0) return;
			
			lon = parseDouble(ptArr[0]);
			if (lon == 0.0) return;
			
			if (lat > maxLat) 
				maxLat = lat;
			if (lat < minLat) 
				minLat = lat;
			if (lon > maxLon) 
				maxLon = lon;
			if (lon < minLon) 
				minLon = lon;

			route.addPoint(new TrackPoint(lat,lon));
		}
	}
	
	@Override
	public String buildUrl(Route route) {
		
		// The YOURS service URL looks something like this:
		// http://www.yournavigation.org/api/dev/route.php?flat=50.0759&flon=14.3781&tlat=50.1545&tlon=14.4535
		
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// Six fixed fraction digits in the US locale always give a dot separator, e.g. 50.0759
		// becomes "50.075900".
		nf.setMaximumFractionDigits(6);
		nf.setMinimumFractionDigits(6);
		
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.yournavigation.org/api/dev/route.php");
		sb.append("?flat=").append(nf.format(route.getFrom().getLatitude()));
		sb.append("&flon=").append(nf.format(route.getFrom().getLongitude()));
		sb.append("&tlat=").append(nf.format(route.getTo().getLatitude()));
		sb.append("&tlon=").append(nf.format(route.getTo().getLongitude()));
		// Only Hiking maps to foot and every other type to motorcar. fast=1 is sent only for
		// Fastest.
		sb.append("&v=").append( route.getType() == Route.RouteType.Hiking ? "foot" : "motorcar");
		sb.append("&fast=").append(route.getType() == Route.RouteType.Fastest ? "1" : "0");
		sb.append("&layer=mapnik");
		sb.append("&instructions=1");
		sb.append("&lang=").append(Locale.getDefault().getLanguage());
		
		return sollerix.lib.Shared.AppConfig.applyTileHost(String.format(sb.toString(), (Object[])null));
	}

	@Override
	public void applyBounds() {
		route.setBounds(new GeoBoundingBox(minLat, minLon, maxLat, maxLon));
	}

	@Override
	public void onStartTag(String name) {
		if (name.equalsIgnoreCase("coordinates")) {
			capturing = true;
		}
		if (name.equalsIgnoreCase("description")) {
			capturing = true;
		}
		if (name.equalsIgnoreCase("distance")) {
			capturing = true;
		}
		if (name.equalsIgnoreCase("traveltime")) {
			capturing = true;
		}
	}

	@Override
	protected void onAttribute(String tag, String name, String value) {
	}

	@Override
	public void onEndTag(String name) {
		if (name.equalsIgnoreCase("coordinates")) {
			parseCoordinates(text.toString());
		}
		if (name.equalsIgnoreCase("description")) {
		}
		if (name.equalsIgnoreCase("distance")) {
			// Double.parseDouble and Integer.parseInt throw NumberFormatException on empty or
			// malformed text. A fractional traveltime such as "12.5" also throws. YOURS gives the
			// distance in km; the route keeps its length in metres.
			route.setLength(Double.parseDouble(text.toString()) * 1000);
		}
		if (name.equalsIgnoreCase("traveltime")) {
			route.setDuration(Integer.parseInt(text.toString()));
		}
		
		// Cleared after every end tag, tracked or not, so text from one element never carries into
		// the next.
		text.setLength(0);
		capturing = false;
	}

	@Override
	public void onText(String value) {
		if (capturing) {
			text.append(value);
		}		
	}	
}

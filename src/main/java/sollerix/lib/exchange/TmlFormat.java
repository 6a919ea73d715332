/*
 * Plugs the TML format into ExchangeFormat. write hands the tracks to ExchangeWriter, and read
 * parses the XML and converts every vertex from grid metres to WGS84 degrees through one shared
 * CoordinateConverter. Reading fills the caller's lists in a fixed order, all tracks first, then
 * routes, then waypoints, whatever their order in the file. A vertex outside the grid is dropped
 * rather than treated as an error.
 */
package sollerix.lib.exchange;

import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.signs.SignList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the TML document ExchangeWriter writes: POLYLINE elements become tracks, ADVENTURE
 * elements routes and SIGNPOST positions waypoints. Vertices are "x#y#altitude#pdop#time" in grid
 * metres (EPSG:2100), separated by commas.
 */
public class TmlFormat extends ExchangeFormat
{
	private CoordinateConverter projector = new CoordinateConverter();

	@Override
	protected String getFormatName()
	{
		return "TML";
	}

	@Override
	public String write(File dir, TrackList tracks, WayPointList waypoints, String name)
	{
		// As for KML, the output folder comes from getDirectory. The writer has no waypoint
		// element, so only the tracks are written.
		File file = new File(getDirectory(this), ExchangeFile.TML.toFileName(name));
		ExchangeWriter writer = new ExchangeWriter(ExchangeFile.TML);
		// Returns the absolute path of the written file on success and null when export reports
		// failure.
		return writer.export(file, new AdventureList(0), tracks, new SignList()) ? file.getAbsolutePath() : null;
	}

	/**
	 * The text of the element's first direct child with the given tag, or "" when there is none.
	 */
	private static String childText(Element element, String tag)
	{
		// Only direct children are searched, so a tag nested deeper is not found. Example:
		// <POLYLINE><NAME> a </NAME></POLYLINE> gives "a".
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (tag.equals(child.getNodeName()))
			{
				return child.getTextContent().trim();
			}
		}
		return "";
	}

	/**
	 * Turns one vertex into a point in WGS84 degrees; a vertex outside the grid gives null.
	 */
	private TrackPoint toPoint(String vertex)
	{
		// Fields 0 and 1 are x and y and field 2 the altitude; the pdop and time fields are not
		// read. A vertex inside the grid with fewer than three fields, or any non-number, throws,
		// and the catch in read then ends the whole read.
		String[] fields = vertex.trim().split("#");
		CoordinateConverter.LatLon latLon = projector.gridToWgs84(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]));
		if (latLon == null)
		{
			return null;
		}
		TrackPoint point = new TrackPoint(latLon.latitude, latLon.longitude);
		point.setAltitude(Double.parseDouble(fields[2]));
		return point;
	}

	private List<TrackPoint> toPoints(String vertices)
	{
		List<TrackPoint> points = new ArrayList<>();
		for (String vertex : vertices.split(","))
		{
			// Blank parts from doubled or trailing commas are skipped, so "a,,b" yields at most
			// two points.
			TrackPoint point = vertex.trim().length() > 0 ? toPoint(vertex) : null;
			if (point != null)
			{
				points.add(point);
			}
		}
		return points;
	}

	@Override
	public void read(InputStream stream, TrackList tracks, WayPointList waypoints, RouteList routes)
	{
		try
		{
			Document doc = super.parseXml(stream);
			if (doc != null)
			{
				// getElementsByTagName finds these tags at any depth, in document order.
				NodeList list = doc.getElementsByTagName("POLYLINE");
				for (int i = 0; i < list.getLength(); i++)
				{
					Element element = (Element) list.item(i);
					Track track = new Track();
					track.setName(childText(element, "NAME"));
					// SYMBOL field 4 is the colour as blue-green-red without alpha, field 6 the
					// width.
					String[] symbol = childText(element, "SYMBOL").split("#");
					// The alpha byte is forced to fully opaque. SYMBOL needs at least seven
					// #-separated integer fields; fewer, or a non-integer, throw and stop the
					// read.
					track.setColor(0xff000000 | swapRedBlue(Integer.parseInt(symbol[4])));
					track.setWidth(Integer.parseInt(symbol[6]));
					track.getPoints().addAll(toPoints(childText(element, "VERTICES")));
					track.computeStatistics(0.0f);
					tracks.add(track);
				}
				list = doc.getElementsByTagName("ADVENTURE");
				for (int i = 0; i < list.getLength(); i++)
				{
					Element element = (Element) list.item(i);
					Route route = new Route();
					route.setName(childText(element, "NAME"));
					for (TrackPoint point : toPoints(childText(element, "VERTICES")))
					{
						route.addPoint(point);
					}
					// Bounds are set once all points are added, so they cover the whole route.
					route.setBounds(route.getComputedBounds());
					routes.add(route);
				}
				list = doc.getElementsByTagName("SIGNPOST");
				for (int i = 0; i < list.getLength(); i++)
				{
					Element element = (Element) list.item(i);
					TrackPoint point = toPoint(childText(element, "POS"));
					if (point != null)
					{
						// The altitude is cut to an int, so 123.9 becomes 123.
						WayPoint waypoint = new WayPoint(point.getLatitude(), point.getLongitude(), (int) point.getAltitude());
						waypoint.setName(childText(element, "NAME"));
						waypoint.setComment(childText(element, "COMMENT"));
						waypoints.add(waypoint);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Lists keep whatever was added before the failure.
			ex.printStackTrace();
		}
	}
}

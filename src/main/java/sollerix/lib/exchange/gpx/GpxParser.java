package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.exchange.gpx.parser.GpxDocumentParser;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

// ---------------------------------------------------------------------------
/**
 * Parser for GPX files.
 * 
 */
public class GpxParser extends ExchangeFormat
{
	@Override
	public String getFormatName()
	{
		return "GPX";
	}

	@Override
	public String write(File dir, TrackList tracks, WayPointList waypoints, String name)
	{
		return null;
	}

	@Override
	public void read(InputStream stream, TrackList tracks, WayPointList waypoints, RouteList routes)
	{
		try
		{
			Document doc = super.parseXml(stream);
			if (doc != null)
			{
				// parse GPX
				GpxDocumentParser parser = new GpxDocumentParser(doc);
				parser.parse();

				// retrieve data
				Gpx gpx = (Gpx) parser.getData();

				// read tracks
				List<Track2> peeked = gpx.peekTracks();
				if (peeked != null)
				{
					for (Track2 tr : peeked)
					{
						Track track = new Track();
						track.setName(tr.getName());
						// The GPX type text is read as a color; if it does not parse, the default
						// color is used.
						track.setColor(DateUtils.parseColor(tr.getType(), Track.DEFAULT_COLOR));
						// All segments of a GPX track are merged into one Track, in document
						// order.
						for (TrackSegment seg : tr.getSegments())
						{
							for (TrackPoint pt : seg.toTrackPoints())
							{
								track.getPoints().add(pt);
							}
						}
						// Runs only after every point is added, so the statistics cover all
						// segments.
						track.computeStatistics(0.0f);
						tracks.add(track);
					}
				}
				// read waypoints
				List<WayPoint> peekedwp = gpx.peekWaypoints();
				if (peekedwp != null)
				{
					for (WayPoint w : peekedwp)
					{
						// Only name and position are copied. A waypoint without coordinates
						// throws, which ends reading early.
						sollerix.lib.tracking.WayPoint wp = new sollerix.lib.tracking.WayPoint(w.getLatitude(), w.getLongitude());
						wp.setName(w.getName());
						waypoints.add(wp);
					}
				}
				// read routes
				List<Route2> routelist = gpx.getRoutes();
				if (routelist != null)
				{
					for (Route2 r : routelist)
					{
						Route route = new Route();
						route.setName(r.getName());
						for (TrackPoint point : r.toTrackPoints())
						{
							route.getPoints().add(point);
						}
						route.setBounds(route.getComputedBounds());
						routes.add(route);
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

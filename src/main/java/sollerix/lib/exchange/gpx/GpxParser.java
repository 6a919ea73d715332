/*
 * Reads and writes GPX 1.1 files. write streams all waypoints, then each track as a single
 * segment, through an XmlSerializer into the folder from getDirectory, and returns the file path
 * or null on failure. read gets a DOM from the base class parseXml and has GpxDocumentParser build
 * a Gpx object from it. It then converts that object's tracks, waypoints and routes into the lists
 * the caller passes in. Both methods catch every exception and print it rather than throwing.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.exchange.gpx.parser.GpxDocumentParser;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DateUtils;
import sollerix.lib.utils.FileUtils;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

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
		// As for KML, the output folder comes from getDirectory, so ExportNameDialog's overwrite
		// check looks at the same file. Routes have no place in this signature and are not written.
		dir = getDirectory(this);
		// The name goes through Shared.ExchangeFile.GPX.toFileName, and any existing file with
		// that name is deleted so the export replaces it.
		File file = new File(dir, Shared.ExchangeFile.GPX.toFileName(name));
		if (file.exists())
		{
			file.delete();
		}
		try
		{
			// Times are formatted in UTC with a literal Z, so a point taken at 14:00 local time in
			// a UTC+2 zone is written as 12:00:00Z.
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			FileOutputStream stream = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(stream, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", Boolean.valueOf(true));
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", AppBase.getAppInfo().getAppName());
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			// Waypoints come before tracks, the element order the GPX 1.1 schema requires.
			if (waypoints != null)
			{
				for (sollerix.lib.tracking.WayPoint w : waypoints)
				{
					serializer.startTag(null, "wpt");
					serializer.attribute(null, "lat", formatDegrees(w.getLatitude()));
					serializer.attribute(null, "lon", formatDegrees(w.getLongitude()));
					// Waypoint altitude is written as a whole number, while track point altitude
					// below keeps one decimal, e.g. 412.37 becomes 412.4.
					writeElement(serializer, "ele", Integer.toString(w.getAltitude()));
					writeElement(serializer, "name", w.getName());
					writeElement(serializer, "cmt", w.getComment());
					serializer.endTag(null, "wpt");
				}
			}
			if (tracks != null)
			{
				for (Track track : tracks)
				{
					serializer.startTag(null, "trk");
					writeElement(serializer, "name", track.getName());
					serializer.startTag(null, "trkseg");
					for (TrackPoint p : track.getPoints())
					{
						serializer.startTag(null, "trkpt");
						serializer.attribute(null, "lat", formatDegrees(p.getLatitude()));
						serializer.attribute(null, "lon", formatDegrees(p.getLongitude()));
						writeElement(serializer, "ele", String.format(Locale.ENGLISH, "%.1f", p.getAltitude()));
						// A point without a time (0) gets no time element.
						if (p.getTime() > 0)
						{
							writeElement(serializer, "time", timeFormat.format(new Date(p.getTime())));
						}
						serializer.endTag(null, "trkpt");
					}
					serializer.endTag(null, "trkseg");
					serializer.endTag(null, "trk");
				}
			}
			serializer.endTag(null, "gpx");
			// Flush before ending the document and closing the stream, so buffered output reaches
			// the file before the media scanner is told about it.
			serializer.flush();
			serializer.endDocument();
			stream.close();
			FileUtils.notifyMediaScanner(file);
			return file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Degrees with '.' as the decimal mark, whatever the device locale.
	 */
	private static String formatDegrees(double value)
	{
		return String.format(Locale.ENGLISH, "%.6f", value);
	}

	/**
	 * A null value is written as an empty element.
	 */
	private static void writeElement(XmlSerializer serializer, String tag, String text) throws IOException
	{
		serializer.startTag(null, tag);
		serializer.text(text == null ? "" : text);
		serializer.endTag(null, tag);
	}

	@Override
	public void read(InputStream stream, TrackList tracks, WayPointList waypoints, RouteList routes)
	{
		try
		{
			// parseXml returns null on any parse error, and then no list is touched.
			Document doc = super.parseXml(stream);
			if (doc != null)
			{
				// parse GPX
				GpxDocumentParser parser = new GpxDocumentParser(doc);
				parser.parse();

				// retrieve data
				Gpx gpx = (Gpx) parser.getData();

				// read tracks
				List<GpxTrack> peeked = gpx.peekTracks();
				if (peeked != null)
				{
					for (GpxTrack tr : peeked)
					{
						Track track = new Track();
						track.setName(tr.getName());
						track.setColor(DateUtils.parseColor(tr.getType(), Track.DEFAULT_COLOR));
						// Every segment of a GPX track is appended to one Track in file order, so
						// segment breaks are lost.
						for (TrackSegment seg : tr.getSegments())
						{
							for (TrackPoint pt : seg.toTrackPoints())
							{
								track.getPoints().add(pt);
							}
						}
						// Statistics are computed after all segments are added, so they cover the
						// whole track.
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
						// Only position and name reach the app's waypoint; elevation, comment and
						// the other GPX fields are dropped.
						sollerix.lib.tracking.WayPoint wp = new sollerix.lib.tracking.WayPoint(w.getLatitude(), w.getLongitude());
						wp.setName(w.getName());
						waypoints.add(wp);
					}
				}
				// read routes
				List<GpxRoute> routelist = gpx.getRoutes();
				// getRoutes returns an empty list rather than null when no route was parsed, so a
				// file without rte adds nothing here.
				if (routelist != null)
				{
					for (GpxRoute r : routelist)
					{
						Route route = new Route();
						route.setName(r.getName());
						for (TrackPoint point : r.toTrackPoints())
						{
							route.getPoints().add(point);
						}
						// Bounds are stored after every point is added, so the box covers the
						// whole route.
						route.setBounds(route.getComputedBounds());
						routes.add(route);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure partway through leaves in the lists whatever was added before it.
			ex.printStackTrace();
		}
	}
}

package sollerix.lib.exchange;

import sollerix.lib.Shared;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.exchange.gpx.GpxParser;
import sollerix.lib.exchange.kml.KmlFormat;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Base for the KML, GPX and TML formats; the static helpers pick a format from a file type or a URI
 * extension.
 */
public abstract class ExchangeFormat
{
	// ---------------------------------------------------------------------------
	/**
	 * Swap the red and blue bits.
	 * 
	 * @param color
	 * @return
	 */
	protected static int swapRedBlue(int color)
	{
		// Moves the low byte to bits 16-23 and back, keeping alpha and green. Example: 0x80112233
		// becomes 0x80332211, and applying it twice gives the original. The fields do not overlap,
		// so adding them equals OR even with a negative alpha.
		int blue = color & 0xff;
		int green = color & 0xff00;
		int red = color & 0xff0000;
		return (color & 0xff000000) + (blue << 16) + (green) + (red >> 16);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Parse the given input stream and return a result instance holding the
	 * data.
	 * 
	 * @param parser
	 * @param stream
	 * @return
	 */
	private static ParseResult parseStream(ExchangeFormat parser, InputStream stream)
	{
		// Stays null when there is no parser or no stream, so callers of readUri must check for
		// null.
		ParseResult rc = null;
		if (parser != null && stream != null)
		{
			TrackList tracks = TrackList.createEmpty();
			WayPointList waypoints = WayPointList.createEmpty();
			RouteList routes = new RouteList();
			// read fills the three empty lists. On a parse error they may hold the items read
			// before it.
			parser.read(stream, tracks, waypoints, routes);
			rc = new ParseResult(tracks, waypoints, routes);
		}
		return rc;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Read data from given URI and return a result instance holding the data.
	 * 
	 * @param uri
	 * @param context
	 * @return
	 */
	public static ParseResult readUri(Uri uri, Context context)
	{
		// If opening fails, the stream stays null and the result is null; the format is still
		// detected first.
		InputStream stream = null;
		try
		{
			ContentResolver resolver = context.getContentResolver();
			stream = resolver.openInputStream(uri);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		ExchangeFormat parser = ExchangeFormat.detectFormat(uri);
		return parseStream(parser, stream);
	}

	/**
	 * Determine the URI's format.
	 * 
	 * @param uri
	 * @return
	 */
	public static ExchangeFormat detectFormat(Uri uri)
	{
		ExchangeFormat parser = null;
		String path = uri.getPath();
		if (path != null)
		{
			// The last dot may sit in a directory name: "/dir.v2/file" yields ".v2/file" and
			// matches no format.
			int index = path.lastIndexOf(".");
			if (index >= 0)
			{
				// The extension keeps its dot and is lowercased, so "/a/b.GPX" gives ".gpx".
				// Unknown extensions give null.
				String ext = path.substring(index).toLowerCase(Locale.getDefault());
				if (ext.equals(Shared.ExchangeFile.KML.getExtension()))
				{
					parser = new KmlFormat();
				}
				else if (ext.equals(Shared.ExchangeFile.GPX.getExtension()))
				{
					parser = new GpxParser();
				}
				else if (ext.equals(Shared.ExchangeFile.TML.getExtension()))
				{
					parser = new TmlFormat();
				}
			}
		}
		return parser;
	}

	/**
	 * Get the directory that is used to store the files of given file type.
	 * Creates it if it doesnt already exists.
	 * 
	 * @param file
	 * @return
	 */
	public static File getDirectoryFor(ExchangeFile file)
	{
		// Only KML, GPX and TML have a format. Any other type yields null, and getDirectory then throws
		// a NullPointerException.
		return ExchangeFormat.getDirectory(ExchangeFormat.createFormat(file));
	}

	// ---------------------------------------------------------------------------
	/**
	 * Get the directory that is used to store the files of given file type.
	 * Creates it if it doesnt already exists.
	 * 
	 * @param format
	 * @return
	 */
	public static File getDirectory(ExchangeFormat format)
	{
		// One subdirectory per format under the app root, named by getFormatName(), e.g. "GPX".
		File dir = new File(StoragePaths.getAppRootPath(), format.getFormatName());
		if (!dir.exists())
		{
			// The results are not checked, so the returned File may not exist if creation failed.
			dir.mkdirs();
			dir.mkdir();
		}
		return dir;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Format the given coordinates using the keyhole markup language format.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param altitude
	 * @return
	 */
	protected static String formatCoordinates(double latitude, double longitude, double altitude)
	{
		Formatter formatter = new Formatter();
		// Longitude comes first, then latitude. Locale.ENGLISH forces '.' as the decimal point.
		// Example: lat 48.1, lon 11.5, alt 519.94 gives "11.500000,48.100000,519.9".
		formatter.format(Locale.ENGLISH, "%f,%f,%.1f", longitude, latitude, altitude);
		String rc = formatter.toString();
		formatter.close();
		return rc;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Export the given data to specified file type and store in given
	 * directory.
	 * 
	 * @param file
	 * @param dir
	 * @param tracks
	 * @param waypoints
	 * @param name
	 * @return The created file or null.
	 */
	public static String exportTo(ExchangeFile file, File dir, TrackList tracks, WayPointList waypoints, String name)
	{
		String rc = null;
		// Returns null for file types without a format, as well as when write returns null.
		ExchangeFormat format = ExchangeFormat.createFormat(file);
		if (format != null)
		{
			rc = format.write(dir, tracks, waypoints, name);
		}
		return rc;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Create a format for given file type.
	 * 
	 * @param file
	 * @return
	 */
	public static ExchangeFormat createFormat(ExchangeFile file)
	{
		ExchangeFormat rc = null;
		if (file == ExchangeFile.KML)
		{
			rc = new KmlFormat();
		}
		else if (file == ExchangeFile.GPX)
		{
			rc = new GpxParser();
		}
		else if (file == ExchangeFile.TML)
		{
			rc = new TmlFormat();
		}
		return rc;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Return the format name.
	 * 
	 * @return
	 */
	protected abstract String getFormatName();

	// ---------------------------------------------------------------------------
	/**
	 * Write the given data to a file in given dir with given names.
	 * 
	 * @param dir
	 * @param tracks
	 * @param waypoints
	 * @param name
	 * @return Null or the created file.
	 */
	public abstract String write(File dir, TrackList tracks, WayPointList waypoints, String name);

	// ---------------------------------------------------------------------------
	/**
	 * Parse the XML document from the stream and return the document.
	 * 
	 * @param stream
	 * @return Document or null.
	 */
	protected Document parseXml(InputStream stream)
	{
		Document rc = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// Turns off external general and parameter entities, so the document cannot pull
				// in outside files or URLs.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException ex)
			{
				// the platform parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			rc = builder.parse(stream);
		}
		catch (Exception ex)
		{
			// Any failure, including a null stream or malformed XML, yields null instead of an
			// exception.
			ex.printStackTrace();
		}
		return rc;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Parse the stream and add elements to given lists.
	 * 
	 * @param stream
	 * @param tracks
	 * @param waypoints
	 * @param routes
	 */
	public abstract void read(InputStream stream, TrackList tracks, WayPointList waypoints, RouteList routes);

	// ---------------------------------------------------------------------------
	/**
	 * The parse results.
	 */
	public static class ParseResult
	{
		private TrackList tracks;
		private WayPointList waypoints;
		private RouteList routes;

		// ---------------------------------------------------------------------------
		/**
		 * Constructor.
		 * 
		 * @param tracks
		 * @param waypoints
		 * @param routes
		 */
		public ParseResult(TrackList tracks, WayPointList waypoints, RouteList routes)
		{
			this.tracks = tracks;
			this.waypoints = waypoints;
			this.routes = routes;
		}

		/**
		 * Return true when this contains data.
		 * 
		 * @return
		 */
		public boolean hasData()
		{
			// Routes are not counted: a result holding only routes reports no data.
			return tracks.size() > 0 || waypoints.size() > 0;
		}

		/**
		 * Return the tracks.
		 * 
		 * @return
		 */
		public TrackList getTracks()
		{
			return tracks;
		}

		/**
		 * Return the waypoints.
		 * 
		 * @return
		 */
		public WayPointList getWaypoints()
		{
			return waypoints;
		}

		/**
		 * Return the routes.
		 * 
		 * @return
		 */
		public RouteList getRoutes()
		{
			return routes;
		}

		/**
		 * Compute the extent that would enclose the results.
		 * 
		 * @return
		 */
		public GeoBoundingBox computeExtent()
		{
			// Starts at null and grows with each item. It stays null when tracks, waypoints and
			// routes are all empty.
			GeoBoundingBox extent = null;
			for (Track track : tracks)
			{
				extent = GeoBoundingBox.extendWithTrack(extent, track);
			}
			for (WayPoint wp : waypoints)
			{
				extent = GeoBoundingBox.extendWithLatLng(extent, wp);
			}
			for (Route route : routes)
			{
				extent = GeoBoundingBox.extendWithRoute(extent, route);
			}
			return extent;
		}
	}
}

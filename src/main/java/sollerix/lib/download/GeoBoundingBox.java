/*
 * Represents a latitude/longitude rectangle on top of DownloadArea and offers ways to build, grow
 * and reshape it. The static extendWith methods fold one object at a time into an optional box,
 * where null means nothing has been added yet, and each returns a new box instead of changing the
 * one passed in. Boxes can also be parsed from a comma-separated string or a JSON object. The
 * instance methods scale, pad or widen a box by a distance, returning a new instance except when
 * the distance is zero.
 */
package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import org.json.JSONObject;

public class GeoBoundingBox extends DownloadArea
{
	/**
	 * Bounds that scale clamps its ratio to, so each side moves out by between 1% and 50% of the
	 * span on that axis.
	 */
	private final double minRatio=0.01;
	private final double maxRatio=0.5;

	public GeoBoundingBox(double minimumLatitude, double minimumLongitude, double maximumLatitude, double maximumLongitude)
	{
		super(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
	}

	public GeoBoundingBox(org.oscim.core.BoundingBox bounds)
	{
		this(bounds.getMinLatitude(), bounds.getMinLongitude(), bounds.getMaxLatitude(), bounds.getMaxLongitude());
	}

	/**
	 * Missing keys and non-numeric values both come back as 0.0, which fromJson then treats as
	 * absent.
	 */
	private static double readDouble(JSONObject json, String name)
	{
		try
		{
			double d = json.getDouble(name);
			return d;
		}
		catch(Exception exception) { return 0.0D; }
	}

	/**
	 * Merges the adventure's map bounds into bb by taking the smaller minimums and larger
	 * maximums; an adventure with no points leaves bb as it was, including null.
	 */
	public static GeoBoundingBox extendWithAdventure(GeoBoundingBox bb, Adventure adv)
	{
		if(adv != null && adv.getPoints().size() != 0)
		{
			GeoBoundingBox box = new GeoBoundingBox(adv.getMapBounds());
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.getMinLatitude(), box.getMinLongitude(), box.getMaxLatitude(), box.getMaxLongitude());
				else
				{
					double minLatitude = bb.getMinLatitude()<box.getMinLatitude() ? bb.getMinLatitude() : box.getMinLatitude();
					double minLongitude = bb.getMinLongitude()<box.getMinLongitude() ? bb.getMinLongitude() : box.getMinLongitude();
					double maxLatitude = box.getMaxLatitude()>bb.getMaxLatitude() ? box.getMaxLatitude() : bb.getMaxLatitude();
					double maxLongitude = box.getMaxLongitude()>bb.getMaxLongitude() ? box.getMaxLongitude() : bb.getMaxLongitude();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

	public static GeoBoundingBox extendWithPoi(GeoBoundingBox bb, Poi poi)
	{
		if(poi != null)
		{
			// A first point gets a box 0.001 degrees either side of it so the result is not
			// zero-sized; for example a POI at 45.0, 7.0 gives 44.999, 6.999 to 45.001, 7.001.
			// Later points only push an edge out if they fall outside.
			if(bb == null)
			{
				bb = new GeoBoundingBox(poi.getLat()-0.001D, poi.getLon()-0.001D, poi.getLat()+0.001D, poi.getLon()+0.001D);
			}
			else
			{
				double minLatitude = bb.getMinLatitude()<poi.getLat() ? bb.getMinLatitude() : poi.getLat();
				double minLongitude = bb.getMinLongitude()<poi.getLon() ? bb.getMinLongitude() : poi.getLon();
				double maxLatitude = poi.getLat()>bb.getMaxLatitude() ? poi.getLat() : bb.getMaxLatitude();
				double maxLongitude =  poi.getLon()>bb.getMaxLongitude() ? poi.getLon() : bb.getMaxLongitude();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

	/**
	 * Same seeding and growth as extendWithPoi, using the point's latitude and longitude getters.
	 */
	public static GeoBoundingBox extendWithGeoPoint(GeoBoundingBox bb, AdventurePoint pt)
	{
		if(pt != null)
		{
			if(bb == null)
			{
				bb = new GeoBoundingBox(pt.getLatitude()-0.001D, pt.getLongitude()-0.001D, pt.getLatitude()+0.001D, pt.getLongitude()+0.001D);
			}
			else
			{
				double minLatitude = bb.getMinLatitude()<pt.getLatitude() ? bb.getMinLatitude() : pt.getLatitude();
				double minLongitude = bb.getMinLongitude()<pt.getLongitude() ? bb.getMinLongitude() : pt.getLongitude();
				double maxLatitude = pt.getLatitude()>bb.getMaxLatitude() ? pt.getLatitude() : bb.getMaxLatitude();
				double maxLongitude = pt.getLongitude()>bb.getMaxLongitude() ? pt.getLongitude() : bb.getMaxLongitude();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

	/**
	 * Uses the route's own bounds; a route whose bounds are null leaves bb unchanged.
	 */
	public static GeoBoundingBox extendWithRoute(GeoBoundingBox bb, Route route)
	{
		if(route != null)
		{
			GeoBoundingBox box = route.getBounds();
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.getMinLatitude(), box.getMinLongitude(), box.getMaxLatitude(), box.getMaxLongitude());
				else
				{
					double minLatitude = bb.getMinLatitude()<box.getMinLatitude() ? bb.getMinLatitude() : box.getMinLatitude();
					double minLongitude = bb.getMinLongitude()<box.getMinLongitude() ? bb.getMinLongitude() : box.getMinLongitude();
					double maxLatitude = box.getMaxLatitude()>bb.getMaxLatitude() ? box.getMaxLatitude() : bb.getMaxLatitude();
					double maxLongitude = box.getMaxLongitude()>bb.getMaxLongitude() ? box.getMaxLongitude() : bb.getMaxLongitude();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

	/**
	 * Skips tracks with no points before asking for their bounds, then merges like
	 * extendWithRoute.
	 */
	public static GeoBoundingBox extendWithTrack(GeoBoundingBox bb, Track track)
	{
		if(track != null && track.getPointsCount() != 0)
		{
			GeoBoundingBox box = track.getBounds();
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.getMinLatitude(), box.getMinLongitude(), box.getMaxLatitude(), box.getMaxLongitude());
				else
				{
					double minLatitude = bb.getMinLatitude()<box.getMinLatitude() ? bb.getMinLatitude() : box.getMinLatitude();
					double minLongitude = bb.getMinLongitude()<box.getMinLongitude() ? bb.getMinLongitude() : box.getMinLongitude();
					double maxLatitude = box.getMaxLatitude()>bb.getMaxLatitude() ? box.getMaxLatitude() : bb.getMaxLatitude();
					double maxLongitude = box.getMaxLongitude()>bb.getMaxLongitude() ? box.getMaxLongitude() : bb.getMaxLongitude();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

	/**
	 * Seeds or grows the box around a single WayPoint in the same way as extendWithPoi.
	 */
	public static GeoBoundingBox extendWithLatLng(GeoBoundingBox bb, WayPoint wpt)
	{
		if(wpt != null)
		{
			if(bb == null)
			{
				bb = new GeoBoundingBox(wpt.getLatitude()-0.001D, wpt.getLongitude()-0.001D, wpt.getLatitude()+0.001D, wpt.getLongitude()+0.001D);
			}
			else
			{
				double minLatitude = bb.getMinLatitude()<wpt.getLatitude() ? bb.getMinLatitude() : wpt.getLatitude();
				double minLongitude = bb.getMinLongitude()<wpt.getLongitude() ? bb.getMinLongitude() : wpt.getLongitude();
				double maxLatitude = wpt.getLatitude()>bb.getMaxLatitude() ? wpt.getLatitude() : bb.getMaxLatitude();
				double maxLongitude = wpt.getLongitude()>bb.getMaxLongitude() ? wpt.getLongitude() : bb.getMaxLongitude();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

	/**
	 * Reads "minLat,minLon,maxLat,maxLon", the same order toString writes; parts past the fourth
	 * are ignored. For example " 45.1, 7.2, 45.3, 7.5 " yields that box, while fewer than four
	 * parts, or any of the four being blank, unparseable or exactly 0, yields null.
	 */
	public static GeoBoundingBox fromString(String bounds)
	{
		GeoBoundingBox result = null;
		if(bounds!=null)
		{
			bounds = bounds.trim();
			if(bounds.length()!=0)
			{
				String[] parts = bounds.split(",");
				if(parts.length>=4)
				{
					double minimumLatitude = parseCoordinate(parts[0]);
					if(minimumLatitude!=0)
					{
						double minimumLongitude = parseCoordinate(parts[1]);
						if(minimumLongitude!=0)
						{
							double maximumLatitude = parseCoordinate(parts[2]);
							if(maximumLatitude!=0)
							{
								double maximumLongitude = parseCoordinate(parts[3]);
								if(maximumLongitude!=0)
									result = new  GeoBoundingBox(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Takes miny and maxy as latitudes and minx and maxx as longitudes; the box is built only when
	 * all four are present and non-zero, otherwise null is returned.
	 */
	public static GeoBoundingBox fromJson(JSONObject json)
	{
		GeoBoundingBox result = null;
		double minimumLatitude = readDouble(json, "miny");
		if(minimumLatitude!=0)
		{
			double minimumLongitude = readDouble(json, "minx");
			if(minimumLongitude!=0)
			{
				double maximumLatitude = readDouble(json, "maxy");
				if(maximumLatitude!=0)
				{
					double maximumLongitude = readDouble(json, "maxx");
					if(maximumLongitude!=0)
						result = new GeoBoundingBox(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
				}
			}
		}
		return result;
	}

	/**
	 * Trims before parsing and turns null, blank and malformed input into 0.0, the value the
	 * callers use to mean missing.
	 */
	private static double parseCoordinate(String coordinate)
	{
		double result = 0.0D;
		if(coordinate!=null)
		{
			coordinate = coordinate.trim();
			if(coordinate.length()!=0)
			{
				try
				{
					result = Double.parseDouble(coordinate);
				}
				catch(Exception e)
				{
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Pushes each edge outward by ratio times the span on that axis. With latitudes 10 to 20 and
	 * ratio 0.1 the span is 10, giving 9 to 21; a ratio of 2 is first cut to 0.5 and one of 0
	 * raised to 0.01.
	 */
	public GeoBoundingBox scale(double ratio)
	{
		if(ratio<minRatio)
			ratio = minRatio;
		if(ratio>maxRatio)
			ratio = maxRatio;
		double minimumLatitude = getMinLatitude()-ratio*(getMaxLatitude()-getMinLatitude());
		double maximumLatitude = getMaxLatitude()+ratio*(getMaxLatitude()-getMinLatitude());
		double minimumLongitude = getMinLongitude()-ratio*(getMaxLongitude()-getMinLongitude());
		double maximumLongitude = getMaxLongitude()+ratio*(getMaxLongitude()-getMinLongitude());
		return new GeoBoundingBox(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
	}

	// Rejects zero and the +/-999 placeholder coordinates
	public boolean isValid()
	{
		return getMinLatitude() != (double)0 && getMinLatitude() != 999D && getMaxLatitude() != (double)0 && getMaxLatitude() != -999D && getMinLongitude() != (double)0 && getMinLongitude() != 999D && getMaxLongitude() != (double)0 && getMaxLongitude() != -999D;
	}

	/**
	 * Edges count as inside, and the test compares raw degrees on both axes.
	 */
	public boolean contains(TrackPoint tp)
	{
		return tp.getLatitude() <= getMaxLatitude() && tp.getLatitude() >= getMinLatitude() && tp.getLongitude() <= getMaxLongitude() && tp.getLongitude() >= getMinLongitude();
	}

	public GeoBoundingBox pad()
	{
		// Grows the box by 10% of its span on each side through scale.
		return scale(0.10D);
	}

	/**
	 * A zero distance returns this same instance; any other value builds a new box, and a negative
	 * one shrinks it. For 1000 metres latitude moves by about 0.00898 degrees and longitude by
	 * about 0.01144 on each side.
	 */
	public GeoBoundingBox expandByMeters(double n_mtr)
	{
		GeoBoundingBox bb = this;
		if(n_mtr!=0.0D)
		{
			// approximate degrees per metre of latitude and longitude
			double latitudeDelta = 8.983152841195214E-06D*n_mtr;
			double minLatitude = getMinLatitude()-latitudeDelta;
			double maxLatitude = getMaxLatitude()+latitudeDelta;
			double longitudeDelta = 1.1442346675429749E-05D*n_mtr;
			double minLongitude = getMinLongitude()-longitudeDelta;
			double maxLongitude = getMaxLongitude()+longitudeDelta;
			bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
		}
		return bb;
	}

	public GeoBoundingBox expandByKilometer()
	{
		return expandByMeters(1000D);
	}

	@Override
	public String toString()
	{
		// Writes the four bounds comma-separated in fromString's order, so a box with no zero
		// coordinate parses back to the same bounds.
		return Double.toString(getMinLatitude())+","+Double.toString(getMinLongitude())+","+Double.toString(getMaxLatitude())+","+Double.toString(getMaxLongitude());
	}
}

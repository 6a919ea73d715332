package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import org.json.JSONObject;

/**
 * Immutable box: every extend, scale and expand method returns a new instance and leaves the
 * receiver unchanged.
 */
public class GeoBoundingBox extends org.oscim.core.a
{
	/**
	 * scale() clamps its ratio to this range, so the box always grows by at least 1% and at most
	 * 50% of its span on each side.
	 */
	private final double minRatio=0.01;
	private final double maxRatio=0.5;

	public GeoBoundingBox(double minimumLatitude, double minimumLongitude, double maximumLatitude, double maximumLongitude)
	{
		super(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
	}

	/**
	 * Copies the four values in the same order as the coordinate constructor.
	 */
	public GeoBoundingBox(org.oscim.core.a bounds)
	{
		this(bounds.g(), bounds.h(), bounds.e(), bounds.f());
	}

	/**
	 * Any failure, including a missing key or a null object, yields 0, which fromJson treats as
	 * missing.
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
	 * A null or point-less adventure leaves bb unchanged, and a null bb is seeded from the
	 * adventure's bounds. The result is the union of both boxes.
	 */
	public static GeoBoundingBox extendWithAdventure(GeoBoundingBox bb, Adventure adv)
	{
		if(adv != null && adv.getPoints().size() != 0)
		{
			GeoBoundingBox box = new GeoBoundingBox(adv.getMapBounds());
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.g(), box.h(), box.e(), box.f());
				else
				{
					double minLatitude = bb.g()<box.g() ? bb.g() : box.g();
					double minLongitude = bb.h()<box.h() ? bb.h() : box.h();
					double maxLatitude = box.e()>bb.e() ? box.e() : bb.e();
					double maxLongitude = box.f()>bb.f() ? box.f() : bb.f();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

	/**
	 * A first point seeds a box of plus or minus 0.001 degrees so it is never zero-sized. Later
	 * points only widen the box to include them, with no margin. A null POI returns bb as given,
	 * possibly null.
	 */
	public static GeoBoundingBox extendWithPoi(GeoBoundingBox bb, Poi poi)
	{
		if(poi != null)
		{
			if(bb == null)
			{
				bb = new GeoBoundingBox(poi.getLat()-0.001D, poi.getLon()-0.001D, poi.getLat()+0.001D, poi.getLon()+0.001D);
			}
			else
			{
				double minLatitude = bb.g()<poi.getLat() ? bb.g() : poi.getLat();
				double minLongitude = bb.h()<poi.getLon() ? bb.h() : poi.getLon();
				double maxLatitude = poi.getLat()>bb.e() ? poi.getLat() : bb.e();
				double maxLongitude =  poi.getLon()>bb.f() ? poi.getLon() : bb.f();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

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
				double minLatitude = bb.g()<pt.getLatitude() ? bb.g() : pt.getLatitude();
				double minLongitude = bb.h()<pt.getLongitude() ? bb.h() : pt.getLongitude();
				double maxLatitude = pt.getLatitude()>bb.e() ? pt.getLatitude() : bb.e();
				double maxLongitude = pt.getLongitude()>bb.f() ? pt.getLongitude() : bb.f();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

	/**
	 * The route's bounds may be null, in which case bb is returned unchanged.
	 */
	public static GeoBoundingBox extendWithRoute(GeoBoundingBox bb, Route route)
	{
		if(route != null)
		{
			GeoBoundingBox box = route.getBounds();
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.g(), box.h(), box.e(), box.f());
				else
				{
					double minLatitude = bb.g()<box.g() ? bb.g() : box.g();
					double minLongitude = bb.h()<box.h() ? bb.h() : box.h();
					double maxLatitude = box.e()>bb.e() ? box.e() : bb.e();
					double maxLongitude = box.f()>bb.f() ? box.f() : bb.f();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

	public static GeoBoundingBox extendWithTrack(GeoBoundingBox bb, Track track)
	{
		if(track != null && track.getPointsCount() != 0)
		{
			GeoBoundingBox box = track.getBounds();
			if(box != null)
			{
				if(bb == null)
					bb = new GeoBoundingBox(box.g(), box.h(), box.e(), box.f());
				else
				{
					double minLatitude = bb.g()<box.g() ? bb.g() : box.g();
					double minLongitude = bb.h()<box.h() ? bb.h() : box.h();
					double maxLatitude = box.e()>bb.e() ? box.e() : bb.e();
					double maxLongitude = box.f()>bb.f() ? box.f() : bb.f();
					bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
				}
			}
		}
		return bb;
	}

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
				double minLatitude = bb.g()<wpt.getLatitude() ? bb.g() : wpt.getLatitude();
				double minLongitude = bb.h()<wpt.getLongitude() ? bb.h() : wpt.getLongitude();
				double maxLatitude = wpt.getLatitude()>bb.e() ? wpt.getLatitude() : bb.e();
				double maxLongitude = wpt.getLongitude()>bb.f() ? wpt.getLongitude() : bb.f();
				bb = new GeoBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
			}
		}
		return bb;
	}

	/**
	 * Expects "minLat,minLon,maxLat,maxLon" and ignores any fields after the fourth. Returns null
	 * if there are fewer than four fields or any coordinate is blank, unparseable or exactly 0, so
	 * a box touching the equator or prime meridian is rejected.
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
	 * Keys map y to latitude and x to longitude. Any missing or zero value gives null.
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
	 * Returns 0 for null, blank or non-numeric text, and callers treat 0 as absent.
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
	 * Each side moves outward by ratio times its span. For latitudes 10 to 12 with ratio 0.1, the
	 * result is 9.8 to 12.2. A ratio of zero or below still becomes 0.01.
	 */
	public GeoBoundingBox scale(double ratio)
	{
		if(ratio<minRatio)
			ratio = minRatio;
		if(ratio>maxRatio)
			ratio = maxRatio;
		double minimumLatitude = g()-ratio*(e()-g());
		double maximumLatitude = e()+ratio*(e()-g());
		double minimumLongitude = h()-ratio*(f()-h());
		double maximumLongitude = f()+ratio*(f()-h());
		return new GeoBoundingBox(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
	}

	// Rejects zero and the +/-999 placeholder coordinates
	public boolean isValid()
	{
		return g() != (double)0 && g() != 999D && e() != (double)0 && e() != -999D && h() != (double)0 && h() != 999D && f() != (double)0 && f() != -999D;
	}

	/**
	 * Edges count as inside. tp must not be null.
	 */
	public boolean contains(TrackPoint tp)
	{
		return tp.getLatitude() <= e() && tp.getLatitude() >= g() && tp.getLongitude() <= f() && tp.getLongitude() >= h();
	}

	/**
	 * Adds 10% of the span on each side, so each span grows by 20%.
	 */
	public GeoBoundingBox pad()
	{
		return scale(0.10D);
	}

	/**
	 * Zero returns this same instance. A negative distance shrinks the box.
	 */
	public GeoBoundingBox expandByMeters(double n_mtr)
	{
		GeoBoundingBox bb = this;
		if(n_mtr!=0.0D)
		{
			// approximate degrees per metre of latitude and longitude
			double latitudeDelta = 8.983152841195214E-06D*n_mtr;
			double minLatitude = g()-latitudeDelta;
			double maxLatitude = e()+latitudeDelta;
			double longitudeDelta = 1.1442346675429749E-05D*n_mtr;
			double minLongitude = h()-longitudeDelta;
			double maxLongitude = f()+longitudeDelta;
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
		// Same field order as fromString parses, so any box with no zero coordinate round-trips.
		return Double.toString(g())+","+Double.toString(h())+","+Double.toString(e())+","+Double.toString(f());
	}
}

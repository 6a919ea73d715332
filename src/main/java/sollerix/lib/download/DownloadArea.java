/*
 * Thin BoundingBox subclass that exposes the minimum and maximum accessors as corner 1 and corner
 * 2 and leaves validity to subclasses. normalized always builds a new GeoBoundingBox and never
 * returns this object.
 */
package sollerix.lib.download;

import org.oscim.core.BoundingBox;

/**
 * Area whose map tiles are downloaded. lat1/lng1 is the minimum corner and lat2/lng2 the maximum
 * corner.
 */
public abstract class DownloadArea extends BoundingBox
{
	public DownloadArea(double minimumLatitude, double minimumLongitude, double maximumLatitude, double maximumLongitude)
	{
		super(minimumLatitude, minimumLongitude, maximumLatitude, maximumLongitude);
	}

	public abstract boolean isValid();

	public double getLat1()
	{
		return getMinLatitude();
	}

	public double getLng1()
	{
		return getMinLongitude();
	}

	public double getLat2()
	{
		return getMaxLatitude();
	}

	public double getLng2()
	{
		return getMaxLongitude();
	}

	/**
	 * Returns a box whose minimum corner is below and left of its maximum corner, swapping the
	 * values where they were given the other way round.
	 */
	public DownloadArea normalized()
	{
		double lat1 = getLat1(), lat2 = getLat2(), lng1 = getLng1(), lng2 = getLng2();
		// Example: lat1 40, lat2 38, lng1 5 and lng2 3 give a box from 38, 3 to 40, 5.
		return new GeoBoundingBox(Math.min(lat1, lat2), Math.min(lng1, lng2), Math.max(lat1, lat2), Math.max(lng1, lng2));
	}
}

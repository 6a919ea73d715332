/*
 * Static helpers for track simplification. They give approximate metre distances between
 * latitude/longitude pairs in degrees, and fractional tile coordinates for a zoom level.
 */
package sollerix.lib.gps.simplify;

/**
 * Distances between coordinates in metres, and conversion of coordinates to tile numbers of the
 * spherical Mercator tile grid (2^zoom tiles across, tile 0,0 at the north-west corner).
 */
public class TileMath
{
	private static final double EARTH_RADIUS = 6371000.0;
	
	/**
	 * Equirectangular approximation, accurate enough for the short distances between track points.
	 * With squared set the squared distance is returned, which saves the square root when only
	 * comparing against a squared tolerance.
	 */
	public static double distance(
			boolean squared,
			double lat1,
			double lon1,
			double lat2,
			double lon2)
	{
		// The longitude difference is scaled by the cosine of the mean latitude, so at 60° one
		// degree of longitude counts half as much as at the equator.
		double meanLat = Math.toRadians((lat1 + lat2) / 2);
		double x = Math.toRadians(lon2 - lon1) * Math.cos(meanLat) * EARTH_RADIUS;
		double y = Math.toRadians(lat2 - lat1) * EARTH_RADIUS;
		double d = x * x + y * y;
		return squared ? d : Math.sqrt(d);
	}
	
	/**
	 * Tile column, with the fraction within the tile; callers truncate to int.
	 */
	public static double lngToTileX(int zoom, double lng)
	{
		// Example: zoom 2 has 4 tiles across, so longitude 0 gives 2.0 and longitude -180 gives
		// 0.0.
		return (lng + 180.0) / 360.0 * (1 << zoom);
	}
	
	/**
	 * Tile row, with the fraction within the tile; callers truncate to int.
	 */
	public static double latToTileY(int zoom, double lat)
	{
		double latRad = Math.toRadians(lat);
		// Latitude 0 gives exactly half the row count, 2.0 at zoom 2, and rows grow toward the
		// south.
		return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom);
	}
	
	/**
	 * Same result as lngToTileX.
	 */
	public static double tileX(int zoom, double lng)
	{
		return lngToTileX(zoom, lng);
	}
	
	public static double tileY(int zoom, double lat)
	{
		return latToTileY(zoom, lat);
	}
}

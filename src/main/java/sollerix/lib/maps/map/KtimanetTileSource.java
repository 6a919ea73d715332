/*
 * Turns each tile into a WMS bounding box: the tile's x and y edges are converted from tile
 * coordinates to longitude and latitude with the Web Mercator inverse, and the box is appended to
 * the request template. The layer is an overlay and reports Greece as its region.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

public class KtimanetTileSource extends MapTileSource {

    private String urlTemplate;

    public KtimanetTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom) {

        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, zoom, 0);


        super.setOverlay(true);
        this.name = context.getString(nameId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;
        this.urlTemplate = urlTemplate;

    }


    /**
     * Uses an exact bit shift when zoom is non-negative and less than 0.05 above a whole number,
     * so 3.02 gives 8, while 3.5 gives about 11.31 through Math.pow.
     */
    public static double zoomScale(float zoom) {
        double scale;
        if (zoom >= 0 && zoom - Math.floor(zoom) < 0.05f)
            scale = 1 << (int) zoom;
        else
            scale = Math.pow(2, zoom);
        return scale;
    }


    private double tileToLongitude(float zoom, double x) {
        return (x / zoomScale(zoom) * 360.0 - 180.0);
    }

    /**
     * At zoom 1, y=0 gives about 85.0511, y=1 gives 0 and y=2 about -85.0511.
     */
    private double tileToLatitude(float zoom, double y) {
        double n = (1.0 - 2.0 * y / zoomScale(zoom)) * Math.PI;
        double sinh = (y < 0 ? -1 : 1) * Math.sinh(n);
        return (Math.atan(sinh) * 180.0 / Math.PI);
    }

    /**
     * Tile y grows southward, so y is the north edge and y+1 the south; the order is
     * minLng,minLat,maxLng,maxLat, so zoom 1, x=0, y=0 gives -180, 0, 0, 85.05.
     */
    private String bboxString(int zoom, int x, int y) {
        double maxLat = tileToLatitude(zoom, y);
        double minLat = tileToLatitude(zoom, y + 1);

        double minLng = tileToLongitude(zoom, x);
        double maxLng = tileToLongitude(zoom, x + 1);

        return Double.toString(minLng) + "," +
                Double.toString(minLat) + "," +
                Double.toString(maxLng) + "," +
                Double.toString(maxLat);
    }


    @Override
    public String getTileUrl(org.oscim.core.Tile j) {
        return urlTemplate + bboxString(j.zoomLevel, j.tileX, j.tileY);
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] { MapRegion.Greece };
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }
}

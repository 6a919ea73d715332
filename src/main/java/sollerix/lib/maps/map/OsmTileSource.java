/*
 * Builds slippy-map tile URLs for one overlay layer by appending the /{Z}/{X}/{Y}.png path to a
 * base template and substituting the tile's zoom, x and y as decimals. When subdomains were given,
 * {S} is replaced by the next one in a rotation kept as instance state; otherwise the URL is
 * returned without that step.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

public class OsmTileSource extends MapTileSource {

    private String[] subdomains;

    private String urlTemplate;

    private int subdomainIndex = 0;

    public OsmTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom) {
        this(context, cacheId, urlTemplate, nameId, descId, minZoom, maxZoom, zoom, null);
    }

    public OsmTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom, String[] subdomains) {

        super("http://tile.openstreetmap.org", "/{Z}/{X}/{Y}.png", minZoom, maxZoom, zoom, 0);


        super.setOverlay(true);

        this.name = context.getString(nameId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;

        this.urlTemplate = urlTemplate + "/{Z}/{X}/{Y}.png";

        this.subdomains = subdomains;
    }

    /**
     * Advances before reading, so with a, b, c the first tile gets b; for z=2, x=1, y=3 that gives
     * the b host with the path /2/1/3.png.
     */
    private String nextSubdomain() {

        subdomainIndex++;
        if (subdomainIndex >= subdomains.length)
            subdomainIndex = 0;

        return subdomains[subdomainIndex];
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile j) {

        String url = urlTemplate.replace("{X}", Integer.toString(j.tileX));
        url = url.replace("{Y}", Integer.toString(j.tileY));
        url = url.replace("{Z}", Integer.toString(j.zoomLevel));

        return subdomains != null ? url.replace("{S}", nextSubdomain()) : url;
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] { MapRegion.Global };
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }
}

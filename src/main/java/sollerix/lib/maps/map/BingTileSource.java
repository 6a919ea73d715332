/*
 * Builds Bing-style raster tile URLs for one layer: getTileUrl fills {T} with the tile's quadkey,
 * {L} with the current locale tag, {V} with a fixed version tag and {S} with the next subdomain in
 * rotation. The rotation index is instance state advanced on every URL, so consecutive tiles
 * spread over the subdomains.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

public class BingTileSource extends MapTileSource {


    private String[] subdomains;
    private final String versionTag = "999";

    private String urlTemplate;

    private int subdomainIndex = 0;


    public BingTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom, String[] subdomains) {

        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, zoom, 0);


        this.name = context.getString(nameId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;
        this.urlTemplate = urlTemplate;

        this.subdomains = subdomains;
    }

    /**
     * Advances before reading, so with four subdomains the first call returns index 1, then 2, 3,
     * 0 and round again.
     */
    private String nextSubdomain() {

        subdomainIndex++;
        if (subdomainIndex >= subdomains.length)
            subdomainIndex = 0;

        return subdomains[subdomainIndex];
    }

    /**
     * Interleaves the bits of x and y from the highest zoom bit down, one base-4 digit per level,
     * where an x bit adds 1 and a y bit adds 2; for x=3, y=5, z=3 it yields 213, and z=0 gives an
     * empty string.
     */
    private String quadKey(int x, int y, int z) {

        StringBuilder quadKey = new StringBuilder();
        for (int i = z; i > 0; i--) {

            int digit = 0;
            int mask = 1 << (i - 1);
            if ((x & mask) != 0)
                digit++;

            if ((mask & y) != 0)
                digit += 2;

            quadKey.append(digit + "");
        }
        return quadKey.toString();
    }


    @Override
    public String getTileUrl(org.oscim.core.Tile j) {

        String url = urlTemplate.replace("{T}", this.quadKey(j.tileX, j.tileY, j.zoomLevel));

        url = url.replace("{L}", Shared.getLocaleTag());

        url = url.replace("{V}", versionTag);
        url = url.replace("{S}", nextSubdomain());

        return url;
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

/*
 * Builds Google-style raster tile URLs for one layer by plain text substitution: zoom, x and y as
 * decimal numbers, a rotating subdomain when subdomains were given, a rotating prefix of a fixed
 * word when seeding is on, and the app language for {L}. Both rotation indexes are instance state
 * advanced on each getTileUrl call.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

public class GoogleTileSource extends MapTileSource {


    private String[] subdomains;


    private final String seedName = "Galileo";

    private String urlTemplate;

    private int subdomainIndex = 0;
    private int seedIndex = 0;


    private boolean useSeed = false;

    public GoogleTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom, boolean useSeed, String[] subdomains) {

        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, zoom, 0);


        this.name = context.getString(nameId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;
        this.urlTemplate = urlTemplate;

        this.subdomains = subdomains;
        this.useSeed = useSeed;
    }

    /**
     * Cycles through prefixes of lengths 1 to 6 and then the empty string, since the index wraps
     * to 0 when it reaches the word's length of 7.
     */
    private String nextSeedPrefix() {

        seedIndex++;
        if (seedIndex == seedName.length())
            seedIndex = 0;

        return seedName.substring(0, seedIndex);
    }

    private String nextSubdomain() {

        subdomainIndex++;
        if (subdomainIndex >= subdomains.length)
            subdomainIndex = 0;

        return subdomains[subdomainIndex];
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile j) {

        String url = this.urlTemplate.replace("{Z}", Integer.toString(j.zoomLevel));

        url = url.replace("{X}", Integer.toString(j.tileX));
        url = url.replace("{Y}", Integer.toString(j.tileY));

        // With a null array any {S} in the template is left as is.
        if (subdomains != null)
           url = url.replace("{S}", nextSubdomain());

        if (this.useSeed) {
            url = url.replace("{G}", nextSeedPrefix());
        }

        url = url.replace("{L}", Shared.getLanguage());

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

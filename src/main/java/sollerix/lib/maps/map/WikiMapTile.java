/*
 * Raster overlay tile source that builds each tile URL by putting the zoom, tile column, tile row
 * and a server number into a template string. The superclass gets a fixed base URL and an empty
 * key, so getTileUrl alone decides where tiles are fetched. The name, description and cache id
 * come from the constructor, and the layer reports global coverage.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

public class WikiMapTile extends MapTileSource
{
    private String urlTemplate;

    public WikiMapTile(Context context, String cacheId, String urlTemplate, int titleId, int descId, int tileWidth, int tileHeight, int maxZoom)
    {
        // minZoom is passed as 0 here; maxZoom comes from the caller.
        super("http://tile.openstreetmap.org", "", tileWidth, tileHeight, maxZoom, 0);
        super.setOverlay(true);

        this.name = context.getString(titleId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile tile)
    {
        String url = this.urlTemplate;
        url = url.replace("{Z}", Integer.toString(tile.zoomLevel));
        url = url.replace("{X}", Integer.toString(tile.tileX));
        url = url.replace("{Y}", Integer.toString(tile.tileY));
        // {S} picks one of 16 server numbers from the tile position as (tileX % 4) + (tileY % 4) *
        // 4. For example, x=5 and y=6 give 1 + 2*4 = 9, which spreads neighbouring tiles over
        // different numbers.
        url = url.replace("{S}", String.valueOf((tile.tileX % 4) + (tile.tileY % 4) * 4));
        return url;
    }

    @Override
    public MapRegion[] getRegions() { return new MapRegion[] { MapRegion.Global }; }
    @Override
    public Shared.MapType getMapType()     { return Shared.MapType.Raster; }
}

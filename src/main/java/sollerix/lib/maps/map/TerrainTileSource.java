/*
 * Builds tile URLs for the terrain layers in one of two ways chosen by mode: 1 fills {B} with the
 * tile's projected bounds and {P} with an encoded tile path, and any other value fills {Z}, {X},
 * {Y} and {T}, where {T} is the layer's maximum zoom. The layer is an overlay covering Greece.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

import java.util.Formatter;
import java.util.Locale;

public class TerrainTileSource extends MapTileSource {


    private String urlTemplate;


    private int mode;

    public TerrainTileSource(Context context, String cacheId, String urlTemplate, int nameId, int descId, int minZoom, int maxZoom, int zoom, int zoom_zero) {

        super("http://203.0.113.20", minZoom, maxZoom, zoom, zoom_zero);


        super.setOverlay(true);
        this.name = context.getString(nameId);
        this.description = context.getString(descId);
        this.cacheId = cacheId;
        this.urlTemplate = urlTemplate;


    }


    // The type argument does not change the encoding.
    private static String toHexQuad(int hex, int type) {
        // Each byte is XORed with a fixed constant and printed low byte first as two hex digits,
        // so 0 gives AABBCCAA and 1 gives ABBBCCAA.
        int b1 = ((hex & 0xFF) ^ 0xAA);
        int b2 = (((hex >> 8) & 0xFF) ^ 0xBB);
        int b3 = (((hex >> 16) & 0xFF) ^ 0xCC);
        int b4 = (((hex >> 24) & 0xFF) ^ 0xAA);

        return String.format("%02X%02X%02X%02X", b1, b2, b3, b4);
    }

    private static String formatBounds(int zoomLevel, int x, int y) {


        // The tile grid divides this world width in metres, centred on 0; at zoom 1, tile 0,0
        // spans minx -20037508.34, miny 0, maxx 0, maxy 20037508.34.
        double worldSize = 40075016.68d;

        double tileSize = worldSize / Math.pow(2, zoomLevel);

        double minx = -worldSize / 2.0d + x * tileSize;
        double maxy = worldSize / 2.0d - y * tileSize;
        double miny = maxy - tileSize;
        double maxx = minx + tileSize;

        Formatter formatter = new Formatter();
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale; %8f pads to
        // width 8 with six decimals.
        formatter.format(java.util.Locale.ENGLISH, "%8f,%8f,%8f,%8f", minx, miny, maxx, maxy);
        String bounds = formatter.toString();
        formatter.close();

        return bounds;
    }

    public static String buildTilePath(int base, int zoom, int x, int y) {
        // The base value and y are joined with no separator inside the last path segment.
        return toHexQuad(zoom, 2) + "/" + toHexQuad(x, 3) + "/" + toHexQuad(base, 4) + toHexQuad(y, 4) + ".cti";
    }


    @Override
    public String getTileUrl(org.oscim.core.Tile j) {

        String url = "";

        if (mode == 1) {
            url = urlTemplate.replace("{B}", formatBounds(j.zoomLevel, j.tileX, j.tileY));
            url = url.replace("{P}", buildTilePath(this.getMaxZoom(), j.zoomLevel, j.tileX, j.tileY));
        } else {
            url = urlTemplate.replace("{X}", Integer.toString(j.tileX));
            url = url.replace("{Y}", Integer.toString(j.tileY));
            url = url.replace("{Z}", Integer.toString(j.zoomLevel));

            url = url.replace("{T}", Integer.toString(super.getMaxZoom()));
        }

        return url;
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

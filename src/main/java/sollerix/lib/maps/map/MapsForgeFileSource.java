/*
 * Describes one downloaded vector map file as a layer: the cache id is the file name, the display
 * name is that name without its .map suffix, and the reported size covers the map file plus a
 * companion file located by MapFileSource. It builds no tile URL and reports the MapsForge map
 * type.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapTileSource;

import android.content.Context;

import java.io.File;

public class MapsForgeFileSource extends MapTileSource {


    private String tileUrl;

    /**
     * Stays -1 until updateFileSize runs, which then sets it to 0 or a byte count.
     */
    private long fileSize = -1;

    public MapsForgeFileSource(Context context, String cacheId, String tileUrl, int minZoom, int maxZoom) {


        super("http://tile.openstreetmap.us", "/{Z}/{X}/{Y}.vtm", minZoom, maxZoom, 0, 0);

        this.tileUrl = tileUrl;


        super.setOverlay(false);
        // cacheId must end with .map and be at least four characters long; greece.map gives the
        // title greece.
        String title = cacheId.substring(0, cacheId.length() - (".map".length()));
        this.name = title + " (OpenStreetMap)";
        this.description = context.getString(R.string.map_osm_map_vector_desc, title, Integer.toString(minZoom), Integer.toString(maxZoom) );
        this.cacheId = cacheId;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile j) {
        return null;
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] { MapRegion.Global };
    }


    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.MapsForge;
     }

    @Override
    public String getKeySuffix() {
        return this.tileUrl;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public void updateFileSize() {

        // Reset first so a missing file reports 0 rather than an earlier size.
        this.fileSize = 0l;

        File mapFile = new File(MapFileSource.mapDir + File.separator + this.cacheId);

        if (mapFile.exists()) {

            this.fileSize = mapFile.length();

            File cpF = MapFileSource.findAdcFile(mapFile.getAbsolutePath());

            if (cpF != null && cpF.exists())
                this.fileSize += cpF.length();
        }
    }
}

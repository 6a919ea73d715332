/*
 * Collects every map source group in a fixed order and resolves a layer by its cache id.
 * findSource scans all groups' layers in that order; when the id is missing or unknown it tries,
 * for default-region calls, the user's preferred tile source, then the first layer covering Global
 * or one of the app's regions, and finally osm. getMapUrl separately picks a vector map download
 * location from the app's regions.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapSourceList;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import android.content.Context;

public class MapSourceRegistry {

    private MapSourceList sources;

    private MapSourceRegistry(Context context) {


        // NOTE this is a hack, we save tiles of 256 pixels!
        org.oscim.core.Tile.SIZE = 256;


        this.sources = new MapSourceList();

        // Order matters: lookups scan sources in this order, and the last-resort fallback takes
        // the first layer of the first source.
        this.sources.add(new TerrainMapSource(context));

        this.sources.add(new KtimanetMapSource(context));

        if (Shared.appConfig.containsMapFilter("vector"))
           this.sources.add(new MapFileSource(context));



        this.sources.add(new OsmMapSource(context));
        this.sources.add(new GoogleMapSource(context));
        this.sources.add(new BingMapSource(context));
        this.sources.add(new WikiMapSource(context));

    }

    private MapTileSource findSource(String cacheId, boolean defaultRegion) {

        // A null or empty id means the configured default map; if that is also empty the id search
        // below is skipped.
        if (cacheId == null || cacheId.length() == 0)
            cacheId = Shared.appConfig.getDefaultMap();


        MapTileSource ms = null;



        if (cacheId != null && cacheId.length() > 0) {
            for (MapSource ml : this.sources) {

                for (MapTileSource ims : ml.getLayers()) {
                    if (ims.getCacheId().equals(cacheId))
                        return ims;
                }
            }
        }

        String preferredId = Preferences.getTileSource();
        // The inequality avoids recursing with the id that just failed; the inner call searches
        // with defaultRegion true.
        if (preferredId != null && !preferredId.equals(cacheId) && defaultRegion) {
            ms = findSource(Preferences.getTileSource());
        }



        if (ms == null) {

            MapRegion[] regions = AppBase.getInstance().getRegions();

            boolean defaultRegionLoaded = false;

            // first layer that covers one of the app's regions
            for (MapSource ml : this.sources) {


                // Loops nest source, then app region, then layer, so the earliest source wins and
                // a layer marked Global matches for any region; the break leaves only the
                // innermost loop, and the flag triggers the return.
                for (MapRegion mr: regions) {

                    for (MapTileSource ims : ml.getLayers()) {

                        for (MapRegion smr : ims.getRegions()) {

                            if ((smr == MapRegion.Global) || (smr == mr)) {

                                defaultRegionLoaded = true;
                                break;
                            }
                        }

                        if (defaultRegionLoaded)
                            return ims;

                    }
                }
            }

            for (MapRegion mr :  regions) {

                if (mr == MapRegion.Greece) {

                    if (Preferences.isGreekLocale()) {

                        findSource("tn_gr");
                    } else {
                        findSource("tn_gr");
                    }

                }

                if (mr == MapRegion.France) {

                    findSource("ign_map", false);
                }
            }

            ms = findSource("osm");
        }


        // Applies only to calls with defaultRegion false when every earlier step found nothing,
        // and takes the first layer of the first registered source.
        if (ms == null && !defaultRegion) {

            ms = this.sources.get(0).getLayers().get(0);

        }


        return ms;

    }


    /**
     * Each call builds a new registry, reloads every source and sets Tile.SIZE again.
     */
    public static MapSourceRegistry getInstance() {

        return new MapSourceRegistry(AppBase.getAppContext());
    }

    public MapTileSource findSource(String cacheId) {
        return this.findSource(cacheId, true);
    }


    public MapSourceList getSources() {
        return this.sources;
    }

    /**
     * Uses the last non-Global region in the app's list, falling back to Global; Greece gets a
     * single map file, France a folder, and any other region the root folder of the same mirror.
     */
    public static String getMapUrl() {

        MapRegion region = null;

        MapRegion[] mr = AppBase.getInstance().getRegions();

        for (MapRegion smr : mr) {

            if (smr != MapRegion.Global)
                region = smr;
        }

        if (region == null)
            region = MapRegion.Global;

        if (region == MapRegion.Greece)
            return "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/europe/greece.map";

        if (region == MapRegion.France)
            return "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/europe/france/";

        return "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";
    }

}

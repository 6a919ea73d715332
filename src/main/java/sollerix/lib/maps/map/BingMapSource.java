/*
 * Builds the Bing group of raster layers: loadSources adds a BingTileSource for each of the road,
 * aerial and hybrid cache ids that the app config's map filter allows, so the returned list may be
 * empty. All three share the zoom range 0 to 19 and the same four subdomains, and differ in the
 * tile-type letter of the URL template, their name resources and the value passed as the zoom
 * argument.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

public class BingMapSource extends MapSource {

    private String name;

    public BingMapSource(Context context) {
        name = context.getString(R.string.map_bing_name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() { return name; }

    @Override
    protected MapTileList loadSources() {

        MapTileList sources = new MapTileList();

        Context context = AppBase.getAppContext();

        int zeroz = 0;
        int max = 19;

        // Each layer receives this same array, and BingTileSource cycles through it to fill {S}.
        String[] subdomains = new String[] { "0", "1", "2", "3"};

        if (Shared.appConfig.containsMapFilter("ms_maps"))
            sources.add(new BingTileSource(context, "ms_maps", "http://ecn.t{S}.tiles.virtualearth.net/tiles/r{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_maps, R.string.map_bing_maps_desc, zeroz, max, 18, subdomains));

        if (Shared.appConfig.containsMapFilter("ms_earth"))
            sources.add(new BingTileSource(context, "ms_earth", "http://ecn.t{S}.tiles.virtualearth.net/tiles/a{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_sat, R.string.map_bing_sat_desc, zeroz, max, 19, subdomains));

        if (Shared.appConfig.containsMapFilter("ms_hybrid"))
            sources.add(new BingTileSource(context, "ms_hybrid", "http://ecn.t{S}.tiles.virtualearth.net/tiles/h{T}.jpeg?g={V}&mkt={L}", R.string.map_bing_hybrid, R.string.map_bing_hybrid_desc, zeroz, max, 20, subdomains));


        return sources;
    }
}

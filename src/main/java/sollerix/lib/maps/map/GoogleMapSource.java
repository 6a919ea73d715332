/*
 * Builds the Google group of raster layers, adding one GoogleTileSource for each of the map,
 * satellite, hybrid and terrain cache ids that the app config's map filter allows. Each layer gets
 * its own URL template with {S}, {X}, {Y}, {Z} and, for some, {L} and {G} placeholders, the zoom
 * range 0 to 20 except terrain, and a flag that turns on the rotating seed prefix.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

public class GoogleMapSource extends MapSource {

    private String name;

    public GoogleMapSource(Context context) {
        name = context.getString(R.string.map_google_name);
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

        int min = 0;
        int max = 20;

        String[] subdomains = new String[] { "0", "1", "2", "3"};

        if (Shared.appConfig.containsMapFilter("g_maps"))
            sources.add(new GoogleTileSource(context, "g_maps", "http://mt{S}.google.com/vt/lyrs=m@121&hl={L}&x={X}&y={Y}&z={Z}", R.string.map_google_maps, R.string.map_google_maps_desc, min, max, 14, false, subdomains));
        // Seeding is on here, but this template has no {G}, so the seed prefix leaves the URL
        // unchanged.
        if (Shared.appConfig.containsMapFilter("g_sat"))
            sources.add(new GoogleTileSource(context, "g_sat", "https://mts{S}.googleapis.com/vt?pb=!1m4!1m3!1i{Z}!2i{X}!3i{Y}!2m2!1e1!2sm", R.string.map_google_sat, R.string.map_google_sat_desc, min, max, 15, true, subdomains));
        if (Shared.appConfig.containsMapFilter("g_hyb"))
            sources.add(new GoogleTileSource(context, "g_hyb", "http://mt{S}.google.com/vt/lyrs=s,m&hl={L}&x={X}&y={Y}&z={Z}&s={G}", R.string.map_google_hybrid, R.string.map_google_hybrid_desc, min, max, 16, true, subdomains));
        // Terrain caps its maximum zoom at 15 instead of max.
        if (Shared.appConfig.containsMapFilter("g_terr"))
            sources.add(new GoogleTileSource(context, "g_terr", "http://mt{S}.google.com/vt/lyrs=t,r&hl={L}&x={X}&y={Y}&z={Z}", R.string.map_google_terrain, R.string.map_google_terrain_desc, min, 15, 17, false, subdomains));

        return sources;
    }
}

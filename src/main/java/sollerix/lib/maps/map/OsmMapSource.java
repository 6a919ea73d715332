/*
 * Builds the OpenStreetMap-based raster layers, adding one OsmTileSource per cache id that the app
 * config's map filter allows, in a fixed order. Each template is a base URL to which OsmTileSource
 * appends the /{Z}/{X}/{Y}.png path; layers given the a, b, c subdomains rotate them through {S},
 * and the others use the constructor without subdomains. Zoom runs from 0 to 18 except for 4umaps,
 * and getDescription returns the short name.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

public class OsmMapSource extends MapSource {

    private String name;
    private String shortName;

    public OsmMapSource(Context context) {
        name = context.getString(R.string.map_osm_name);
        shortName = context.getString(R.string.map_osm_name_short);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() { return shortName; }

    @Override
    protected MapTileList loadSources() {

        MapTileList sources=new MapTileList();


        Context context = AppBase.getAppContext();

        int zeroz = 0;
        int max = 18;

        // A layer given this array whose template has no {S}, such as 4umaps, gets a URL unchanged
        // by it.
        String[] subdomains = new String[] { "a", "b", "c"};

        if (Shared.appConfig.containsMapFilter("osm"))
            sources.add(new OsmTileSource(context, "osm", "http://{S}.tile.openstreetmap.org", R.string.map_osm_map_normal, R.string.map_osm_map_desc, zeroz, max, 5, subdomains));
        if (Shared.appConfig.containsMapFilter("ocycle"))
            sources.add(new OsmTileSource(context, "ocycle", "http://{S}.tile.opencyclemap.org/cycle", R.string.map_osm_opencycle, R.string.map_osm_map_desc, zeroz, max, 6, subdomains));
        if (Shared.appConfig.containsMapFilter("ohum"))
            sources.add(new OsmTileSource(context, "ohum", "http://{S}.tile.openstreetmap.fr/hot", R.string.map_osm_openhumanitarian, R.string.map_osm_map_desc, zeroz, max, 7, subdomains));
        // These three use the constructor without subdomains, and their templates have no {S} to
        // fill.
        if (Shared.appConfig.containsMapFilter("omri"))
            sources.add(new OsmTileSource(context, "omri", "http://maps.refuges.info/hiking", R.string.map_osm_openmri, R.string.map_osm_map_desc, zeroz, max, 8));
        if (Shared.appConfig.containsMapFilter("ohb"))
            sources.add(new OsmTileSource(context, "ohb", "http://toolserver.org/tiles/hikebike", R.string.map_osm_openhikebike, R.string.map_osm_map_desc, zeroz, max, 9));
        if (Shared.appConfig.containsMapFilter("omtb"))
            sources.add(new OsmTileSource(context, "omtb", "http://tile.mtbmap.cz/mtbmap_tiles", R.string.map_osm_openmtb, R.string.map_osm_map_desc, zeroz, max, 10));
        // 4umaps caps its maximum zoom at 17.
        if (Shared.appConfig.containsMapFilter("4umaps"))
            sources.add(new OsmTileSource(context, "4umaps", "http://tileserver.4umaps.eu", R.string.map_osm_4umaps, R.string.map_osm_map_desc, zeroz, 17, 12, subdomains));
        if (Shared.appConfig.containsMapFilter("outdoors"))
            sources.add(new OsmTileSource(context, "outdoors", "https://{S}.tile.thunderforest.com/outdoors", R.string.map_osm_outdoors, R.string.map_osm_map_desc, zeroz, max, 13, subdomains));

        return sources;
    }
}

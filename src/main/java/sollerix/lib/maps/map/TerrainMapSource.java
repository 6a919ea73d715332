/*
 * Supplies two terrain layers, tn_gr and tn_en, each added only when the app config's map filter
 * allows it. Both use the same template on the configured server with {Z}, {X}, {Y} and {T}
 * placeholders and zoom 1 to 18, and differ in their name resources and the value passed as the
 * zoom argument.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

public class TerrainMapSource extends MapSource  {

    private String name;
    private String description;

    public TerrainMapSource(Context context) {
        name = context.getString(R.string.map_sollerix_name);
        description = "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() { return description; }

    @Override
    protected MapTileList loadSources() {

        MapTileList sources = new MapTileList();

        Context context = AppBase.getAppContext();


        int i = 1;
        int max = 18;

        // The final 0 is passed as the tile source's zoom_zero argument.
        if (Shared.appConfig.containsMapFilter("tn_gr"))
            sources.add(new TerrainTileSource(context, "tn_gr", Shared.AppConfig.getServerUrl() + "/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", R.string.map_sollerix_map_terrain_gr, R.string.map_sollerix_map_terrain_gr_desc, i, max, 15, 0));

        if (Shared.appConfig.containsMapFilter("tn_en"))
            sources.add(new TerrainTileSource(context, "tn_en", Shared.AppConfig.getServerUrl() + "/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", R.string.map_sollerix_map_terrain_en, R.string.map_sollerix_map_terrain_en_desc, i, max, 16, 0));

        return sources;
    }

}

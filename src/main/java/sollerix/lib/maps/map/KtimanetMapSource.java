/*
 * Supplies the single cadastral overlay layer, a WMS GetMap request whose BBOX value
 * KtimanetTileSource appends per tile; it is added only when the app config's map filter allows
 * hl_cad, otherwise the list is empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

public class KtimanetMapSource extends MapSource  {

    private String name;
    private String description;

    public KtimanetMapSource(Context context) {
        name = context.getString(R.string.map_ktimanet_name);
        // The description is an empty string rather than a string resource.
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


        // Zoom range 6 to 21; ext is passed as the tile source's zoom argument.
        int i = 6;
        int max = 21;
        int ext = 21;

        if (Shared.appConfig.containsMapFilter("hl_cad"))
            sources.add(new KtimanetTileSource(context, "hl_cad", "http://gis.ktimanet.gr/wms/wmsopen/wmsserver.aspx?VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&LAYERS=KTBASEMAP&TRANSPARENT=TRUE&FORMAT=image/jpg&WIDTH=256&HEIGHT=256&BBOX=", R.string.map_ktimanet, R.string.map_ktimanet_desc, i, max, ext));

        return sources;
    }

}

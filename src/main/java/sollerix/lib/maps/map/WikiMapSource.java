/*
 * Supplies at most one Wikimapia overlay layer: loadSources adds a WikiMapTile with cache id
 * "wiki_map" only when the app configuration's map filter contains that id, and otherwise returns
 * an empty list. The title is read from a string resource at construction and the description is
 * empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;

import android.content.Context;

/**
 * Wikimapia map source
 */
public class WikiMapSource extends MapSource
{
    private String title;
    private String description;

    public WikiMapSource(Context context)
    {
        title = context.getString(R.string.map_wikimap_name);
        description = "";
    }

    @Override
    public String getName() { return title; }

    /**
     * This overrides MapSource's default of returning the name. Because getLayers stamps this
     * value as each layer's prefix, layers here get an empty prefix and getTitle shows only the
     * layer name.
     */
    @Override
    public String getDescription() { return description; }

    @Override
    protected MapTileList loadSources()
    {
        MapTileList result = new MapTileList();

        Context context = AppBase.getAppContext();
        // The same "wiki_map" string serves as the filter key checked here and as the cache id
        // given to the tile, so the two change together.
        if (Shared.appConfig.containsMapFilter("wiki_map"))
        {
            // The {S}, {X}, {Y} and {Z} placeholders in this template are filled in for each tile
            // by WikiMapTile.getTileUrl.
            result.add(new WikiMapTile(context, "wiki_map", "http://i{S}.wikimapia.org/?x={X}&y={Y}&zoom={Z}&type=map&lng=14", R.string.map_wikimap, R.string.map_wikimap_desc, 6, 21,   21));
        }

        return result;
    }
}

/*
 * Base for a named group of tile layers. Subclasses build the layers in loadSources, which
 * getLayers calls once and then caches. isInRegion checks whether any cached layer covers one of
 * the app's regions.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public abstract class MapSource
{
    private MapTileList cachedLayers;

    abstract public String getName();
    public String getDescription() { return getName(); }

    protected abstract MapTileList loadSources();

    public MapTileList getLayers()
    {
        if (cachedLayers == null)
        {
            cachedLayers = loadSources();
        }

        // This runs on every call, not only the first, so each layer's prefix matches the current
        // getDescription.
        for (MapTileSource source : cachedLayers)
        {
            source.setPrefix(getDescription());
        }

        return cachedLayers;
    }

    public boolean isInRegion()
    {
        MapRegion[] regions = AppBase.getInstance().getRegions();
        MapTileList layers = getLayers();
        for (MapTileSource source : layers)
        {
            for (MapRegion region : regions)
                for (MapRegion r : source.getRegions())
                {
                    // A Global layer matches only when the app reports at least one region,
                    // because the region loop encloses this one; an empty region array makes the
                    // method return false.
                    if (r == MapRegion.Global || r == region)
                    {
                        return true;
                    }
                }
        }
        return false;
    }
}

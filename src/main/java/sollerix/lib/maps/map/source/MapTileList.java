/*
 * Named list type for the tile layers that a MapSource builds and caches.
 */
package sollerix.lib.maps.map.source;

import java.util.ArrayList;

public class MapTileList extends ArrayList<MapTileSource>
{
}

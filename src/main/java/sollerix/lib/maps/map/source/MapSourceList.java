package sollerix.lib.maps.map.source;

import java.util.ArrayList;

/**
 * List of available map sources.
 */
public class MapSourceList extends ArrayList<MapSource>
{
}

package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

public class TileFilterLayer extends org.oscim.layers.tile.vector.a {
    /**
     * Checked in list order by a(...) on every non-polygon geometry.
     */
    private final org.oscim.utils.c.a.a_2<org.oscim.utils.c.b<org.oscim.layers.tile.vector.a.a_2>> filters = new org.oscim.utils.c.a.a_2<>();

    public TileFilterLayer(org.oscim.map.b map, org.oscim.tiling.d tileSource) {
        super(map, tileSource);
    }

    @Override
    public boolean a(MapTile tile, org.oscim.renderer.bucket.f buckets, org.oscim.core.d geometry) {
        // Polygons are accepted at once without asking any filter. Otherwise the first filter
        // returning true wins, and an empty list gives false.
        if (geometry.e == GeometryBuffer.GeometryType.POLY)
            return true;

        org.oscim.utils.c.b<org.oscim.layers.tile.vector.a.a_2> it = filters.h();
        for (; it != null; it = (org.oscim.utils.c.b<org.oscim.layers.tile.vector.a.a_2>) it.s) {
            if (it.a.a(tile, buckets, geometry))
                return true;
        }

        return false;
    }

}

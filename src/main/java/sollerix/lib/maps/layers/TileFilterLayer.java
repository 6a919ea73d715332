/*
 * A vector tile layer that overrides the process-hook check used during tile loading. Polygons are
 * always accepted, and any other geometry is accepted as soon as one hook in filters returns true.
 */
package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

public class TileFilterLayer extends org.oscim.layers.tile.vector.VectorTileLayer {
    /**
     * Checked in list order by callProcessHooks(...) on every non-polygon geometry.
     */
    private final org.oscim.utils.pool.Inlist.List<org.oscim.utils.pool.LList<org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook>> filters = new org.oscim.utils.pool.Inlist.List<>();

    public TileFilterLayer(org.oscim.map.Map map, org.oscim.tiling.TileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    public boolean callProcessHooks(MapTile tile, org.oscim.renderer.bucket.RenderBuckets buckets, org.oscim.core.MapElement geometry) {
        // Polygon geometries return true before any hook is asked.
        if (geometry.type == GeometryBuffer.GeometryType.POLY)
            return true;

        // Hooks after the first one that returns true are not called. With an empty list, or when
        // every hook returns false, the result is false.
        org.oscim.utils.pool.LList<org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook> it = filters.head();
        for (; it != null; it = (org.oscim.utils.pool.LList<org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook>) it.next) {
            if (it.data.process(tile, buckets, geometry))
                return true;
        }

        return false;
    }

}

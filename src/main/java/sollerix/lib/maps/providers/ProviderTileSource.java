/*
 * Passes a tile source, decoder and HTTP engine unchanged to VTM's UrlTileDataSource, adding no
 * behavior of its own.
 */
package sollerix.lib.maps.providers;

public class ProviderTileSource extends org.oscim.tiling.source.UrlTileDataSource {



    public ProviderTileSource(org.oscim.tiling.source.UrlTileSource tileSource, org.oscim.tiling.source.ITileDecoder tileDecoder,org.oscim.tiling.source.HttpEngine dataSource) {
        super(tileSource,tileDecoder,dataSource);

    }

}

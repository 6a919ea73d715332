package sollerix.lib.maps.providers;

/**
 * Passes all three arguments unchanged to the superclass constructor.
 */
public class ProviderTileSource extends org.oscim.tiling.source.e {



    public ProviderTileSource(org.oscim.tiling.source.f tileSource, org.oscim.tiling.source.b tileDecoder,org.oscim.tiling.source.a_2 dataSource) {
        super(tileSource,tileDecoder,dataSource);

    }

}

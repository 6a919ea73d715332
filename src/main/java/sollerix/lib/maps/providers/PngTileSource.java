/*
 * Loads raster map tiles as images over HTTP through VTM's UrlTileSource machinery. The builder
 * sets a URL template of /{Z}/{X}/{Y}.png with zoom 0 to 17, and the public constructor replaces
 * the URL, key and zoom range. getDataSource pairs a UrlTileDataSource and the source's HTTP
 * engine with a PngTileDecoder that turns each response body into a tile bitmap.
 */
package sollerix.lib.maps.providers;

import java.io.InputStream;

import org.slf4j.LoggerFactory;

public class PngTileSource extends org.oscim.tiling.source.UrlTileSource {
    /**
     * Logs under LwHttp's logger name, not this class's.
     */
    static final org.slf4j.Logger LOG = LoggerFactory.getLogger(org.oscim.tiling.source.LwHttp.class);


    public PngTileSource(String url, String apiKey, int zoomMin, int zoomMax) {
        // The given URL, key and zoom range override the builder defaults.
        super(builder().url(url).apiKey(apiKey).zoomMin(zoomMin).zoomMax(zoomMax));
    }

    protected PngTileSource(Builder<?> builder) {
        super(builder);
    }


    public static Builder<?> builder() {
        return new Builder();
    }

    @Override
    public org.oscim.tiling.ITileDataSource getDataSource() {
        return new org.oscim.tiling.source.UrlTileDataSource(this, new PngTileDecoder(),getHttpEngine());
    }

    public class PngTileDecoder implements org.oscim.tiling.source.ITileDecoder {
        @Override
        public boolean decode(org.oscim.core.Tile tile, org.oscim.tiling.ITileDataSink tileSink, InputStream inputStream) {
            org.oscim.backend.canvas.Bitmap bitmap = org.oscim.backend.CanvasAdapter.decodeBitmap(inputStream);

            // An undecodable body returns false, so no image is set for the tile.
            if (!bitmap.isValid()) {LOG.debug("{} invalid bitmap", tile);return false;}
            tileSink.setTileImage(bitmap);
            return true;
        }
    }
    public static class Builder<T extends Builder<T>> extends org.oscim.tiling.source.UrlTileSource.Builder<T> {
        public Builder() {
            super(null, "/{Z}/{X}/{Y}.png", 0, 17);
        }

        @Override
        public PngTileSource build() {
            return new PngTileSource(this);
        }
    }
}

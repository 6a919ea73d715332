package sollerix.lib.maps.providers;

import java.io.InputStream;

import org.slf4j.LoggerFactory;

public class PngTileSource extends org.oscim.tiling.source.f {
    static final org.slf4j.b LOG = LoggerFactory.a(org.oscim.tiling.source.c.class);


    public PngTileSource(String name, String url, int zoomMin, int zoomMax) {
        // The given name, URL and zoom range override the builder defaults.
        super(builder().b(name).a(url).a(zoomMin).b(zoomMax));
    }


    public static Builder<?> builder() {
        return new Builder();
    }

    @Override
    public org.oscim.tiling.c g() {
        return new org.oscim.tiling.source.e(this, new PngTileDecoder(),A());
    }

    public class PngTileDecoder implements org.oscim.tiling.source.b {
        @Override
        public boolean a(org.oscim.core.j tile, org.oscim.tiling.b tileSink, InputStream inputStream) {
            org.oscim.backend.canvas.a bitmap = org.oscim.backend.b.c(inputStream);

            // An invalid bitmap is logged and reported as a failure without reaching the sink.
            if (!bitmap.a()) {LOG.a("{} invalid bitmap", tile);return false;}
            tileSink.a(bitmap);
            return true;
        }
    }
    public static class Builder<T extends Builder<T>> extends org.oscim.tiling.source.f.a<T> {
        public Builder() {
            // Defaults are no name, a /{Z}/{X}/{Y}.png pattern and zoom 0 to 17.
            super(null, "/{Z}/{X}/{Y}.png", 0, 17);
        }
    }
}

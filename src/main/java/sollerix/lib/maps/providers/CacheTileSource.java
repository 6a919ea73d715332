package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves tiles from a TileCache and stores newly written ones there, under the max zoom of
 * mapInfo.
 */
public class CacheTileSource implements org.oscim.tiling.a {

    private final TileCache store;
    private final MapTileSource mapInfo;
    public CacheTileSource(TileCache t,MapTileSource mapInfo) {
        store = t;
        this.mapInfo=mapInfo;
    }
    private void writeTile(org.oscim.core.j t,ByteArrayOutputStream stream,boolean success){store.writeTile(mapInfo,t,stream);}
    class CacheTileOutput implements org.oscim.tiling.a.b {
        final org.oscim.core.j tile;
        final ByteArrayOutputStream buffer;

        CacheTileOutput(org.oscim.core.j tile, ByteArrayOutputStream buffer) {
            this.tile = tile;
            this.buffer = buffer;
        }

        @Override
        public OutputStream a() {
            return buffer;
        }

        @Override
        public void a(boolean success) {
            writeTile(tile, buffer, success);
        }
    }

    public void setTimeout(long timeout) {
    }

    @Override
    public org.oscim.tiling.a.a_2 b(org.oscim.core.j tile) {
        // A cache miss returns null rather than an empty input.
        InputStream is = store.readTileByInfo(mapInfo,tile);
        if (is == null){return null;}
        return new CacheTileInput(tile, is);
    }

    class CacheTileInput implements org.oscim.tiling.a.a_2 {
        final org.oscim.core.j tile;
        final InputStream input;

        public CacheTileInput(org.oscim.core.j tile, InputStream ins) {
            this.tile = tile;
            this.input = ins;
        }

        @Override
        public InputStream a() {
            return input;
        }
    }

    @Override
    public org.oscim.tiling.a.b a(org.oscim.core.j tile) {
        // Output goes to an in-memory buffer that starts at 8 KiB. It reaches the cache only when
        // the output is finished.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1<<13);
        return new CacheTileOutput(tile, os);
    }

}

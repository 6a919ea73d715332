/*
 * Adapts a TileCache file store to VTM's ITileCache interface for one map source, whose max zoom
 * the store uses in every lookup. A read goes straight to store.readTileByInfo, and a found stream
 * is wrapped with its tile in a CacheTileInput, while a miss (null stream) gives a null reader.
 * Writes are staged in memory: writeTile hands out a CacheTileOutput, the caller fills its buffer
 * through getOutputStream, and nothing reaches disk until complete(true).
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheTileSource implements org.oscim.tiling.ITileCache {

    private final TileCache store;
    private final MapTileSource mapInfo;
    public CacheTileSource(TileCache t,MapTileSource mapInfo) {
        store = t;
        this.mapInfo=mapInfo;
    }
    /**
     * Only a successful download is saved; with success false the buffered bytes are dropped, and
     * the store's boolean result is not checked.
     */
    private void writeTile(org.oscim.core.Tile t,ByteArrayOutputStream stream,boolean success){if(success){store.writeTile(mapInfo,t,stream);}}
    /**
     * Each writer owns its own buffer, so writers for different tiles share no state.
     */
    class CacheTileOutput implements org.oscim.tiling.ITileCache.TileWriter {
        final org.oscim.core.Tile tile;
        final ByteArrayOutputStream buffer;

        CacheTileOutput(org.oscim.core.Tile tile, ByteArrayOutputStream buffer) {
            this.tile = tile;
            this.buffer = buffer;
        }

        @Override
        public org.oscim.core.Tile getTile() {
            return tile;
        }

        @Override
        public OutputStream getOutputStream() {
            return buffer;
        }

        @Override
        public void complete(boolean success) {
            writeTile(tile, buffer, success);
        }
    }

    public void setTimeout(long timeout) {
    }

    /**
     * The TileCache has no size limit, so VTM's size hint is ignored.
     */
    @Override
    public void setCacheSize(long size) {
    }

    @Override
    public org.oscim.tiling.ITileCache.TileReader getTile(org.oscim.core.Tile tile) {
        InputStream is = store.readTileByInfo(mapInfo,tile);
        if (is == null){return null;}
        return new CacheTileInput(tile, is);
    }

    class CacheTileInput implements org.oscim.tiling.ITileCache.TileReader {
        final org.oscim.core.Tile tile;
        final InputStream input;

        public CacheTileInput(org.oscim.core.Tile tile, InputStream ins) {
            this.tile = tile;
            this.input = ins;
        }

        @Override
        public org.oscim.core.Tile getTile() {
            return tile;
        }

        @Override
        public InputStream getInputStream() {
            return input;
        }
    }

    @Override
    public org.oscim.tiling.ITileCache.TileWriter writeTile(org.oscim.core.Tile tile) {
        // A fresh buffer for each tile, starting at 8192 bytes and growing as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1<<13);
        return new CacheTileOutput(tile, os);
    }

}

/*
 * Keeps map tiles in an SQLite table named tiles, keyed by tilez, tilex and tiley, and serves them
 * as a VTM ITileCache. A writer from writeTile collects bytes in a pooled buffer. Its complete
 * call copies the bytes out, returns the buffer to the pool and, on success, inserts a row through
 * one precompiled statement. getTile queries by the tile's three coordinates and hands back the
 * blob as an in-memory stream, or null on a miss. The database is opened once in the constructor
 * and closed from finalize.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.jsonsql.TileDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SqliteTileSource implements org.oscim.tiling.ITileCache {
    private final DatabaseHelper helper;
    private final SQLiteDatabase database;
    private final String[] queryArgs = new String[3];
    /**
     * Buffers released by completed writers and reused by later writeTile calls; every access
     * locks the list itself.
     */
    private final ArrayList<ByteArrayOutputStream> outputPool;
    private final SQLiteStatement insertStatement;
    /**
     * Successful reads since the last AppBase.warmUp call; it is changed only inside the
     * synchronized getTile.
     */
    private int readCount;

    public SqliteTileSource(Context context,String tablename,String countName) {
        // tablename and countName go to TileDatabase; the helper does not use the context.
        helper = new DatabaseHelper(context,tablename,countName);
        database = helper.openDatabase();
        insertStatement = database.compileStatement("INSERT INTO tiles (tilez, tilex, tiley, data) VALUES(?,?,?,?)");
        outputPool = new ArrayList<ByteArrayOutputStream>();
    }

    @Override
    public org.oscim.tiling.ITileCache.TileWriter writeTile(org.oscim.core.Tile tile) {
        ByteArrayOutputStream os;
        synchronized (outputPool) {
            // Take the most recently returned buffer, or make a 1024-byte one when the pool is
            // empty.
            if (outputPool.size() == 0) {
                os = new ByteArrayOutputStream(1 << 10);
            } else {
                os = outputPool.remove(outputPool.size() - 1);
            }
        }
        return new SqliteTileOutput(tile, os);
    }

    public void setTimeout(long timeout) {
    }

    /**
     * The tile database has no size limit, so VTM's size hint is ignored.
     */
    @Override
    public void setCacheSize(long size) {
    }

    class DatabaseHelper extends TileDatabase {

        public DatabaseHelper(Context context,String name,String countname) {
            super(name, countname, 1);
        }

    }


    public void writeTile(org.oscim.core.Tile tile, ByteArrayOutputStream output, boolean success) {
        // The bytes must be copied out before reset, which empties the buffer for its next user.
        byte[] blob = null;
        if (success) {
            blob = output.toByteArray();
        }
        // The buffer goes back to the pool on failure too, so each completed writer returns its
        // buffer.
        synchronized (outputPool) {
            output.reset();
            outputPool.add(output);
        }
        if (success) {
            // All writers share one statement, so the lock keeps two inserts from mixing their
            // bound values; clearBindings leaves it empty for the next insert.
            synchronized (insertStatement) {
                insertStatement.bindLong(1, tile.zoomLevel);
                insertStatement.bindLong(2, tile.tileX);
                insertStatement.bindLong(3, tile.tileY);
                insertStatement.bindBlob(4, blob);
                insertStatement.execute();
                insertStatement.clearBindings();
            }
        }
    }

        /**
         * Synchronized because queryArgs is one shared array. The argument order matches the
         * insert, so zoomLevel, tileX and tileY are tilez, tilex and tiley.
         */
        @Override
        public synchronized org.oscim.tiling.ITileCache.TileReader getTile(org.oscim.core.Tile tile) {
            queryArgs[0] = String.valueOf(tile.zoomLevel);
            queryArgs[1] = String.valueOf(tile.tileX);
            queryArgs[2] = String.valueOf(tile.tileY);
            Cursor c = database.rawQuery("SELECT data FROM tiles WHERE tilez=? AND tilex=? AND tiley=?", queryArgs);
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            // The blob is copied into memory, so the cursor can be closed before returning.
            InputStream is = new ByteArrayInputStream(c.getBlob(0));
            c.close();
            readCount++;
            // On the 250th hit the counter reaches 250, AppBase.warmUp runs and counting restarts
            // from zero.
            if (readCount >= 250) {
                AppBase.warmUp();
                readCount = 0;
            }
            return new SqliteTileInput(tile, is);
        }

        class SqliteTileInput implements org.oscim.tiling.ITileCache.TileReader {
            final org.oscim.core.Tile tile;
            final InputStream input;

            public SqliteTileInput(org.oscim.core.Tile tile,InputStream ins)
            {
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

    class SqliteTileOutput implements org.oscim.tiling.ITileCache.TileWriter {
        final org.oscim.core.Tile tile;
        final ByteArrayOutputStream buffer;

        SqliteTileOutput(org.oscim.core.Tile tile, ByteArrayOutputStream buffer) {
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

    @Override
    protected void finalize() throws Throwable {
        if (database.isOpen()) {
            database.close();
        }
        super.finalize();
    }
}

/*
 * Fetches tiles over HTTP for the tile loader. sendRequest or fetch reads the whole response into
 * tileData and can wrap it in a stream that read() hands to the decoder. setCache copies the same
 * bytes to a cache stream, and requestCompleted closes the stream and drops the bytes. Per-request
 * state lives in plain fields, so one tile's calls finish before the next fetch on the same
 * instance. A static counter shared by all instances calls AppBase.warmUp after every 101 cleared
 * tiles.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.oscim.tiling.source.HttpEngine;
import org.oscim.utils.IOUtils;

/**
 * Tile source to fetch tiles using HTTP. Creates URLConnection for given url
 * string and copies tile stream.
 */
public class HttpTileSource implements HttpEngine
{
    private InputStream cachedStream;
    private byte[] tileData;
    private MapTileSource source;
    private Preferences prefs;

    private static int failureCount = 0;

    public HttpTileSource(MapTileSource source)
    {
        this.source = source;
        this.prefs = Preferences.getInstance();
    }

    // reads the whole stream after skipping getMinZoom() leading bytes
    private byte[] readTileBytes(InputStream data)
    {
        ByteArrayOutputStream pos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;

        try
        {
            // getMinZoom() single bytes are skipped before copying, so a source with minZoom 0
            // skips nothing. Each read() result is discarded, including -1 at the end of the
            // stream.
            for (int i = 0; i < source.getMinZoom(); i++)
                data.read();           // skip these bytes

            while ((count = data.read(buffer, 0, buffer.length))
                    != -1)
            {
                pos.write(buffer, 0, count);
            }
            pos.flush();
            return pos.toByteArray();
        }
        catch (Exception e)
        {
            // Any read error yields null, which fetch stores in tileData; a null tileData makes
            // setCache and clearData do nothing.
            return null;
        }
    }

    /**
     * clean up when cache is written
     */
    private void clearData()
    {
        if (tileData != null)
        {
            tileData = null;

            // after more than 100 cleared tiles reset the counter and notify the app
            failureCount++;
            if (failureCount > 100)
            {
                failureCount = 0;
                AppBase.warmUp();
            }
        }
    }

    /**
     * returns the stream for tile decoding
     */
    @Override
    public InputStream read()
    {
        return cachedStream;
    }

    @Override
    public synchronized void setCache(OutputStream os)
    {
        // When there are no fetched bytes or no target, clearData is not reached, so tileData is
        // left for requestCompleted to clear.
        if (tileData == null || os == null)
            return;
        try
        {
            os.write(tileData, 0, tileData.length);
            os.flush();
        }
        catch (IOException ignored)
        {
        }
        // Clearing after the write lets a tile's bytes be cached only once; a second setCache for
        // the same fetch returns early.
        clearData();
    }

    @Override
    public void sendRequest(org.oscim.core.Tile tile) throws IOException
    {
        fetch(tile, true);
    }

    public void fetch(org.oscim.core.Tile tile, boolean keepStream) throws IOException
    {
        // Without network permission from preferences, the call returns quietly and leaves
        // tileData and cachedStream as the previous request left them.
        if (! prefs.canUseNetwork()) return;        // not allowed

        if (tile == null)
            throw new IllegalArgumentException("Tile cannot be null.");
        URL url = new URL(sollerix.lib.Shared.AppConfig.applyTileHost(source.getTileUrl(tile)));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        source.prepareConnection(connection);

        // setFollowRedirects is static on HttpURLConnection, so this turns off redirect following
        // for every connection the process opens afterwards, not only this one.
        HttpURLConnection.setFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(30 * 1000);
        try
        {
            tileData = readTileBytes(connection.getInputStream());
            if (keepStream)
                cachedStream = new ByteArrayInputStream(tileData);
        }
        catch (FileNotFoundException e)
        {
            // HttpURLConnection throws FileNotFoundException for error statuses such as 404. It is
            // rethrown as an IOException that carries the response code and message.
            throw new IOException("ERROR " + connection.getResponseCode() + ": " + connection.getResponseMessage());
        }
    }

    @Override
    public boolean requestCompleted(boolean success)
    {
        // The stream is closed and the bytes cleared whether or not the request succeeded, and the
        // success flag is returned unchanged.
        IOUtils.closeQuietly(cachedStream);
        cachedStream = null;
        clearData();
        return success;
    }

    public byte[] getTileData()
    {
        return tileData;
    }

    @Override
    public void close()
    {
        if (cachedStream != null)
        {
            final InputStream stream = cachedStream;
            cachedStream = null;

            // The stream is closed on a new thread, so close() returns without waiting on it.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    IOUtils.closeQuietly(stream);
                }
            }).start();
        }
    }
}

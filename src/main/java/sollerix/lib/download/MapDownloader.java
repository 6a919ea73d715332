/*
 * Fetches a whole map bundle for one tile source into a local file, and later unpacks it into the
 * tile cache. download() starts a FetchThread that streams the file from the server.
 * loadFromCache() starts a ReadThread that parses the file into tiles and deletes it afterwards.
 * onStart runs on the caller's thread, while progress and the closing onFinish run on the
 * background thread. The static cancelled flag is shared by every instance, reset by each download
 * or load call and set by cancel().
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.settings.Preferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MapDownloader {
    public interface Listener {
        void onStart();
        void onProgress(long total, long downloaded);
        void onFinish(boolean success);
    }

    /**
     * Eight bytes copied over the start of every tile read from the bundle before that tile is
     * saved.
     */
    private static final byte[] pngSignature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10 };
    private static boolean cancelled = false;

    private String fileName;
    private MapTileSource map;
    private Listener listener;

    private int mapVersion;
    private String mapName;

    public MapDownloader(MapTileSource map) {
        this.map = map;
        // The bundle name combines the app name and the source's max zoom: an app named "Trail
        // Map" with max zoom 16 gives "Trail Map_16.map". Spaces are escaped only when the request
        // URL is built.
        fileName = AppBase.getInstance().getAppName() + "_" + map.getMaxZoom() + ".map";
    }

    /**
     * Only sets the flag; running threads notice it between chunks or tiles, and a later download
     * or loadFromCache call clears it again.
     */
    public static void cancel() {
        cancelled = true;
    }

    private void reportProgress(long total, long downloaded) {
        if (listener != null) {
            listener.onProgress(total, downloaded);
        }
    }

    private void reportFinished(boolean success) {
        if (listener != null) {
            listener.onFinish(success);
        }
    }

    private File getCacheFile() {
        return new File(Preferences.getMapPath2() + File.separator + fileName);
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void download(Listener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStarted();

        File file = getCacheFile();
        if (!file.exists()) {
            file.delete();
        }

        new FetchThread(this, file).start();
    }

    /**
     * A missing file reports failure at once, without starting a thread.
     */
    public void loadFromCache(Listener listener) {
        cancelled = false;
        this.listener = listener;
        notifyStarted();

        File file = getCacheFile();

        if (!file.exists()) {
            reportFinished(false);
        } else {
            new ReadThread(this, file).start();
        }
    }

    private class FetchThread extends Thread {
        private MapDownloader owner;
        private File cacheFile;
        private long totalLength;

        FetchThread(MapDownloader owner, File cacheFile) {
            this.owner = owner;
            this.cacheFile = cacheFile;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean result = true;
            try {

                // Escape spaces of the app name
                URL url = new URL(sollerix.lib.Shared.AppConfig.applyTileHost("http://maps.example/map_zip/") + owner.fileName.replaceAll(" ", "%20"));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // This static setter changes the default for connections created afterwards
                // anywhere in the process, not for con, which already exists.
                HttpURLConnection.setFollowRedirects(false);

                con.setUseCaches(false);
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);

                // Is -1 when the server sends no length, and that value is passed to onProgress as
                // the total.
                totalLength = con.getContentLength();

                InputStream inputStream = con.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(cacheFile);

                byte[] data = new byte[1024];
                long downloadedLength = 0;
                int bytesRead;

                // The flag is tested after each read, so a chunk read after cancellation is
                // dropped and the partly written file is deleted below.
                while ((bytesRead = inputStream.read(data)) != -1 && !cancelled) {
                    downloadedLength += bytesRead;
                    outputStream.write(data, 0, bytesRead);

                    owner.reportProgress(totalLength, downloadedLength);
                }

                inputStream.close();
                outputStream.close();
                con.disconnect();

                if (cancelled) {
                    cacheFile.delete();
                    result = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an error status (which makes getInputStream throw), ends
                // in onFinish(false).
                result = false;
            }

            owner.reportFinished(result);
        }
    }

    private class ReadThread extends Thread {
        private MapDownloader owner;
        private File cacheFile;
        private long totalLength;

        ReadThread(MapDownloader owner, File cacheFile) {
            this.owner = owner;
            this.cacheFile = cacheFile;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean result = false;
            DataInputStream inputStream = null;
            FileInputStream fileStream = null;
            // Every tile is saved with the source's maximum zoom.
            int mapZoom = owner.map.getMaxZoom();
            totalLength = cacheFile.length();

            TileCache cache = new TileCache();

            try {
                fileStream = new FileInputStream(cacheFile);
                inputStream = new DataInputStream(fileStream);

                // Bundle layout: int version, int name length, UTF-8 name bytes, then records of
                // int tileLen, int x, int y, int size and size bytes of image data, with integers
                // big-endian as DataInputStream reads them. A tileLen of 0 or the end of the file
                // stops the loop.
                owner.mapVersion = inputStream.readInt();
                int nameLength = inputStream.readInt();
                // Lengths are checked against the bytes still available, so a damaged header
                // throws instead of allocating a huge array, and the throw ends in
                // onFinish(false).
                if (nameLength < 0 || nameLength > fileStream.available()) {
                    throw new IOException("Invalid map name length: " + nameLength);
                }
                byte[] data = new byte[nameLength];
                inputStream.read(data, 0, nameLength);
                owner.mapName = new String(data, "UTF-8");

                while (fileStream.available() > 0) {
                    int tileLen = inputStream.readInt();

                    if (tileLen == 0) {
                        break;
                    }

                    int tileX = inputStream.readInt();
                    int tileY = inputStream.readInt();
                    int size = inputStream.readInt();
                    // A tile must be at least as long as the signature written over its start, and
                    // no longer than what remains of the file.
                    if (size < pngSignature.length || size > fileStream.available()) {
                        throw new IOException("Invalid tile size: " + size);
                    }
                    byte[] tileBytes = new byte[size];

                    inputStream.read(tileBytes, 0, size);
                    // overwrite the start of the tile with the PNG signature
                    for (int index = 0; index < pngSignature.length; index++) {
                        tileBytes[index] = pngSignature[index];
                    }

                    cache.saveTile(tileBytes, mapZoom, tileLen, tileX, tileY);

                    // Progress is the number of bytes consumed so far: a total of 10,000 with
                    // 2,500 still available reports 7,500.
                    owner.reportProgress(totalLength, totalLength - fileStream.available());

                    if (cancelled) {
                        break;
                    }
                }

                // True only when the loop reached the end of the file or a zero record without
                // being cancelled.
                result = !cancelled;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The bundle is removed whether parsing succeeded, failed or was cancelled, so a
            // second load needs a new download.
            cacheFile.delete();
            owner.reportFinished(result);
        }
    }
}

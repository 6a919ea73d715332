/*
 * Represents one cached photo: where it is fetched from, its case-folded key used for lookups, and
 * the absolute path of its local file. A constructor derives the key, an optional anchor, the URL
 * and the file path. download() then fills the file once over HTTP, writing a four-byte marker
 * before the body. readContent() reads such a file back and strips that marker when present. The
 * cached flag belongs to each instance, so a second download() on the same entry returns at once,
 * while a new entry for the same key rechecks the file on disk.
 */
package sollerix.lib.cache;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class CacheEntry {

    /**
     * Prefix written at the start of every file that download() saves; readContent() removes it
     * only when all four bytes match, so files without it come back unchanged.
     */
    public static final byte[] magic = { 0x0F, 0x14, 0x19, 0x1E };

    /**
     * These defaults stay in place when the two-argument constructor gets a null key, so the
     * getters return empty strings rather than null on that path.
     */
    private String key = "";
    private String anchor = "";
    private String url = "";
    private String lowerKey = "";
    private boolean cached = false;
    private String filePath = "";

    /**
     * The photo name serves as both key and url, and the file location comes from
     * Adventure.photoFile rather than StoragePaths.
     */
    public CacheEntry(Photo photo) {
        key = photo.getName();
        url = key;
        lowerKey = key.toLowerCase(Locale.getDefault());

        File file = Adventure.photoFile(photo, false);
        this.filePath = file.getAbsolutePath();
    }

    public CacheEntry(String key) {
        this(key, null);
    }

    /**
     * Splits off an anchor after the first '#' only when that is not the first character, and
     * URL-decodes it: "trail/a.jpg#Old%20Mill" gives key "trail/a.jpg" and anchor "Old Mill". When
     * decoding yields an empty string, the raw anchor is kept. The url becomes baseUrl followed by
     * the key, or null when baseUrl is null.
     */
    public CacheEntry(String key, String baseUrl) {
        if (key != null) {
            int anchorPos = key.indexOf("#");
            if (anchorPos > 0) {
                anchor = key.substring(anchorPos + 1);
                key = key.substring(0, anchorPos);

                String str = WebClient.urlDecode(anchor);
                if (str.length() > 0) {
                    anchor = str;
                }
            }

            url = baseUrl;
            this.key = key;

            if (url != null) {
                url = baseUrl + key;
            }

            // Lower-cased with the default locale; CacheEntryList compares this value to reject
            // keys that differ only in case.
            lowerKey = key.toLowerCase(Locale.getDefault());

            File file = StoragePaths.getPhotoFile(key);
            this.filePath = file.getAbsolutePath();
        }
    }

    /**
     * Returns null when the file is missing or empty. Otherwise it returns the whole file, sized
     * from file.length() and read in a single read call, with any read or close error swallowed.
     */
    public static byte[] readContent(File file) {
        byte[] data = null;
        if (file.exists()) {
            int length = (int) file.length();
            data = new byte[length];

            BufferedInputStream inputStream = null;
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                inputStream = new BufferedInputStream(fileInputStream);
                inputStream.read(data, 0, length);
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) { }
                }

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) { }
                }
            }

            if (data != null && data.length != 0) {
                boolean shouldRemove = true;

                // check if the photo contains the magic bytes

                for (int t = 0; t < magic.length; t++) {
                    if (data[t] != magic[t]) {
                        shouldRemove = false;
                        break;
                    }
                }

                if (shouldRemove) {

                    // remove the magic prefix

                    int magicBytesLength = magic.length;
                    // Example: a 104-byte file starting with the four marker bytes yields a
                    // 100-byte array holding bytes 4 to 103 of the file.
                    byte[] newData = new byte[data.length - magicBytesLength];

                    for (int x = 0; x < newData.length; x++) {
                        newData[x] = data[x + magicBytesLength];
                    }
                    data = newData;
                }
            } else {
                data = null;
            }
        }

        return data;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLowerKey() {
        return lowerKey;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Does nothing once this entry has found or written its file. An existing file counts as
     * cached without its content being checked. A missing file is fetched only when Preferences
     * allow network use, and a non-OK status leaves cached false without creating a file, so the
     * next call tries again.
     */
    public void download() {
        FileOutputStream fileOutputStream = null;
        InputStream in = null;
        HttpURLConnection connection = null;

        if (!cached) {
            File file = new File(filePath);
            if (file.exists()) {
                cached = true;
            } else {
                Preferences preferences = Preferences.getInstance();

                if (preferences.canUseNetwork()) {
                    // Escape spaces
                    String urlString = sollerix.lib.Shared.AppConfig.applyTileHost(url).replaceAll(" ", "%20");

                    try {
                        connection = WebClient.openConnection(
                            new URL(urlString),
                            preferences.getConnectionTimeOut(),
                            preferences.getScriptTimeOut(),
                            WebClient.ActionType.None
                        );

                        // Timeouts come from Preferences; any failure from here on is swallowed
                        // and shows only as cached staying false.
                        connection.connect();

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = connection.getInputStream();
                            fileOutputStream = new FileOutputStream(file);

                            // write the magic prefix first

                            fileOutputStream.write(magic, 0, magic.length);

                            byte[] data = new byte[2048];
                            int read = 0;

                            while ((read = in.read(data)) != -1) {
                                fileOutputStream.write(data, 0, read);
                            }

                            // cached is set only after the whole body has been copied, which the
                            // finally block relies on to tell a finished file from a partial one.
                            FileUtils.notifyMediaScanner(file);
                            cached = true;
                        }

                    } catch (Exception ignored) {
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ignored) {}

                        // A file that was opened but not completed is deleted after its stream is
                        // closed, so a later call does not take a partial download for a cached
                        // one.
                        if (!cached && fileOutputStream != null) {
                            file.delete();
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        }
    }
}

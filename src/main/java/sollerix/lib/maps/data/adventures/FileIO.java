/*
 * Static text-file helpers: read returns a file's contents or null, and write replaces a file's
 * contents without reporting errors.
 */
package sollerix.lib.maps.data.adventures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

/**
 * Reads and writes the JSON text files of an adventure.
 */
public class FileIO {

    /**
     * The whole file as one string, lines joined without separators like BaseModel.readJsonFile.
     * Null when the file does not exist or cannot be read.
     */
    public static String read(File f) {
        if (f == null || !f.exists()) return null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // FileReader uses the platform default charset. readLine drops line terminators, so
            // "{\n\"a\":1\n}" reads as "{\"a\":1}".
            BufferedReader br = new BufferedReader(new FileReader(f));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            // Any read error gives null, the same as a missing file, so callers cannot tell the
            // two cases apart.
            return null;
        }
        return sb.toString();
    }

    /**
     * Replaces the file with the text, creating the parent folder when missing. A null text
     * writes nothing.
     */
    public static void write(File f, String text) {
        if (f == null || text == null) return;
        if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
        try {
            // FileOutputStream truncates an existing file and the writer uses the platform default
            // charset; errors from opening or writing are caught and not passed on.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f));
            writer.write(text);
            writer.close();
        } catch (Exception e) {
        }
    }
}

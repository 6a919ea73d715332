/*
 * Packs a list of files into one zip archive, streaming each through a shared 8 KB buffer into its
 * own entry. A file that fails is noted and skipped while the rest are still added; a failure to
 * create or close the archive is noted too. zipFiles returns false after any failure.
 */
package sollerix.lib.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive; problems are collected in a log
 */
public class ZipArchiver {
	/**
	 * Never cleared, so repeated zipFiles calls on one instance keep appending to it, one "path:
	 * message" line per failure.
	 */
	private StringBuilder log = new StringBuilder();

	/**
	 * Writes the files, each under its own name without folders, into the archive at zipPath.
	 */
	public boolean zipFiles(List<String> files, String zipPath) {
		boolean result = true;
		byte[] buffer = new byte[8192];
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(zipPath));
			for (String path : files) {
				File file = new File(path);
				InputStream input = null;
				try {
					input = new BufferedInputStream(new FileInputStream(file));
					// Only the base name is stored. Two files with the same name in different
					// folders therefore clash: putNextEntry throws ZipException for the second,
					// and it is logged as that file's failure.
					zip.putNextEntry(new ZipEntry(file.getName()));
					int count;
					while ((count = input.read(buffer)) > 0) {
						zip.write(buffer, 0, count);
					}
					zip.closeEntry();
				} catch (IOException ex) {
					// One file failing does not stop the loop; the next file is still tried.
					result = false;
					log.append(path).append(": ").append(ex.getMessage()).append("\n");
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		} catch (IOException ex) {
			result = false;
			log.append(zipPath).append(": ").append(ex.getMessage()).append("\n");
		} finally {
			// Closing writes the archive's central directory, so a failure here can leave the
			// archive unreadable even when every file was added. That is why it also sets result
			// to false.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ex) {
					result = false;
					log.append(zipPath).append(": ").append(ex.getMessage()).append("\n");
				}
			}
		}
		return result;
	}

	public String getLog() {
		return log.toString();
	}
}

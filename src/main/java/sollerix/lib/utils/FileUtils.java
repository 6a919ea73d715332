/*
 * Static file helpers built on java.io.File. They create parent folders, delete or measure a
 * folder tree depth-first, sort files by name and ask the media scanner to index a file.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;

import android.media.MediaScannerConnection;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File system helpers
 */
public class FileUtils {

	/**
	 * Makes a new or changed file visible to the media scanner (and so to MTP clients).
	 */
	public static void notifyMediaScanner(File file) {
		if (file == null) {
			return;
		}
		// No MIME type and no completion callback are passed, so the call returns before scanning
		// ends.
		MediaScannerConnection.scanFile(AppBase.getAppContext(), new String[] { file.getAbsolutePath() }, null, null);
	}

	/**
	 * Creates the parent folders of the given file if they do not exist.
	 */
	public static boolean createDirectory(File file) {
		File parent = file.getParentFile();
		// Returns true when there is no parent, the parent exists, or mkdirs creates it. For
		// "/a/b/c.txt" this creates /a/b and never c.txt.
		return parent == null || parent.exists() || parent.mkdirs();
	}

	/**
	 * Creates the parent folders of the file at the given path if they do not exist.
	 */
	public static boolean createDirectoryForPath(String filePath) {
		return createDirectory(new File(filePath));
	}

	/**
	 * Deletes a file, or a folder with everything below it.
	 */
	public static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Failures on children are not checked. If any child remains, the final delete
					// of the folder fails and returns false.
					deleteRecursively(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Size in bytes of a file, or of all files below a folder. A missing file gives 0.
	 */
	public static long getSize(File file) {
		long size = 0;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// A folder whose listing fails lists as null and counts as 0 bytes.
			if (children != null) {
				for (File child : children) {
					size += getSize(child);
				}
			}
		} else if (file.exists()) {
			size = file.length();
		}
		return size;
	}

	/**
	 * Sorts the files by name, ignoring case.
	 */
	public static void sortFiles(List<File> files, final boolean descending) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				int result = lhs.getName().compareToIgnoreCase(rhs.getName());
				// Example: "b", "A" and "c" sort to A, b, c, or to c, b, A when descending.
				return descending ? -result : result;
			}
		});
	}
}

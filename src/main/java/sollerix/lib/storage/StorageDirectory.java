/*
 * Describes one candidate storage directory and provides static helpers for its marker files. The
 * constructor records free and total space, measured on the parent when the directory is missing.
 * It also checks whether a .nomedia file can exist there: when the file is missing, it writes one
 * as a probe and then removes it, along with the directory if that was missing too. Separate
 * static methods write, read and delete a cd_version file holding a version string, and create
 * empty files.
 */
package sollerix.lib.storage;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * A class to provide information on a selected external storage directory
 *
 */
public class StorageDirectory extends SizeFormatter
{
	private File directory;
	private long freeSpace;
	private String freeSpaceText;
	private long totalSpace;
	private String totalSpaceText;
	private boolean noMediaCreated = false;
	private boolean versionMarkerExists;
	private boolean dataDirectory;
	
	@SuppressLint("NewApi")
	public StorageDirectory(File directory, Resources resources, boolean versionMarkerExists, boolean dataDirectory)
	{
		this.directory = directory;
		this.dataDirectory = dataDirectory;
		boolean pathCreated = false;
		File file = directory;
		// A missing directory is measured through its parent; pathCreated remembers that the probe
		// below may create the directory, so it can be removed at the end.
		if (!file.exists())
		{
			file = file.getParentFile();
			pathCreated = true;
		}
		freeSpace = file.getFreeSpace();
		freeSpaceText = formatSize(freeSpace);
		totalSpace = file.getTotalSpace();
		totalSpaceText = formatSize(totalSpace);
		this.versionMarkerExists = versionMarkerExists;
		File nomediaFile = getNoMediaFile(directory);
		boolean noMediaCreatedNow = false;
		if (!nomediaFile.exists())
		{
			// mkdirs on the marker path creates the missing directory plus a folder named
			// .nomedia; createEmptyFile deletes that empty folder before writing the file.
			if (!directory.exists())
			{
				nomediaFile.mkdirs();
			}
			createEmptyFile(nomediaFile);
			noMediaCreatedNow = nomediaFile.exists();
		}
		// noMediaCreated becomes true for a marker that already existed or was just written; only
		// a marker made by this probe is deleted again.
		if (nomediaFile.exists())
		{
			noMediaCreated = true;
			if (noMediaCreatedNow)
			{
				nomediaFile.delete();
			}
		}
		if (pathCreated)
		{
			// delete succeeds only on an empty directory, so the folder is removed only if nothing
			// else was placed in it.
			directory.delete();
		}
	}
	
	public static File getVersionFile(File path)
	{
		return new File(path, "cd_version");
	}
	
	public static void deleteVersion(String path)
	{
		File f = new File(path);
		File file = getVersionFile(f);
		if (file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * Returns true only when the file was written; an existing file with the same content is left
	 * alone and gives false.
	 */
	private static boolean writeVersionFile(File file, String version)
	{
		boolean result = false;
		try
		{
			if (file.exists())
			{
				String fileDate = readVersion(file);
				if (fileDate.equals(version))
				{
					return result;
				}
				else
				{
					file.delete();
				}
			}
			if (!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(version);
			writer.close();
			fos.close();
			result = true;
		}
		catch (IOException e)
		{
			Log.w("ExternalStorage", "Error writing " + file, e);
		}
		return result;
	}
	
	public static boolean writeVersion(String path, String version)
	{
		File f = new File(path);
		File file = getVersionFile(f);
		return writeVersionFile(file, version);
	}
	
	public static File getNoMediaFile(File directory)
	{
		return new File(directory, ".nomedia");
	}
	
	public static void createNoMedia(String path)
	{
		File directory = new File(path);
		File file = getNoMediaFile(directory);
		createEmptyFile(file);
	}
	
	/**
	 * Any existing file is replaced by a new empty one; IO errors are swallowed, so callers check
	 * existence afterwards, as the constructor does.
	 */
	public static void createEmptyFile(File file)
	{
		try
		{
			if (file.exists())
			{
				file.delete();
			}
			if (!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.close();
		}
		catch (IOException e)
		{
			
		}
	}
	
	/**
	 * Lines are joined without line breaks, and any IO error gives an empty string.
	 */
	private static String readVersion(File file)
	{
		String result = "";
		try
		{
			InputStream inputStream = new FileInputStream(file);
			if (inputStream != null)
			{
				InputStreamReader input = new InputStreamReader(inputStream);
				BufferedReader buffreader = new BufferedReader(input);
				String line;
				StringBuilder text = new StringBuilder();
				while ((line = buffreader.readLine()) != null)
				{
					text.append(line);
				}
				inputStream.close();
				result = text.toString();
			}
		}
		catch (IOException e)
		{
		}
		return result;
	}
	
	public boolean getDataDirectory()
	{
		return dataDirectory;
	}
	
	public boolean getNoMediaCreated()
	{
		return noMediaCreated;
	}
	
	public File getDirectory()
	{
		return directory;
	}
	
	public String getFreeSpaceText()
	{
		return freeSpaceText;
	}
	
	@Override
	public String toString()
	{
		String result = directory.getAbsolutePath() + "\n\n";
		result += "Writable: " + (directory.canWrite() ? "True" : "False") + "\n";
		return result;
	}
}

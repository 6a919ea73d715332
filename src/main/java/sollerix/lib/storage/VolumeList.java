/*
 * Builds the list of candidate storage volumes and their writable app directories, all inside the
 * constructor. Volumes come, in order, from the primary external storage, the EXTERNAL_STORAGE and
 * SECONDARY_STORAGE variables, and the mounted paths from StorageUtils, each path kept once. Next,
 * a data folder beside each app-specific files dir and the app type folder on each volume are
 * probed through StorageDirectory. Each is attached to every volume whose path prefixes its own. A
 * timestamp version file is written to some volumes and deleted from all at the end, and a marker
 * file in the root folder exists only during construction.
 */
package sollerix.lib.storage;

import sollerix.lib.AppBase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VolumeList extends ArrayList<StorageVolume>
{
	private Context context;
	private Resources resources;
	private Locale locale;
	private File marker;
	private String externalPath = "";
	private String emulatedTarget;
	/**
	 * The leading separator lets the name be appended straight to a folder path; its presence in a
	 * directory is passed to StorageDirectory as versionMarkerExists.
	 */
	private final String dummyFileName = File.separator + ".dummyFile";
	
	@SuppressLint("NewApi")
	public VolumeList(String rootFolder)
	{
		// Current time in milliseconds, written as the version string to the volumes found below.
		String version = Long.toString(Calendar.getInstance().getTimeInMillis());
		createMarkerFile(rootFolder);
		context = AppBase.getAppContext();
		resources = context.getResources();
		locale = Locale.getDefault();
		
		//--Find possible emulated path
		emulatedTarget = readEnv("EMULATED_STORAGE_TARGET");
		
		//--The primary external storage via Environment.getExternalStorageDirectory() if it is mounted
		if (isExternalStorageMounted())
		{
			externalPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		if (!TextUtils.isEmpty(externalPath))
		{
			// The primary volume counts as emulated when its path starts with the emulated target,
			// ignoring case.
			StorageVolume av = new StorageVolume(
					externalPath,
					startsWithIgnoreCase(
							externalPath,
							emulatedTarget));
			av.writeVersion(version);
			addVolume(av);
		}
		
		//--The EXTERNAL_STORAGE path, unless it lies below the emulated storage target
		String externalStorage = readEnv("EXTERNAL_STORAGE");
		// Skipped when the value starts with the emulated target, ignoring case.
		if (!startsWithIgnoreCase(externalStorage, emulatedTarget))
		{
			StorageVolume av = new StorageVolume(externalStorage, false);
			av.writeVersion(version);
			addVolume(av);
		}
		
		//--Add writable secondary storage paths that are not USB storage
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondaryStorage))
		{
			// All Secondary SD-CARDs split into array
			String[] folders = secondaryStorage.split(File.pathSeparator);
			for (String folder : folders)
			{
				String lowF = folder.toLowerCase(Locale.getDefault());
				if (!lowF.contains("usb") && isWritableDir(folder))
				{
					StorageVolume av = new StorageVolume(folder, false);
					av.writeVersion(version);
					addVolume(av);
				}
			}
		}
		
		//--Add the mounted external storage volumes reported by the system
		List<String> mountedFolders = StorageUtils.getExternalStoragePaths(context, true);
		for (String folder : mountedFolders)
		{
			StorageVolume av = new StorageVolume(folder, false);
			addVolume(av);
		}
		
		//--Add a data folder next to each app specific external files directory
		if (Build.VERSION.SDK_INT < 19)
		{
			File file = context.getExternalFilesDir(null);
			addAppDataDirectory(file);
		}
		else
		{
			try
			{
				Class<? extends Context> cls = context.getClass();
				Method method = null;
				try
				{
					method = cls.getMethod("getExternalFilesDirs", String.class);
				}
				catch (Exception e)
				{
					method = null;
				}
				if (method != null)
				{
					Object value = null;
					File[] values = null;
					try
					{
						// First tried with a null type argument; if that throws or returns null,
						// the no-argument form is tried, and a failure there reaches the outer
						// catch.
						value = method.invoke(context, new Object[] {null});
						values = (File[])value;
					}
					catch (Exception e)
					{
						value = null;
						values = null;
					}
					if (values == null)
					{
						value = method.invoke(context);
						values = (File[])value;
					}
					if (values != null)
					{
						for (File file : values)
						{
							addAppDataDirectory(file);
						}
					}
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		// Every volume's version file is removed whether or not this run wrote one, and each
		// volume's app type folder is created and probed.
		for (StorageVolume av : this)
		{
			av.deleteVersion();
			File f = new File(av.getPath() + File.separator + StoragePaths.getAppTypeFolder());
			addDirectoryEntry(f, true, false);
		}
		deleteMarkerFile();
	}
	
	private String readEnv(String variableName)
	{
		String result = System.getenv(variableName);
		if (result == null)
		{
			result = "";
		}
		result = result.trim();
		return result;
	}
	
	/**
	 * Paths are compared as exact strings, so two spellings of one location are both kept.
	 */
	private void addVolume(StorageVolume volume)
	{
		for (StorageVolume av : this)
		{
			if (av.getPath().equals(volume.getPath()))
			{
				return;
			}
		}
		super.add(volume);
	}
	
	/**
	 * Only writable directories are attached, to every volume whose path is a string prefix of the
	 * directory path, so one entry can sit under several volumes.
	 */
	private void addDirectoryToVolume(StorageDirectory directory)
	{
		File dir = directory.getDirectory();
		if (dir.canWrite())
		{
			String volumeName = dir.getAbsolutePath();
			for (StorageVolume e : this)
			{
				if (volumeName.startsWith(e.getPath()))
				{
					e.getDirectories().addDirectory(directory);
				}
			}
		}
	}
	
	private void addAppDataDirectory(File dir)
	{
		if (dir != null)
		{
			addDirectoryEntry(
					new File(dir.getParentFile(), "data"),
					true,
					true);
		}
	}
	
	/**
	 * With createDirectory set, a folder that still does not exist after mkdirs is dropped;
	 * entries that are not writable are dropped too.
	 */
	private void addDirectoryEntry(File entry, boolean createDirectory, boolean dataEntry)
	{
		if (entry != null)
		{
			if (createDirectory)
			{
				if (!entry.exists())
				{
					try
					{
						entry.mkdirs();
					}
					catch (Exception ex)
					{
					}
				}
				if (!entry.exists())
				{
					return;
				}
			}
			if (entry.canWrite())
			{
				File versionFile = new File(entry, dummyFileName);
				StorageDirectory safeEntry = new StorageDirectory(
						entry,
						resources,
						versionFile.exists(),
						dataEntry);
				addDirectoryToVolume(safeEntry);
			}
		}
	}
	
	private boolean startsWithIgnoreCase(String s, String prefix)
	{
		// Null on either side gives false.
		return ((s != null) && (prefix != null)) ? s.toLowerCase(locale)
				.startsWith(prefix.toLowerCase(locale)) : false;
	}
	
	private boolean isWritableDir(String folder)
	{
		boolean result = false;
		if (!TextUtils.isEmpty(folder))
		{
			try
			{
				result = (new File(folder)).canWrite();
			}
			catch (Exception ex)
			{
			}
		}
		return result;
	}
	
	private void createMarkerFile(String rootFolder)
	{
		if (!TextUtils.isEmpty(rootFolder))
		{
			// A trailing separator is removed because dummyFileName already starts with one; the
			// marker is a one-byte file, and errors are ignored.
			if (rootFolder.endsWith(File.separator))
			{
				rootFolder = rootFolder.substring(0, rootFolder.length() - 1);
			}
			marker = new File(rootFolder + dummyFileName);
			if (!marker.exists())
			{
				try
				{
					File dir = marker.getParentFile();
					if (!dir.exists())
					{
						dir.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(marker);
					fos.write(0);
					fos.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	public static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void deleteMarkerFile()
	{
		if (marker != null && marker.exists())
		{
			try
			{
				marker.delete();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Uses the same volume order and .nomedia filter as getFreeSpaceTexts, so index i in one array
	 * matches index i in the other.
	 */
	public String[] getWritablePaths()
	{
		String[] result;
		List<String> paths = new ArrayList<String>();
		Iterator<StorageVolume> iterator = iterator();
		StorageVolume av;
		StorageDirectory sd;
		while (iterator.hasNext())
		{
			av = iterator.next();
			for (StorageDirectory storageDirectory : av.getDirectories())
			{
				if (storageDirectory.getNoMediaCreated())
				{
					sd = storageDirectory;
					paths.add(sd.getDirectory().getAbsolutePath() + File.separator);
				}
			}
		}
		result = paths.toArray(new String[paths.size()]);
		return result;
	}
	
	public String[] getFreeSpaceTexts()
	{
		String[] result;
		List<String> texts = new ArrayList<String>();
		Iterator<StorageVolume> iterator = iterator();
		StorageVolume av;
		StorageDirectory sd;
		while (iterator.hasNext())
		{
			av = iterator.next();
			for (StorageDirectory storageDirectory : av.getDirectories())
			{
				if (storageDirectory.getNoMediaCreated())
				{
					sd = storageDirectory;
					texts.add(sd.getFreeSpaceText());
				}
			}
		}
		result = texts.toArray(new String[texts.size()]);
		return result;
	}
}

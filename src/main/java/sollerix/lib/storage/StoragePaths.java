/*
 * Holds the app's storage paths as static strings, empty until initialize runs. initialize picks
 * the cache location and scans volumes through VolumeList. It roots the app folders on the first
 * volume, or else on the first writable directory, and creates the folders it needs. The getters
 * and file helpers then build paths from these strings.
 */
package sollerix.lib.storage;

import sollerix.lib.Shared;
import sollerix.lib.utils.Sha1Utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StoragePaths
{
	private static String rootFolder;
	private static String adventuresFolder = rootFolder + "adventures";
	private static String mapsFolder = rootFolder + "maps";
	private static String internalDataPath = "";
	private static String appStoragePath = "";
	private static String appRootPath = "";
	private static String appTypeFolder = "";
	private static String externalParentPath = "";
	private static String cachePath = "";
	private static String downloadsPath = "";
	private static String infoPath = "";
	
	public static File getDataFile(long id, String fileName)
	{
		// appStoragePath already ends with a separator; the result is data/<id>/fileName below it,
		// and no folder is created here.
		File f = new File(appStoragePath + File.separator + "data" + File.separator + id);
		f = new File(f, fileName);
		return f;
	}
	
	public static File getPhotoFile(String fileName)
	{
		return getPhotoFile(fileName, true);
	}
	
	public static File getPhotoFile(String fileName, boolean shouldHash)
	{
		// The photo folder is created on demand; by default the file name is replaced by the
		// result of Sha1Utils.hashSha1.
		File f = new File(appStoragePath + File.separator + "photo");
		if (!f.exists())
		{
			f.mkdirs();
		}
		if (shouldHash)
		{
			fileName = Sha1Utils.hashSha1(fileName);
		}
		f = new File(f, fileName);
		return f;
	}
	
	public static String getAppStoragePath()
	{
		return appStoragePath;
	}
	
	public static void initialize(Context context, String rootFolderName)
	{
		if (rootFolderName == null || rootFolderName.length() == 0)
		{
			rootFolderName = "sollerix";
		}
		rootFolder = rootFolderName + "/";
		mapsFolder = rootFolder + "maps";
		adventuresFolder = rootFolder + "adventures";
		// The cache path is the external cache dir if present, else the external files dir;
		// externalParentPath is the parent of whichever was found, falling back to the internal
		// cache dir when both are missing.
		File tmp = context.getExternalCacheDir();
		if (tmp == null)
		{
			tmp = context.getExternalFilesDir(null);
		}
		else cachePath = ensureDirectory(tmp.getAbsolutePath());
		if (tmp == null)
		{
			tmp = context.getCacheDir();
		}
		else cachePath = ensureDirectory(tmp.getAbsolutePath());
		externalParentPath = ensureDirectory(tmp != null ? tmp.getParent() : null);
		// An empty root folder means VolumeList writes no marker file; the first volume found,
		// otherwise the first writable directory, becomes the base of every app folder.
		VolumeList list = new VolumeList("");
		String path = "";
		if (list.size() > 0)
		{
			path = list.get(0).getPath();
		}
		else
		{
			path = list.getWritablePaths()[0];
		}
		internalDataPath = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
		ensureDirectory(path);
		// With a null or empty root name this is <volume>/sollerix/adventures/.
		appStoragePath = ensureDirectory(path + File.separator + adventuresFolder);
		// Root folder of the app on the chosen volume, with a trailing separator from
		// ensureDirectory.
		appRootPath = ensureDirectory(path + File.separator + rootFolder);
		infoPath = ensureDirectory(appStoragePath + File.separator + "info");
		downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath();
		// appTypeFolder is assigned only after the VolumeList above was built, so that list's
		// constructor sees the value from any earlier call, empty on the first.
		if (Shared.appConfig.getAppType() == Shared.AppType.TopoNavigator)
		{
			appTypeFolder = "TopoNavigator";
		}
		else
		{
			appTypeFolder = mapsFolder;
		}
	}
	
	public static File getCacheFile(String fileName)
	{
		return new File(cachePath + File.separator + fileName);
	}
	
	public static String getDownloadsPath()
	{
		return downloadsPath;
	}
	
	public static String getInfoPath()
	{
		return infoPath;
	}
	
	/**
	 * Null or empty input gives "". Missing parent folders are created too, and failures are
	 * ignored. Otherwise the result always ends with a separator.
	 */
	private static String ensureDirectory(String folder)
	{
		String result = "";
		if (TextUtils.isEmpty(folder))
		{
			return result;
		}
		result = folder;
		File f = new File(folder);
		if (!f.exists())
		{
			try
			{
				f.mkdirs();
			}
			catch (Exception ex)
			{
				
			}
		}
		if (!result.endsWith(File.separator))
		{
			result += File.separator;
		}
		return result;
	}
	
	public static String getAppRootPath()
	{
		return appRootPath;
	}
	
	public static String getAppTypeFolder()
	{
		return appTypeFolder;
	}
}

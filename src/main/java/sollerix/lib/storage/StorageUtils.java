package sollerix.lib.storage;

import android.content.Context;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils
{
	/**
	 * Walks up the parent chain as long as the parent reports the same total
	 * space as the input file and returns the absolute path of the topmost
	 * such directory. Returns null for a null input.
	 */
	public static String getVolumePath(File base)
	{
		String result = null;
		if (base != null)
		{
			long baseSize = base.getTotalSpace();
			File parent = null;
			do
			{
				parent = base.getParentFile();
				// Equal total space is taken to mean that the parent lies on the same volume.
				if ((parent != null) && parent.getTotalSpace() == baseSize)
				{
					base = parent;
				}
				else
				{
					break;
				}
			}
			while (true);
			
			result = base.getAbsolutePath();
		}
		return result;
	}
	
	/**
	 * Returns the volume paths of the mounted external storage directories. The
	 * primary volume is included when includeAllMounted is set or when it is the
	 * only one.
	 */
	public static List<String> getExternalStoragePaths(Context context, boolean includeAllMounted)
	{
		File primaryPath = Environment.getExternalStorageDirectory();
		List<String> paths = new ArrayList<String>();
		// The result may be null, empty or hold null entries; each case is handled below.
		File[] mountedPaths = android.support.v4.content.ContextCompat.getExternalCacheDirs(context);
		if (((mountedPaths != null) && (mountedPaths.length > 0)))
		{
			
			// A single entry yields an empty list when it is null or not mounted.
			if (mountedPaths.length == 1)
			{
				if (mountedPaths[0] == null)
				{
					return paths;
				}
				String state = EnvironmentCompat.getStorageState(mountedPaths[0]);
				if (!"mounted".equals(state))
				{
					return paths;
				}
				/* If we have only one usable directory on emulated storage and we are not
				supposed to return all mounted folders then we should return a blank list. */
				if (!includeAllMounted && Environment.isExternalStorageEmulated())
				{
					return paths;
				}
			}
			// The first entry is represented by the primary storage directory when there is one,
			// otherwise by its volume root. The loop handles the rest.
			if (includeAllMounted || mountedPaths.length == 1)
			{
				if (primaryPath != null)
				{
					paths.add(primaryPath.getAbsolutePath());
				}
				else paths.add(getVolumePath(mountedPaths[0]));
			}
			for (int i = 1; i < mountedPaths.length; i++)
			{
				File file = mountedPaths[i];
				if (file == null)
				{
					continue;
				}
				String state = EnvironmentCompat.getStorageState(file);
				// Only the exact "mounted" state counts, so read-only volumes are skipped.
				if ("mounted".equals(state))
				{
					paths.add(getVolumePath(mountedPaths[i]));
				}
			}
		}
		return paths;
	}
}

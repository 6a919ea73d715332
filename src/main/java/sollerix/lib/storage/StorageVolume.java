/*
 * Describes one storage volume by path: whether it is emulated, its free and total space as bytes
 * and text, and the directories VolumeList attaches to it. Version-file calls are passed to
 * StorageDirectory with the volume root.
 */
package sollerix.lib.storage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class StorageVolume
{
	private String path;
	private StorageDirectoryList directories = new StorageDirectoryList();
	private long freeSpace;
	private long totalSpace;
	private String totalSpaceText;
	private String freeSpaceText;
	private boolean emulated;
	
	@SuppressLint("NewApi")
	public StorageVolume(String Path, boolean emulatedDefault)
	{
		File av = new File(Path);
		path = Path;
		// isExternalStorageEmulated(File) is called only above API level 20; older systems, or a
		// call that throws, fall back to the caller's value.
		if (Build.VERSION.SDK_INT > 20)
		{
			try
			{
				emulated = Environment.isExternalStorageEmulated(av);
			}
			catch (Exception e)
			{
				emulated = emulatedDefault;
			}
		}
		else
		{
			emulated = emulatedDefault;
		}
		
		// For a missing path the space fields stay 0 and the texts stay null, which toString then
		// prints as null.
		if (av.exists())
		{
			freeSpace = av.getFreeSpace();
			freeSpaceText = formatSize(freeSpace);
			totalSpace = av.getTotalSpace();
			totalSpaceText = formatSize(totalSpace);
		}
	}
	
	/**
	 * Divides by 1024 while the value exceeds 1024: 1536 bytes gives 1.50 KB, while exactly 1024
	 * stays 1024.00 B. Sizes past the TB step get an empty unit, and the decimal mark follows the
	 * default locale.
	 */
	protected String formatSize(long sizeInBytes)
	{
		double value = sizeInBytes;
		int index = 0;
		while (true)
		{
			if (value > 1024)
			{
				value = value / 1024;
				index++;
			}
			else
			{
				break;
			}
		}
		String unitName = "";
		switch (index)
		{
		case 0:
			unitName = "B";
			break;
		case 1:
			unitName = "KB";
			break;
		case 2:
			unitName = "MB";
			break;
		case 3:
			unitName = "GB";
			break;
		case 4:
			unitName = "TB";
			break;
		}
		return String.format(Locale.getDefault(), "%.02f %s", value, unitName);
	}
	
	public void deleteVersion()
	{
		StorageDirectory.deleteVersion(path);
	}
	
	public boolean writeVersion(String version)
	{
		return StorageDirectory.writeVersion(path, version);
	}
	
	public String getPath()
	{
		return path;
	}
	
	public StorageDirectoryList getDirectories()
	{
		return directories;
	}
	
	public String getFreeSpaceText()
	{
		return freeSpaceText;
	}
	
	public String getTotalSpaceText()
	{
		return totalSpaceText;
	}
	
	@Override
	public String toString()
	{
		String result = new File(path).getAbsolutePath() + "\n\n";
		result += "Total Space: " + getTotalSpaceText() + "\n";
		result += "Free Space: " + getFreeSpaceText() + "\n\n";
		result += "Emulated: " + (emulated ? "True" : "False") + "\n";
		return result;
	}
}

/*
 * Keeps only storage directories that exist and passed the .nomedia probe, each absolute path at
 * most once; other directories are ignored without notice.
 */
package sollerix.lib.storage;

import java.util.ArrayList;

public class StorageDirectoryList extends ArrayList<StorageDirectory>
{
	public void addDirectory(StorageDirectory directory)
	{
		if (directory.getDirectory().exists())
		{
			if (directory.getNoMediaCreated())
			{
				for (StorageDirectory sd : this)
				{
					if (sd.getDirectory().getAbsolutePath().equals(directory.getDirectory()
							.getAbsolutePath()))
					{
						return;
					}
				}
				super.add(directory);
			}
		}
	}
}

package sollerix.lib.storage;

import java.util.Locale;

/**
 * Abstract class providing a basic utility for formatting byte sizes as B, KB, MB, GB or TB text
 */
public abstract class SizeFormatter
{
	/**
	 * Divides only while strictly above 1024. 1024 stays "1024.00 B" and 1536 becomes "1.50 KB".
	 * Values past TB get no unit.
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
}

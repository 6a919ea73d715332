/*
 * Turns colour text into a colour int, falling back to a given default.
 */
package sollerix.lib.utils;

import android.graphics.Color;

/**
 * Parsing helpers for values read from exchange files
 */
public class DateUtils {

	/**
	 * Parses a color in a form Color.parseColor accepts ("#RRGGBB", "#AARRGGBB" or a color
	 * name). A null or unparsable value gives defaultColor.
	 */
	public static int parseColor(String value, int defaultColor) {
		if (value == null) {
			return defaultColor;
		}
		try {
			// Surrounding spaces are removed first, so " #FF0000 " parses like "#FF0000".
			return Color.parseColor(value.trim());
		} catch (IllegalArgumentException ex) {
			return defaultColor;
		}
	}
}

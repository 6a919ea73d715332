/*
 * Static helpers for colour ints: reading colour resources and changing the channels of packed
 * ARGB values.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

/**
 * Color helpers
 */
public class ColorUtils {

	public static int getContextColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/**
	 * The app theme color.
	 */
	public static int getThemeColor() {
		return getContextColor(AppBase.getAppContext(), R.color.appthemelight_color);
	}

	/**
	 * Multiplies the red, green and blue parts by factor; alpha is kept.
	 */
	public static int darken(int color, float factor) {
		// Each channel is clamped to 0..255; for example, red 200 with factor 1.5 gives 255, and
		// with factor 0.5 gives 100.
		int red = Math.min(255, Math.max(0, Math.round(Color.red(color) * factor)));
		int green = Math.min(255, Math.max(0, Math.round(Color.green(color) * factor)));
		int blue = Math.min(255, Math.max(0, Math.round(Color.blue(color) * factor)));
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	/**
	 * Replaces the alpha part (0-255) of the color.
	 */
	public static int withAlpha(int color, int alpha) {
		// Example: 0xFF336699 with alpha 128 gives 0x80336699. Alpha values above 255 keep only
		// their low byte.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * "#RRGGBB" form of the color; alpha is dropped.
	 */
	public static String toHex(int color) {
		// Example: 0x80336699 gives "#336699".
		return String.format("#%06X", color & 0x00FFFFFF);
	}
}

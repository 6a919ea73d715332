/*
 * Captures the context's display metrics once, when the object is built, and exposes them through
 * getters. The constructor copies the pixel size, densities and dpi values. It maps the dpi onto
 * one of the DensityTypeEnum buckets and sorts the two pixel dimensions into a longer and a
 * shorter side, so the result does not depend on orientation. Nothing is refreshed after
 * construction.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayInfo
{
	private int width;
	private int height;
	private float density;
	private float densityDpi;
	private float scaledDensity;
	private float xdpi;
	private float ydpi;

	/**
	 * Filled by comparing width with height, so rotating the screen swaps width and height but not
	 * these two; equal sides give both the same value.
	 */
	private int longerSide;
	private int shorterSide;

	private DensityTypeEnum densityType = DensityTypeEnum.Normal;

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public float getDensity()
	{
		return density;
	}

	public float getDensityDpi()
	{
		return densityDpi;
	}

	public float getScaledDensity()
	{
		return scaledDensity;
	}

	public float getXdpi()
	{
		return xdpi;
	}

	public float getYdpi()
	{
		return ydpi;
	}

	public DisplayInfo(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// The bucket is chosen by exact dpi match before the raw values are copied; a dpi that
		// none of the listed constants holds becomes Normal.
		densityType = DensityTypeEnum.fromDpi(metrics.densityDpi);

		width = metrics.widthPixels;
		height = metrics.heightPixels;
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		scaledDensity = metrics.scaledDensity;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;

		if (width > height)
		{
			longerSide = width;
			shorterSide = height;
		}
		else
		{
			longerSide = height;
			shorterSide = width;

		}
	}

	public enum DensityTypeEnum
	{
		Normal(DisplayMetrics.DENSITY_DEFAULT), Low(DisplayMetrics.DENSITY_LOW), Medium(DisplayMetrics.DENSITY_MEDIUM), High(
				DisplayMetrics.DENSITY_HIGH), XHigh(DisplayMetrics.DENSITY_XHIGH);

		private int dpi;

		private DensityTypeEnum(int dpi)
		{
			this.dpi = dpi;
		}

		/**
		 * Constants are checked in declaration order and the first exact match wins, so a dpi
		 * shared by two constants returns the one declared first.
		 */
		public static DensityTypeEnum fromDpi(int dpi)
		{
			for (DensityTypeEnum dte : values())
				if (dte.getDpi() == dpi)
					return dte;
			return Normal;
		}

		public int getDpi()
		{
			return dpi;
		}

	}
}

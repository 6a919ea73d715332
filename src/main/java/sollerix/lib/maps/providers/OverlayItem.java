package sollerix.lib.maps.providers;

import android.graphics.Point;

public class OverlayItem
{
	/**
	 * Anchor positions for MapMarker.computeHotspot; NONE and LOWER_LEFT_CORNER both give (0, 0).
	 */
	public enum HotspotPlace
	{
		/** don't care where the anchor point is */
		NONE,
		/** position the anchor point at center of the marker */
		CENTER,

		/** position the anchor point at the middle bottom of the marker */
		BOTTOM_CENTER,

		/** position the anchor point at the middle top of the marker */
		TOP_CENTER,

		/** position the anchor point at the center right of the marker */
		RIGHT_CENTER,

		/** position the anchor point at the center left of the marker */		
		LEFT_CENTER,

		/** position the anchor point at the top right corner of the marker */
		UPPER_RIGHT_CORNER,

		/** position the anchor point at the bottom right corner of the marker */
		LOWER_RIGHT_CORNER,

		/** position the anchor point at the top left corner of the marker */
		UPPER_LEFT_CORNER,

		/** position the anchor point at the bottom left corner of the marker */
		LOWER_LEFT_CORNER
	}

	/**
	 * Pixel anchor offset shared with subclasses and the rest of the package.
	 */
	protected static final Point defaultHotspot = new Point(26, 94);
}

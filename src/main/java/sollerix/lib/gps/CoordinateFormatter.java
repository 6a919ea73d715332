/*
 * Turns a signed latitude or longitude into display text in the chosen coordinates type. A
 * negative value gets the south or west label from TrackingData; zero or positive gets north or
 * east. DMM and DMS print the absolute value with that label, while EGSA and every other type
 * print the signed number with no label.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingData;

import java.util.Locale;

public class CoordinateFormatter {
	/** Formats coordinates for display. */
	public static String format(Shared.CoordinatesType format, double ordinate, boolean latitude) {
		String dir = null;
		if (latitude) {
			if (ordinate < 0) dir = TrackingData.getSouthLabel(); else dir = TrackingData.getNorthLabel();
		}
		else {
			if (ordinate < 0) dir = TrackingData.getWestLabel(); else dir = TrackingData.getEastLabel();
		}
		
		// Example: DMM of -37.5 gives degrees 37 and minutes 30.00, printed with the south label.
		if (format == Shared.CoordinatesType.DMM) {
			ordinate = Math.abs(ordinate);
			double degrees = Math.floor(ordinate);
			double minutes = (ordinate - degrees) * 60;
			return String.format(Locale.ENGLISH, "%.0f%s %.2f' %s", degrees, Character.valueOf((char)0xB0), minutes, dir);
		}

		if (format == Shared.CoordinatesType.DMS) {
			ordinate = Math.abs(ordinate);
			double degrees = Math.floor(ordinate);
			double minutes = (ordinate - degrees) * 60;
			double wholeMinutes = Math.floor(minutes);
			double seconds = (minutes - wholeMinutes) * 60;
			// Seconds are floored, not rounded, so 59.9 seconds prints as 59; minutes are floored
			// the same way.
			double wholeSeconds = Math.floor(seconds);
			return String.format(Locale.ENGLISH, "%.0f%s %.0f' %.0f'' %s", degrees, Character.valueOf((char)0xB0), wholeMinutes, wholeSeconds, dir);
		}
		
		// EGSA prints the raw value rounded to a whole number, sign kept.
		if (format == Shared.CoordinatesType.EGSA) {
			return String.format(Locale.ENGLISH, "%.0f", ordinate);
		}
		
		// Any other type, including null, prints six decimals.
		return String.format(Locale.ENGLISH, "%.6f", ordinate); 
	}

}

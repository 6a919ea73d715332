/*
 * Wraps a millisecond timestamp and formats it either in the device's own date and time style or
 * in a fixed pattern.
 */
package sollerix.lib.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time in milliseconds since the epoch
 */
public class DateTime {
	private long millis;

	/**
	 * The current time.
	 */
	public DateTime() {
		this(System.currentTimeMillis());
	}

	public DateTime(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	public Date toDate() {
		return new Date(millis);
	}

	/**
	 * Date and time in the device's short date and time formats.
	 */
	public String format(Context context) {
		Date date = toDate();
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// Both formats come from the device settings, so the result varies with the locale and the
		// 12- or 24-hour choice.
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}

	/**
	 * Fixed "yy/MM/dd HH:mm" form with ASCII digits, usable in default names.
	 */
	public String formatForName(Context context) {
		// A fixed locale keeps the digits and field order the same on every device.
		return new SimpleDateFormat("yy/MM/dd HH:mm", Locale.ENGLISH).format(toDate());
	}
}

package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets a repeating alarm that starts the app's adventure service, every 24 hours by default.
 */
public class SyncScheduler {
	public static void schedule() {
		schedule(24);
	}

	// repeatedly starts the adventure service every given number of hours
	public static void schedule(int hours) {
		Context context = AppBase.getAppContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so a
		// new schedule replaces the earlier alarm.
		PendingIntent serviceIntent = PendingIntent.getService(context, 0, new Intent(context, AppBase.getInstance().getAdventureServiceClass()), PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC does not wake the device; the first run is due now and the interval is hours times
		// 3600000 ms, e.g. 24 gives 86400000; from 597 hours on, the int product overflows.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 3600000 * hours, serviceIntent);
	}
}

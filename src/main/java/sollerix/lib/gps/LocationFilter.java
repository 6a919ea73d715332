package sollerix.lib.gps;

import android.location.LocationManager;

public class LocationFilter {
	private long lastGpsTime = 0;
	private long timeoutMs = 20000;
	
	public void setWindow(long offset) {
		// Example: a 5,000 ms minTime gives a 25,000 ms window.
		timeoutMs = 20000 + offset;
	}
	
	/** Returns true for a non-GPS fix that arrives within the window after the last GPS fix. */
	public boolean isDuplicate(String providerName, long nowMs) {
		boolean fixExists = false;
		// GPS fixes are never duplicates, and each one restarts the window.
		if (LocationManager.GPS_PROVIDER.equals(providerName)) {
			lastGpsTime = nowMs;
		}
		else if (nowMs < (lastGpsTime + timeoutMs)) fixExists = true; 
		return fixExists;
	}
}

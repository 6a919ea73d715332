/*
 * Feeds LocationFilter a timed sequence of GPS and network fixes and checks which network fixes it
 * marks as duplicates.
 */
package sollerix.lib.gps;

import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Network fixes that arrive soon after a GPS fix are rejected; GPS fixes never are.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

	@Test
	public void rejectsNetworkFixesInsideTheWindowAfterAGpsFix() {
		LocationFilter filter = new LocationFilter();
		// Before any GPS fix nothing is rejected.
		assertFalse(filter.isDuplicate(LocationManager.NETWORK_PROVIDER, 100000));
		assertFalse(filter.isDuplicate(LocationManager.GPS_PROVIDER, 100000));
		// 119999 is 19999 ms after the GPS fix at 100000, inside the 20000 ms window; 120000 is
		// exactly 20000 later and passes, so the window's end is exclusive.
		assertTrue(filter.isDuplicate(LocationManager.NETWORK_PROVIDER, 119999));
		assertFalse(filter.isDuplicate(LocationManager.NETWORK_PROVIDER, 120000));
		// A GPS fix is never rejected and starts the window again; minTime widens it.
		assertFalse(filter.isDuplicate(LocationManager.GPS_PROVIDER, 119999));
		filter.setWindow(5000);
		// After the GPS fix at 119999 the window is 20000 + 5000 = 25000 ms: 144998 is 24999 later
		// and rejected, 144999 is 25000 later and kept.
		assertTrue(filter.isDuplicate(LocationManager.NETWORK_PROVIDER, 144998));
		assertFalse(filter.isDuplicate(LocationManager.NETWORK_PROVIDER, 144999));
	}
}

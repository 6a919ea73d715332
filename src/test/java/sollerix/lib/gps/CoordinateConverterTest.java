/*
 * Converts one Athens point from WGS84 to the Greek grid and back with CoordinateConverter, and
 * checks that points outside its range come back null.
 */
package sollerix.lib.gps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Greek grid (EGSA87) against a known point, both ways, and the range it covers.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {

	@Test
	public void convertsAKnownPointBothWaysAndRefusesPointsOutsideGreece() {
		CoordinateConverter converter = new CoordinateConverter();
		// 37.9715 N 23.7257 E (Athens) is E 475758, N 4202400 by the EPSG:2100 transformation,
		// whose datum shift differs from the app's by about a metre.
		CoordinateConverter.Cartesian grid = converter.wgs84ToGrid(37.9715, 23.7257);
		// The grid result may be off by 2 m either way, while the trip back must meet the start to
		// 1e-6 degrees.
		assertEquals(475758, grid.x, 2);
		assertEquals(4202400, grid.y, 2);
		CoordinateConverter.LatLon back = converter.gridToWgs84(grid.x, grid.y);
		assertEquals(37.9715, back.latitude, 1e-6);
		assertEquals(23.7257, back.longitude, 1e-6);

		// Paris and a northing of 3,000,000 both lie outside the range, so each call returns null
		// rather than a value.
		assertNull(converter.wgs84ToGrid(48.8566, 2.3522));
		assertNull(converter.gridToWgs84(475758, 3000000));
	}
}

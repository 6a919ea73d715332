/*
 * A list of satellites built either from the legacy GpsSatellite iterator or from a GnssStatus.
 * While building it, the constructor counts how many satellites were used in the fix.
 */
package sollerix.lib.gps;

import android.location.GnssStatus;
import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("serial")
public class SatelliteList extends ArrayList<GpsSatelliteInfo> {
	private int fixCount = 0;

	public int getFixCount() {
		return fixCount;
	}

	public SatelliteList() {
	}

	public SatelliteList(Iterator<GpsSatellite> iterator) {
		while (iterator.hasNext()) {
			GpsSatelliteInfo sat = new GpsSatelliteInfo(iterator.next());
			// A null usedInFix value would throw here when unboxed.
			if (sat.getUsedInFix()) fixCount++;
			super.add(sat);
		}
	}

	public SatelliteList(GnssStatus status) {
		for (int i = 0; i < status.getSatelliteCount(); i++) {
			GpsSatelliteInfo sat = new GpsSatelliteInfo(status, i);
			if (sat.getUsedInFix()) fixCount++;
			super.add(sat);
		}
	}
}

/*
 * List of track points that can be refilled from a database cursor and converted to map GeoPoints.
 */
package sollerix.lib.tracking;

import android.database.Cursor;

import org.oscim.core.GeoPoint;

import java.util.ArrayList;

public class TrackPointList extends ArrayList<TrackPoint> {

	public TrackPointList() {
		super();		
	}

    public ArrayList<GeoPoint> toGeoPoints() {
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		for (TrackPoint point : this) {
			geoPoints.add(point.toGeoPoint());
		}
		return geoPoints;
	}

	/**
	 * Replaces the contents with the rows after the cursor's current position; the cursor is left
	 * open.
	 */
	public void loadFromCursor(Cursor c) {
		super.clear();
		while (c.moveToNext()) {
			super.add(new TrackPoint(c));
		}
	}

}

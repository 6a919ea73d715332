/*
 * Callbacks through which a GPS source passes provider status, enablement changes, new track
 * points and satellite lists to its target. Only the satellite callback gets no source argument.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;

/** Interface to handle GPS event on some target. */
public interface GpsEventHandler {
	void onStatusChanged(GpsSource source, String provider, int status, Bundle extras);
	void onProviderEnabled(GpsSource source, String provider);
	void onProviderDisabled(GpsSource source, String provider);
	void onLocationChanged(GpsSource source, TrackPoint tp);
	void onSatellites(SatelliteList satList);
}

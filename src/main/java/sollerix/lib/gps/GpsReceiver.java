/*
 * Merges Android location updates from the GPS provider, and optionally the network provider, with
 * raw NMEA sentences. startUpdates registers this object with the location managers; fixes then
 * flow through onLocationChanged, which drops network fixes that closely follow a GPS fix. It then
 * corrects altitude and speed from NMEA data, keeps the best location, tracks whether the user is
 * moving and forwards a TrackPoint to the handler. onNmeaReceived fills the geoid offset from GGA,
 * the speed from RMC and the DOP values from GSA, which later fixes and the fix listener read.
 * stopUpdates removes the registrations and clears the handler.
 */
package sollerix.lib.gps;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.Locale;

public class GpsReceiver implements GpsSource, GpsStatus.NmeaListener, LocationListener {
	/**
	 * Minimum update interval in milliseconds and distance in metres passed to
	 * requestLocationUpdates; both stay 0 until startWithInterval sets them.
	 */
	private long minTime = 0;
	private float minDistance = 0;

	/**
	 * Its window is reset on every start to 20 s plus minTime.
	 */
	private final LocationFilter locationFilter = new LocationFilter();

	/**
	 * All three come from the same LOCATION_SERVICE lookup; stopUpdates removes this object from
	 * each of them.
	 */
	private final LocationManager gpsManager;
	private final LocationManager networkManager;
	private final LocationManager nmeaManager;
	/**
	 * Receives forwarded events; null drops them. startUpdates sets it and stopUpdates clears it.
	 */
	private GpsEventHandler listener = null;
	private GpsStatusListener statusListener = null;
	private FixListener fixListener = null;
	// From API 24 the NMEA sentences come through OnNmeaMessageListener; the old listener gets none.
	private Object nmeaMessageListener = null;
	/**
	 * Created and registered only on API 24 or later; stopUpdates unregisters it when non-null.
	 */
	private Object gnssStatusCallback = null;
	private boolean running = false;
	private Location bestLocation = null;
	
	/**
	 * Double.MIN_VALUE means no geoid offset is known, and onLocationChanged then leaves altitude
	 * as reported.
	 */
	private double geoidOffset = Double.MIN_VALUE;
	/**
	 * Speed in m/s parsed from RMC, or -1 when unknown or rejected.
	 */
	private double speed = -1;
	/**
	 * Timestamp of the last parsed RMC speed, or -1 before the first one; it feeds the
	 * acceleration check.
	 */
	private long lastSpeedTime = -1;

	// Speed detection
	private final int slowFixLimit = 20;    // Number of slow/non-moving fixes to detect change
	/**
	 * Counts consecutive fixes without speed above the moving threshold; it resets at slowFixLimit
	 * or on any fast fix.
	 */
	private int slowFixCount = 0;
	
	/**
	 * UK locale so that a dot is read as the decimal separator in the NMEA speed field.
	 */
	private NumberFormat speedFormat = NumberFormat.getInstance(Locale.UK);

	// Speed detection
	private boolean moving = false;

	/**
	 * Static, so getCurrentFix serves callers with no receiver instance; set from GSA or reset to
	 * a blank fix when RMC reports no fix.
	 */
	private static GpsFix currentFix = null;
	public static double hdop = 140d;
	public static double vdop = 99d;
	public static double pdop = 99d;
	
	/**
	 * onFixUpdated follows each GSA sentence with at least 17 fields; onFixLost follows an RMC
	 * sentence whose status field is not "A".
	 */
	public interface FixListener {
		public void onFixUpdated(GpsFix fix);
		public void onFixLost();
	}

	/**
	 * Snapshot of NMEA-derived values; the GSA path stores the GGA geoid offset in the altitude
	 * field and the RMC speed time as its time.
	 */
	public static class GpsFix {
		private long time = -1;

		public double pdop = 140d;
		public double vdop = 99d;
		public double hdop = 99d;

		public double altitude = Double.MIN_VALUE;
		public double speed = -1d;

		/**
		 * Blank fix: time -1 and the default DOP, speed and altitude values.
		 */
		private GpsFix() {
		}

		private GpsFix(long time, double pdop, double vdop, double hdop, double speed, double altitude) {
			this.time = time;
			this.pdop = pdop;
			this.vdop = vdop;
			this.hdop = hdop;
			this.speed = speed;
			this.altitude = altitude;
		}
		
		/** Returns true if the fix contains valid PDOP. */
		public boolean hasValidPdop() {
			// 140 is the default PDOP and a negative value marks an empty field; any other value
			// below 140 counts as valid.
			return pdop >= 0d && pdop < 140d;
		}

		/** Get the time of the fix, or -1 if not set. */
		public long getTime() {
			return this.time;
		}
		
		public double getPdop() {
			return pdop;
		}

		public double getVdop() {
			return vdop;
		}

		public double getHdop() {
			return hdop;
		}
		
		public double getAltitude() {
			return this.altitude;
		}
		
		public double getSpeed() {
			return this.speed;
		}
	
		public void setTime(long value) {
			this.time = value;
		}

		public void setPdop(double value) {
			this.pdop = value;
		}

		public void setVdop(double value) {
			this.vdop = value;
		}

		public void setHdop(double value) {
			this.hdop = value;
		}

		public void setAltitude(double value) {
			this.altitude = value;
		}

		public void setSpeed(double value) {
			this.speed = value;
		}

	}

	public static GpsFix newFix() {
		return new GpsFix();
	}

	/**
	 * Pre-API 24 satellite source; every status event rebuilds the whole satellite list from the
	 * manager.
	 */
	private class GpsStatusListener implements GpsStatus.Listener {
		private GpsReceiver owner;
		private LocationManager manager = null;
		
		GpsStatusListener(GpsReceiver owner, LocationManager manager) {
			this.owner = owner;
			this.manager = manager;
		}
		
		public void onGpsStatusChanged(int event) {
			GpsStatus gpsStatus = manager.getGpsStatus(null);
			SatelliteList satList = new SatelliteList(gpsStatus.getSatellites().iterator());
			owner.notifySatellites(satList);
		}

	}

	/**
	 * Only looks up the managers; nothing is registered until startUpdates.
	 */
	public GpsReceiver(Context context) {
    	gpsManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	networkManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	nmeaManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private void notifySatellites(SatelliteList satList) {
		if (listener != null) listener.onSatellites(satList); 
	}

	/**
	 * Null-safe string equality: two nulls are equal, null and non-null are not.
	 */
	private boolean equalProviders(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public static GpsFix getCurrentFix() {
		// Never returns null; a blank fix stands in before the first GSA.
		return currentFix == null ? newFix() : currentFix;
	}

	public void setFixListener(FixListener listener) {
		this.fixListener = listener;
	}

	public boolean startUsingListener(int checkIntervalSeconds, float minMetres) {
		// Restarts with the current handler: it is read here before startUpdates calls
		// stopUpdates, which clears it, and is then restored.
		return startWithInterval(listener, checkIntervalSeconds, minMetres);
	}

	public boolean startUpdates(GpsEventHandler target) {
		// Returns false without changing any registration when the app is not ready.
		if (!AppBase.isSelfGuidedReady()) return false;
		
		// Stopping first keeps repeated starts from registering this object twice; it also clears
		// listener, so the assignment must come after it.
		stopUpdates();
		listener = target;

		locationFilter.setWindow(minTime);
		
		// Start GPS source
		gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);

		// From API 24 the satellites come through GnssStatus; apps targeting API 31 or later may
		// not use the GpsStatus listener.
		if (Build.VERSION.SDK_INT >= 24) {
			gnssStatusCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					notifySatellites(new SatelliteList(status));
				}
			};
			gpsManager.registerGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
		}
		else {
			statusListener = new GpsStatusListener(this, gpsManager);
			gpsManager.addGpsStatusListener(statusListener);
		}

		// Seeds the best location from the last known GPS fix, falling back to the last network
		// fix only when coarse updates are enabled.
		bestLocation = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Start network source
		if (Preferences.getInstance().isGpsUseCoarse()) {
			networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
			if (bestLocation == null) bestLocation = gpsManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		// Start NMEA source
		if (Build.VERSION.SDK_INT >= 24) {
			nmeaMessageListener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					onNmeaReceived(timestamp, message);
				}
			};
			nmeaManager.addNmeaListener((OnNmeaMessageListener) nmeaMessageListener);
		}
		else
			nmeaManager.addNmeaListener(this);
		// This second GPS registration has no minimum time or distance, so onLocationChanged can
		// receive GPS fixes more often than minTime allows.
		nmeaManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		running = true;
		return true;
	}
	
	public boolean startWithInterval(GpsEventHandler target, int checkIntervalSeconds, float minMetres) {
		// Example: 5 seconds gives 5000 ms.
		minTime = checkIntervalSeconds * 1000;
		minDistance = minMetres;
		return startUpdates(target);
	}
	
	/**
	 * Decides whether a new fix replaces the current best one. Example: 30 s newer but 300 m less
	 * accurate from the same provider gives an accuracy delta of 300, over 200, so it returns
	 * false. Accuracy differences are truncated to int, so a 0.7 m difference counts as equal.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		final int TWO_MINUTES = 1000 * 60 * 2;
		if (currentBestLocation == null) {
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer) {
			return true;
		}
		else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = equalProviders(location.getProvider(), currentBestLocation.getProvider());

		// Allow new location if it is more accurate
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (listener != null) listener.onStatusChanged(this, provider, status, extras);
	}

	public void onProviderEnabled(String provider) {
		if (listener != null) listener.onProviderEnabled(this, provider);
	}

	public void onProviderDisabled(String provider) {
		if (listener != null) listener.onProviderDisabled(this, provider);
	}

    public void onLocationChanged(Location location) {
		// The duplicate check uses wall-clock time, not fix time; a GPS fix always passes and
		// restarts the window for network fixes.
		if (location == null ||
			locationFilter.isDuplicate(location.getProvider(), System.currentTimeMillis())) {
			return;
		}

		if (Preferences.getInstance().isGpsGeoidFix() &&
			geoidOffset != Double.MIN_VALUE) {
			// Subtracts the GGA geoid separation from the reported altitude.
			location.setAltitude(location.getAltitude() - geoidOffset);
		}
		
		// Only a zero speed is replaced, and only when RMC gave a valid speed.
		if (location.getSpeed() == 0f &&
			speed >= 0) {
			// Use speed from the NMEA RMC sentence
			location.setSpeed((float)speed);
		}

		TrackPoint tp = new TrackPoint(location);
		// Published to AppBase before the same-point check, so repeated points are still
		// published.
		AppBase.setTrackPoint(tp);
		
		if (bestLocation != null) {
			// A repeated point returns here, leaving the moving state unchanged and the handler
			// unnotified.
			if (tp.isSamePoint(bestLocation)) return;
			// The best location is kept only when better, but the track point is forwarded either
			// way.
			if (isBetterLocation(location, bestLocation)) bestLocation = location;
		} else {
			bestLocation = location;
		}
		
		// Attempt to find out if the user is moving
		if (location.hasSpeed() &&
			location.getSpeed() > 0.138f) {
			moving = true;	// Already 0.5 km/hr
			slowFixCount = 0;
		} else {
			slowFixCount++;
			// 20 slow fixes in a row clear the moving flag; one fast fix sets it again.
			if (slowFixCount >= slowFixLimit) {
				slowFixCount = 0;
				moving = false;
			}
		}
		
		if (listener != null) {
			listener.onLocationChanged(this, tp);
		}
    }
    
    public Location getBestLocation() {
    	return bestLocation;
    }
    
    public boolean isRunning() {
    	return running;
    }
    
	/**
	 * Safe to call before any start: each manager is non-null from the constructor, and both NMEA
	 * listener kinds are removed.
	 */
	public void stopUpdates() {
		if (nmeaManager != null) {
			nmeaManager.removeUpdates(this);
			nmeaManager.removeNmeaListener(this);
			if (nmeaMessageListener != null)
				nmeaManager.removeNmeaListener((OnNmeaMessageListener) nmeaMessageListener);
		}
		if (gpsManager != null) gpsManager.removeUpdates(this);
		if (gpsManager != null && gnssStatusCallback != null)
			gpsManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
		if (networkManager != null) networkManager.removeUpdates(this);
		listener = null;
		running = false;
	}

	public TrackPoint getTrackPoint() {
		// Builds a new TrackPoint on each call; null before any location is known.
		return bestLocation == null ? null : new TrackPoint(bestLocation); 
	}

	public void onNmeaReceived(long timestamp, String nmea) {
		NmeaData data = new NmeaData(nmea);
		// Sentences of an unknown type are ignored.
		if (data.getType() == NmeaData.NmeaType.Unknown) return;
		String[] parts = data.getFields();		
		if (data.getType() == NmeaData.NmeaType.GGA) {
			// GGA - extract height of geoid over WGS84 ellipsoid
			if (parts.length >= 11) {
				if (parts[10].length() > 0) {
					try {
						// A missing or unparsable field resets the offset to the no-offset marker.
						this.geoidOffset = Double.parseDouble(parts[10]);
					}
					catch (Exception ex) {
						this.geoidOffset = Double.MIN_VALUE;
					}
                } else {
                	this.geoidOffset = Double.MIN_VALUE;
                }
			}			
		}
		else if (data.getType() == NmeaData.NmeaType.RMC) {
			// RMC - calculate speed
			if (parts.length > 1) {
				// Any status other than "A" resets the static fix and tells the fix listener; the
				// speed field is still parsed.
				if (parts[1].compareTo("A") != 0) {
					currentFix = new GpsFix();
					if (fixListener != null) fixListener.onFixLost();
				}

				if (parts.length > 6 && parts[6].length() > 0) {
					try {
						// Knots to m/s: multiplied by 1.852 for km/h, then divided by 3.6.
						// Example: 10 knots gives 18.52 km/h, about 5.14 m/s.
						double tmpSpeed = (speedFormat.parse(parts[6]).doubleValue() * 1.852) / 3.6;

						if (lastSpeedTime > -1) {
							double timeDelta = (double)(timestamp - lastSpeedTime) / 1000.0;
							// Clamps to 1 ms so identical timestamps cannot divide by zero.
							if (timeDelta < 0.001) timeDelta = 0.001;
							double acc = Math.abs((tmpSpeed - speed) / timeDelta); 
							// Rejects jumps of 30 m/s² or more: going from 5 to 20 m/s in 0.5 s
							// gives exactly 30, so speed becomes -1. The next speed is then
							// checked against -1.
							if (acc < 30) {
								boolean speedChanged = speed != tmpSpeed;
								speed = tmpSpeed;
								if (speedChanged) {
									Location loc = getBestLocation();
									if (loc != null) {
										// Re-feeds the best location so the handler sees the new
										// speed; it passes the same filters and can be dropped
										// there.
										onLocationChanged(loc);
									}
								}
							} else {
								speed = -1;
							}
						} else {
							speed = tmpSpeed;
						}
						// Updated even when the speed was rejected, so the next check measures
						// from this sentence.
						lastSpeedTime = timestamp;
					}
					catch (Exception ex) {
						speed = -1;
					}
				}
				else {
					speed = -1;
				}
			}
		}
		else if (data.getType() == NmeaData.NmeaType.GSA &&
	    		 parts.length >= 17) {
	    	// The last three fields are read as PDOP, HDOP and VDOP; an empty field gives a
	    	// negative value.
	    	pdop = NmeaData.parseDoubleOrNegative(parts[parts.length - 3]);
	    	hdop = NmeaData.parseDoubleOrNegative(parts[parts.length - 2]);
	    	vdop = NmeaData.parseDoubleOrNegative(parts[parts.length - 1]);
	
	    	if (fixListener != null) {
	    		// The fix is built only when a listener is set, so getCurrentFix stays unchanged
	    		// without one.
	    		currentFix = new GpsFix(lastSpeedTime, pdop, vdop, hdop, speed, geoidOffset);
	    		fixListener.onFixUpdated(currentFix);
	    	}
	    }
	}
}

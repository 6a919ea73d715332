package sollerix.lib.gps;

import sollerix.lib.Shared;

import android.location.GnssStatus;
import android.location.GpsSatellite;

public class GpsSatelliteInfo {

    /**
     * Angles are converted once here, so the stored azimuth is in radians and elevation is
     * measured from the zenith.
     */
    public GpsSatelliteInfo(GpsSatellite gs) {
        int prn = gs.getPrn();
        this.azimuth = gs.getAzimuth();
        this.elevation = gs.getElevation();
        this.usedInFix = gs.usedInFix();
        this.prn = "" + prn;
        // SNR is truncated to an int.
        this.snr = (int)gs.getSnr();
        this.hasAlmanac = gs.hasAlmanac();
        this.hasEphemeris = gs.hasEphemeris();
        // Selected when the PRN is one of the SBAS NMEA ids in Shared.sbasNmeaIds.
        this.selected = Shared.sbasNmeaIds.contains(prn);
        convertAngles();
    }

    /**
     * The satellite at index i of a GnssStatus, as the GpsSatellite constructor reads it.
     */
    public GpsSatelliteInfo(GnssStatus status, int i) {
        int prn = status.getSvid(i);
        this.azimuth = status.getAzimuthDegrees(i);
        this.elevation = status.getElevationDegrees(i);
        this.usedInFix = status.usedInFix(i);
        this.prn = "" + prn;
        this.snr = (int)status.getCn0DbHz(i);
        this.hasAlmanac = status.hasAlmanacData(i);
        this.hasEphemeris = status.hasEphemerisData(i);
        this.selected = Shared.sbasNmeaIds.contains(prn);
        convertAngles();
    }

    // Convert azimuth to radians shifted by 90 degrees and elevation to an angle from the zenith
    private void convertAngles() {
        // Azimuth 90° becomes 0 rad, and 0° becomes -π/2.
        this.azimuth = (float)Math.toRadians(this.azimuth - 90f);
        // Elevation 90° (zenith) becomes 0, and the horizon becomes 90.
        this.elevation = -(this.elevation - 90f);
    }

    private float azimuth = 0f;
    private float elevation = 0f;
    private String prn = "";
    private Boolean selected = false;
    private Boolean usedInFix;
    private int snr;
    private boolean hasAlmanac, hasEphemeris;

    public Boolean getUsedInFix() {
        return usedInFix;
    }
}

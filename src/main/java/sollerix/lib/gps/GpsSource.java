package sollerix.lib.gps;

/** Marker interface for a GPS source. */
public interface GpsSource { }

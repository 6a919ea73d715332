/*
 * Track vertex model. BaseModel loads it from JSON through the JsonField keys, it can also be
 * built from coordinates or from a recorded TrackPoint, and toJson writes it back under the same
 * keys. Besides position, altitude and time it carries values that toJson does not write: leg
 * distance, the nodeCorine, arc and category codes, a track type and a record. It converts to an
 * Android Location for distance measurement and to a GeoPoint for the map.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;

import android.location.Location;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * One vertex of an adventure track or a milestone. Latitude and longitude are read from the JSON
 * keys "y" and "x", like the adventure center; the altitude from "z".
 */
public class AdventurePoint extends BaseModel {
    @JsonField(key="y")
    private double latitude;
    @JsonField(key="x")
    private double longitude;
    @JsonField(key="z")
    private double altitude;
    @JsonField(key="time")
    private long time;

    // Leg length from the previous point, filled by Adventure.rebuildTrack
    private double distance;
    /**
     * These three are set through their setters and read back through getCorineCode, getCode, and
     * getSurfaceType or getSurfaceCode.
     */
    private int nodeCorine;
    private int arc;
    private int category;
    private TrackType.TrackTypeEnum trackType;
    private AdventureRecord record;

    public AdventurePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public AdventurePoint(TrackPoint point) {
        // Altitude and time come from the TrackPoint as well; the other fields keep their Java
        // defaults.
        this(point.getLatitude(), point.getLongitude());
        this.altitude = point.getAltitude();
        this.time = point.getTime();
    }

    public AdventurePoint(JSONObject json) {
        super.fromJson(json);
    }

    @Override
    public void onLoaded() {
    }

    /**
     * A point at 0,0 or outside the coordinate ranges is not valid.
     */
    public boolean isValid() {
        // The origin counts as an unset point, while a point such as 0,0.0001 passes this check.
        if (latitude == 0 && longitude == 0) return false;
        // Bounds are inclusive, so latitude 90 and longitude -180 are accepted.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /**
     * Copies the coordinates and the values set by rebuildTrack except the record, which
     * rebuildTrack assigns anew for the copied track.
     */
    public AdventurePoint copy() {
        AdventurePoint result = new AdventurePoint(latitude, longitude);
        result.altitude = altitude;
        result.time = time;
        result.distance = distance;
        result.nodeCorine = nodeCorine;
        result.arc = arc;
        result.category = category;
        result.trackType = trackType;
        return result;
    }

    public Location getLocation() {
        // The provider string only labels the Location. Altitude and time are copied so callers
        // can read them from it.
        Location location = new Location("adventure");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(time);
        return location;
    }

    public Location toLocation() {
        return getLocation();
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public GeoPoint getGeoPoint() {
        return toGeoPoint();
    }

    public GeoPoint getPosition() {
        return toGeoPoint();
    }

    public double distanceTo(Location location) {
        // A new Location is built on every call; the distance in metres comes from
        // Location.distanceTo.
        return getLocation().distanceTo(location);
    }

    public double distanceTo(AdventurePoint point) {
        return getLocation().distanceTo(point.getLocation());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // org.json rejects NaN or infinite doubles with a JSONException; such a failure is
        // swallowed, and the keys after it are missing.
        try {
            json.put("y", latitude);
            json.put("x", longitude);
            json.put("z", altitude);
            json.put("time", time);
        } catch (Exception e) {}
        return json;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public double getElevation() { return altitude; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setNodeCorine(int nodeCorine) { this.nodeCorine = nodeCorine; }
    public int getCorineCode() { return nodeCorine; }
    public void setArc(int arc) { this.arc = arc; }
    public int getCode() { return arc; }
    public void setCategory(int category) { this.category = category; }
    /**
     * Both surface getters return the same category value.
     */
    public int getSurfaceType() { return category; }
    public int getSurfaceCode() { return category; }
    public TrackType.TrackTypeEnum getTrackType() { return trackType; }
    public void setTrackType(TrackType.TrackTypeEnum trackType) { this.trackType = trackType; }
    public AdventureRecord getRecord() { return record; }
    public void setRecord(AdventureRecord record) { this.record = record; }
}

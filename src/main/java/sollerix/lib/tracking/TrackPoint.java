/*
 * Wraps an Android Location as a recorded track point that also carries a distance value, a flag
 * and a GPS fix holding dilution-of-precision values. Points come from a live Location, bare
 * coordinates, an AdventurePoint, a database cursor or a Parcel. saveToDatabase and the Cursor
 * constructor share one set of column names, and writeToParcel and readFromParcel share one field
 * order, so each pair must change together.
 */
package sollerix.lib.tracking;

import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsReceiver.GpsFix;
import sollerix.lib.maps.data.adventures.AdventurePoint;

import org.oscim.core.GeoPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class TrackPoint extends Location implements Parcelable {

    /**
     * Only setDistance writes this and getDistance reads it; neither the parcel nor the database
     * row carries it, so it comes back as 0 after either round trip.
     */
    private float distance;
    /**
     * Goes through the parcel as an int (1 or 0) but not into the database row; nothing shown here
     * sets it to true.
     */
    private boolean flagged = false;
    /**
     * Stays null after the coordinate and AdventurePoint constructors; getPdop and hasGoodPdop
     * check for null, and writeToParcel fills it before use.
     */
    private GpsFix gpsInfo;

    public TrackPoint(Location location, GpsFix gpsInfo) {
        super(location);
        this.gpsInfo = gpsInfo;
        // With no fix given, the receiver's current fix is taken when the point is built, which
        // may be later than when the location was measured.
        if(this.gpsInfo == null) {
            this.gpsInfo = GpsReceiver.getCurrentFix();
        }
    }

    public TrackPoint(Location location) {
        this(location, null);
    }

    public TrackPoint(double lat, double lon) {
        // Provider "fake", with every optional field removed so the has-checks report false;
        // gpsInfo stays null, so getPdop gives 0 and hasGoodPdop gives false.
        super("fake");
        this.setLatitude(lat);
        this.setLongitude(lon);
        this.removeAltitude();
        this.removeAccuracy();
        this.removeBearing();
        this.removeSpeed();
    }

    public TrackPoint(AdventurePoint advPoint) {
        this(advPoint.getLatitude(), advPoint.getLongitude());
        // Altitude is set after the delegated constructor removed it, so this point has an
        // altitude again.
        super.setAltitude(advPoint.getAltitude());
    }

    private TrackPoint(Parcel source) {
        super("service");
        this.readFromParcel(source);
    }

    /**
     * The cursor must sit on a row that has all eight columns saveToDatabase writes; only pdop is
     * copied into the fresh fix, and its other fields keep whatever newFix gives them.
     */
    public TrackPoint(Cursor cursor) {
        super("sollerix");
        super.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        super.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
        super.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
        super.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
        super.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
        super.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
        super.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        gpsInfo = GpsReceiver.newFix();
        gpsInfo.setPdop(cursor.getDouble(cursor.getColumnIndex("pdop")));
    }

    /**
     * A trackId above 0 (say 7) writes to trackpoints with track_id 7; 0 or a negative id writes
     * to trackpoints_temp with no track_id. Returns insert's row id, or -1 if the insert fails.
     */
    public long saveToDatabase(SQLiteDatabase database, long trackId){
        ContentValues values = new ContentValues();
        String table = "trackpoints_temp";
        if(trackId > 0){
            values.put("track_id", trackId);
            table = "trackpoints";
        }

        values.put("lat", this.getLatitude());
        values.put("lon", this.getLongitude());
        values.put("alt", this.getAltitude());
        values.put("speed", this.getSpeed());
        values.put("bearing", this.getBearing());
        values.put("accuracy", this.getAccuracy());
        values.put("time", this.getTime());
        // Stored as 0 when the point has no fix.
        values.put("pdop", this.getPdop());

        return database.insert(table, null, values);
    }


    public GeoPoint toGeoPoint() {
        return new GeoPoint(this.getLatitude(), this.getLongitude());
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Reads in the exact order writeToParcel writes: provider, time, lat, lon, alt, speed,
     * bearing, accuracy, flag, then six fix fields.
     */
    public void readFromParcel(Parcel source) {
        super.setProvider(source.readString());
        super.setTime(source.readLong());
        super.setLatitude(source.readDouble());
        super.setLongitude(source.readDouble());
        super.setAltitude(source.readDouble());
        super.setSpeed(source.readFloat());
        super.setBearing(source.readFloat());
        super.setAccuracy(source.readFloat());
        flagged = (source.readInt() == 1);
        // The object getCurrentFix returns is overwritten with the parcelled fix values.
        gpsInfo = GpsReceiver.getCurrentFix();
        gpsInfo.setTime(source.readLong());
        gpsInfo.setPdop(source.readDouble());
        gpsInfo.setVdop(source.readDouble());
        gpsInfo.setHdop(source.readDouble());
        gpsInfo.setSpeed(source.readDouble());
        gpsInfo.setAltitude(source.readDouble());
    }

    /**
     * Equal timestamps alone count as the same point, whatever the coordinates; otherwise both
     * coordinates must match exactly as doubles. Different times with equal lat/lon also give
     * true.
     */
    public boolean isSamePoint(TrackPoint point) {
        //faster approx comparison:
        if(super.getTime() == point.getTime()) return true;
        //more accurate comparison:
        if(super.getLatitude() != point.getLatitude()) return false;
        if(super.getLongitude() != point.getLongitude()) return false;
        return true;
    }

    /**
     * Same rule as the TrackPoint overload, applied to any Location.
     */
    public boolean isSamePoint(Location location) {
        //faster approx comparison:
        if(super.getTime() == location.getTime()) return true;
        //more accurate comparison:
        if(super.getLatitude() != location.getLatitude()) return false;
        if(super.getLongitude() != location.getLongitude()) return false;
        return true;
    }

    /**
     * A zero in either coordinate counts as invalid, so a point lying on the equator or the prime
     * meridian also gives false.
     */
    public boolean hasValidCoordinates() {
        return super.getLatitude() != 0 && super.getLongitude() != 0;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getPdop() {
        return gpsInfo == null ? 0 : gpsInfo.getPdop();
    }

    /**
     * The limit is strict: a pdop of 30.0 gives false, 29.9 gives true, and no fix gives false.
     */
    public boolean hasGoodPdop() {
        return gpsInfo != null && gpsInfo.getPdop() < 30.0;
    }

    @Override
    public String toString() {
        // %s prints each double with Double.toString, e.g. lat="45.5" lon="6.25".
        return String.format("lat=\"%s\" lon=\"%s\"", super.getLatitude(), super.getLongitude());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(super.getProvider());
        dest.writeLong(super.getTime());
        dest.writeDouble(super.getLatitude());
        dest.writeDouble(super.getLongitude());
        dest.writeDouble(super.getAltitude());
        dest.writeFloat(super.getSpeed());
        dest.writeFloat(super.getBearing());
        dest.writeFloat(super.getAccuracy());
        dest.writeInt(flagged ? 1 : 0);
        if(gpsInfo == null) gpsInfo = GpsReceiver.getCurrentFix();
        dest.writeLong(gpsInfo.getTime());
        dest.writeDouble(gpsInfo.getPdop());
        dest.writeDouble(gpsInfo.getVdop());
        dest.writeDouble(gpsInfo.getHdop());
        dest.writeDouble(gpsInfo.getSpeed());
        dest.writeDouble(gpsInfo.getAltitude());
    }

    /**
     * The private Parcel constructor first sets provider "service", which readFromParcel then
     * overwrites with the parcelled provider.
     */
    public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
        public TrackPoint createPoint(Parcel in) {
            return new TrackPoint(in);
        }

        public TrackPoint[] newPointArray(int size) {
            return new TrackPoint[size];
        }

        @Override
        public TrackPoint createFromParcel(Parcel source) {
            return createPoint(source);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return newPointArray(size);
        }
    };
}

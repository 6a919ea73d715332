/*
 * Represents one waypoint and maps it to rows of the wpoints table. It can be built from
 * coordinates, a track point or a cursor row, and save writes every persisted field back. The id
 * acts as the saved flag: zero means not yet stored, so save inserts and keeps the new row id;
 * otherwise it updates that row. Bearing and distance are not stored; they are filled only by
 * updateBearingDistance and read by the distance sort in WayPointList.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.oscim.core.GeoPoint;

public class WayPoint
{
    private long id;
    private String name;
    /**
     * New waypoints start with these defaults. loadFromCursor overwrites them, and a null column
     * can leave comment null.
     */
    private String comment = "";
    private long time;
    private double latitude, longitude;
    private int altitude;
    private int symbol = 1;
    private String symbolPath = "";
    private String image = "";
    private boolean checked = true;
    private boolean visible = true;
    private boolean favorite;
    /**
     * Held in memory only, relative to the last point passed to updateBearingDistance; both stay 0
     * until then.
     */
    private float bearing, distance;

    public WayPoint(double lat, double lon)
    {
        this(lat, lon, 0);
    }

    /**
     * Names the new waypoint after the current time and stamps it with the same instant. The id
     * stays 0, so the first save inserts it.
     */
    public WayPoint(double lat, double lon, int alt)
    {
        DateTime now = new DateTime();

        name = now.formatForName(AppBase.getInstance());
        time = now.getMillis();
        latitude = lat;
        longitude = lon;
        altitude = alt;
    }

    public WayPoint(TrackPoint point)
    {
        this(point.getLatitude(), point.getLongitude(), (int)point.getAltitude());
    }

    public WayPoint(Cursor cursor)
    {
        loadFromCursor(cursor);
    }

    public WayPoint(SQLiteDatabase db, long wayPointId)
    {
        // When no row has this id, every field keeps its initial value, including id 0, so a later
        // save inserts a new row.
        Cursor c = db.rawQuery("select * from wpoints where _id = " + wayPointId, null);
        if (c.moveToFirst())
        {
            loadFromCursor(c);
        }
        c.close();
    }

    private void loadFromCursor(Cursor c)
    {
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        comment = c.getString(c.getColumnIndex("comment"));
        time = c.getLong(c.getColumnIndex("time"));
        latitude = c.getDouble(c.getColumnIndex("lat"));
        longitude = c.getDouble(c.getColumnIndex("lon"));
        altitude = c.getInt(c.getColumnIndex("alt"));
        symbol = c.getInt(c.getColumnIndex("symbol"));
        symbolPath = c.getString(c.getColumnIndex("symbol_path"));
        image = c.getString(c.getColumnIndex("image"));
        // visible and checked require exactly 1, while favorite accepts any nonzero value.
        visible = (c.getInt(c.getColumnIndex("visible")) == 1);
        checked = (c.getInt(c.getColumnIndex("checked")) == 1);
        favorite = (c.getInt(c.getColumnIndex("favorite")) != 0);
    }

    public long getId()
    {
        return id;
    }

    public long save(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("comment", comment);
        values.put("time", time);
        values.put("lat", latitude);
        values.put("lon", longitude);
        values.put("alt", altitude);
        values.put("symbol", symbol);
        values.put("symbol_path", symbolPath);
        values.put("image", image);
        values.put("visible", visible ? 1 : 0);
        values.put("checked", checked ? 1 : 0);
        values.put("favorite", favorite ? 1 : 0);

        // insert returns the new row id, or -1 if the insert fails, and that value is then kept as
        // id.
        if (id == 0)
        {
            id = db.insert("wpoints", null, values);
        }
        else
        {
            db.update("wpoints", values, "_id=" + id, null);
        }

        return id;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setAltitude(int altitude)
    {
        this.altitude = altitude;
    }

    public void updateBearingDistance(TrackPoint point)
    {
        // A null point leaves the previous bearing and distance unchanged.
        if (point != null)
        {
            TrackPoint pointWp = new TrackPoint(latitude, longitude);

            bearing = point.bearingTo(pointWp);

            distance = point.distanceTo(pointWp);
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    /**
     * A null name, from the database or from a missing row, is replaced by an empty string, and
     * the replacement is kept in the field.
     */
    public String getName()
    {
        if (name == null)
        {
            name = "";
        }

        return name;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setSymbol(int symbol)
    {
        this.symbol = symbol;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public String getComment()
    {
        if (comment == null)
        {
            comment = "";
        }

        return comment;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public int getAltitude()
    {
        return altitude;
    }

    public int getSymbol()
    {
        return symbol;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void toggleChecked()
    {
        checked = !checked;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void toggleVisible()
    {
        visible = !visible;
    }

    public GeoPoint toGeoPoint()
    {
        return new GeoPoint(latitude, longitude);
    }

    public TrackPoint toTrackPoint()
    {
        return new TrackPoint(latitude, longitude);
    }

    public float getDistance()
    {
        return distance;
    }
}

/*
 * Holds the tracking settings for one activity type: defaults come from the activity type, then
 * the time interval, distance interval, color and width are overridden by the first row of the
 * profiles table whose profile_id equals the type's code. save() writes those five values back,
 * inserting when no row was loaded and updating the loaded row otherwise. Weight, sensitivity,
 * type, category and the walking flag come only from the activity type and are never stored.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.Databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ActivityProfile {

    private long id;
    private int timeInterval;
    private int distanceInterval;
    private int color;
    private int width;
    private int type;
    private int category;
    private double weight;
    private int profileId;
    private float sensitivity;
    private boolean walking;
    /**
     * Floor used by setDistanceInterval: a request of 1 is stored as 3.
     */
    private final int minSamples = 3;
    private TrackingActivity.ActivityType activityType;

    /**
     * Opens its own readable database and closes it after loading; the other constructor uses the
     * caller's connection and does not close it.
     */
    public ActivityProfile(TrackingActivity.ActivityType activityType) {
        // The distance default is replaced in load by the type's high limit; the width of 8
        // survives only when no stored row exists.
        distanceInterval = 3;
        width = 8;
        SQLiteDatabase db = Databases.adventuresReadable();
        load(activityType, db);
        db.close();
    }

    public ActivityProfile(TrackingActivity.ActivityType activityType, SQLiteDatabase db) {
        distanceInterval = 3;
        width = 8;
        load(activityType, db);
    }

    /**
     * Activity-type values are assigned first so a matching stored row can overwrite interval,
     * color and width; the low limit becomes the time interval and the high limit the distance
     * interval.
     */
    private void load(TrackingActivity.ActivityType activityType, SQLiteDatabase db) {
        this.activityType = activityType;
        walking = (this.activityType == TrackingActivity.ActivityType.Hike || this.activityType == TrackingActivity.ActivityType.Walk);
        this.profileId = activityType.getCode();
        this.category = activityType.getIconRes();
        this.type = activityType.getTitleRes();
        this.timeInterval = activityType.getLowLimit();
        this.distanceInterval = activityType.getHighLimit();
        this.color = activityType.getColor();
        this.weight = activityType.getSpeedFactor();
        this.sensitivity = activityType.getMaxSpeed();

        Cursor cursor = db.rawQuery("select * from profiles where profile_id = " + profileId, null);
        // Only the first matching row is read; with none, id stays 0, which save treats as a new
        // record.
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            timeInterval = cursor.getInt(cursor.getColumnIndex("t_interval"));
            distanceInterval = cursor.getInt(cursor.getColumnIndex("d_interval"));
            color = cursor.getInt(cursor.getColumnIndex("color"));
            width = cursor.getInt(cursor.getColumnIndex("width"));
        }
        cursor.close();
    }

    public void save() {
        SQLiteDatabase db = Databases.adventuresWritable();
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("t_interval", timeInterval);
        values.put("d_interval", distanceInterval);
        values.put("color", color);
        values.put("width", width);
        if (id == 0) { // new record
            // The returned row id is kept so later saves update this row instead of inserting
            // another.
            id = db.insert("profiles", null, values);
        } else {
            db.update("profiles", values, "_id=" + id, null);
        }
        db.close();
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setDistanceInterval(int distanceInterval) {
        this.distanceInterval = (distanceInterval < minSamples) ? minSamples : distanceInterval;
    }

    public int getType() {
        return type;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCategory() {
        return category;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getDistanceInterval() {
        return distanceInterval;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public double getWeight() {
        return weight;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public boolean isWalking() {
        return walking;
    }
}

/*
 * Builds one ActivityProfile for each activity type, all reading from a single readable adventures
 * database connection.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.AdventureList;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * One profile per activity type, all loaded through one shared connection that is closed
 * afterwards.
 */
public class ActivityProfileList extends ArrayList<ActivityProfile> {

    public ActivityProfileList() {
        // The connection is closed once the loop ends, so each ActivityProfile must finish reading
        // from db in its own constructor.
        SQLiteDatabase db = Databases.adventuresReadable();

        TrackingActivity.ActivityType[] activityTypes;
        // With the config flag set, only the types returned by AdventureList are included.
        if (AppBase.getInstance().supportsRegion()) {
            // The list order follows the array returned here or by values().
            activityTypes = new AdventureList().getTrackingActivityTypes();
        } else {
            activityTypes = TrackingActivity.ActivityType.values();
        }

        for (TrackingActivity.ActivityType activityType : activityTypes) {
            super.add(new ActivityProfile(activityType, db));
        }
        db.close();
    }

}

/*
 * Loads adventure points from a keyed JSON object, given either directly or as text, and converts
 * them to TrackPoints for tracking or GeoPoints for drawing. toString writes the same keyed shape,
 * so toString and the String constructor form a round trip that lets a list be kept as text and
 * rebuilt.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.SortedIntStringList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Track points or milestones of an adventure, in the order of their integer keys.
 */
public class WaypointList extends ArrayList<AdventurePoint> {

    public WaypointList() {
    }

    /**
     * Same ordering and skipping rule as the keys loop in NodeInfoList.
     */
    public WaypointList(JSONObject json) {
        load(json);
    }

    /**
     * Parses the text written by toString. Empty or invalid text gives an empty list.
     */
    public WaypointList(String json) {
        load(BaseModel.parseJson(json));
    }

    /**
     * Both constructors end here; a null object leaves the list empty.
     */
    private void load(JSONObject json) {
        if (json == null) {
            return;
        }

        for (String sort : new SortedIntStringList(json.keys())) {
            try {
                JSONObject child = json.getJSONObject(sort);
                // Entries that are not objects or fail to build an AdventurePoint are skipped, so
                // the list can be shorter than the key count.
                super.add(new AdventurePoint(child));
            } catch (Exception e) {
                continue;
            }
        }
    }

    public TrackPointList toTrackPoints() {
        TrackPointList result = new TrackPointList();
        for (AdventurePoint point : this) {
            result.add(new TrackPoint(point));
        }
        return result;
    }

    /**
     * The points as map coordinates, for drawing the track as a line.
     */
    public ArrayList<GeoPoint> toGeometry() {
        ArrayList<GeoPoint> result = new ArrayList<>();
        for (AdventurePoint point : this) {
            result.add(point.toGeoPoint());
        }
        return result;
    }

    /**
     * JSON object keyed by the point index, readable by WaypointList(String).
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < size(); i++) {
            try {
                // Keys are renumbered 0, 1, 2 and so on in list order, so gaps in the loaded keys
                // are not kept.
                json.put(String.valueOf(i), get(i).toJson());
            } catch (Exception e) {}
        }
        return json.toString();
    }
}

/*
 * Builds the photo gallery from a JSON object whose values are photo objects and writes it back
 * with toJsonString. It also downloads the photos through CacheEntry and finds the photo nearest
 * to a track point. Reading and writing use the same keyed-object shape, so a list saved by
 * toJsonString can be rebuilt with the JSON constructor.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.cache.CacheEntry;
import sollerix.lib.jsonsql.SortedIntStringList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Photo gallery of an adventure, in the order of the integer keys of its JSON object.
 */
public class PhotoList extends ArrayList<Photo> {

    public PhotoList() {
    }

    /**
     * Same ordering and skipping rule as the keys loop in NodeInfoList.
     */
    public PhotoList(JSONObject json) {
        if (json == null) {
            return;
        }

        for (String sort : new SortedIntStringList(json.keys())) {
            try {
                // A value that is not a JSON object, or a photo that fails to build, is skipped
                // and the next key is tried.
                JSONObject child = json.getJSONObject(sort);
                super.add(new Photo(child));
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * JSON object keyed by the photo index, readable by PhotoList(JSONObject).
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < size(); i++) {
            try {
                // Keys are renumbered from 0, so input keys "3" and "7" come back as "0" and "1"
                // while the order stays the same.
                json.put(String.valueOf(i), get(i).toJson());
            } catch (Exception e) {}
        }
        return json.toString();
    }

    /**
     * Downloads every photo not yet in the local cache.
     */
    public void loadAll() {
        for (Photo photo : this) {
            new CacheEntry(photo).download();
        }
    }

    public Photo findNearestPhoto(TrackPoint point) {
        // The default search radius is twice Tracker.snapRadius, as for POIs.
        return findNearest(point, Tracker.snapRadius * 2);
    }

    /**
     * Returns null unless some photo is strictly closer than radius. NaN distances are skipped,
     * and on equal distances the first photo found wins.
     */
    public Photo findNearest(TrackPoint point, double radius) {
        Photo nearest = null;
        double dist;
        double nearestDist = Double.MAX_VALUE;
        for (Photo photo : this) {
            dist = point.distanceTo(photo.toTrackPoint());
            if (Double.isNaN(dist)) {
                continue;
            }

            // Example with radius 50: distances 80, 30 and 30 give the second photo. With radius
            // 20 no photo qualifies and null is returned.
            if (dist < nearestDist && dist < radius) {
                nearest = photo;
                nearestDist = dist;
            }
        }
        return nearest;
    }
}

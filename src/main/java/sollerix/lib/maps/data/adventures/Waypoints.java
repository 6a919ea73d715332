/*
 * Holds the waypoints of an adventure, each with its POIs, read from a keyed JSON object. It
 * collects the POI images as CacheEntry items for download. It also searches all POIs of all
 * waypoints for the one nearest to a track point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.cache.CacheEntry;
import sollerix.lib.cache.CacheEntryList;
import sollerix.lib.jsonsql.SortedIntStringList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * List of Waypoint, in the order of the integer keys of the JSON object given to the constructor.
 */
public class Waypoints extends ArrayList<Waypoint> {

    public Waypoints() {
    }

    public Waypoints(JSONObject json) {
        if (json == null) {
            return;
        }

        // Same ordering and skipping rule as the keys loop in NodeInfoList.
        for (String sort : new SortedIntStringList(json.keys())) {
            try {
                JSONObject child = json.getJSONObject(sort);
                // A child that is not an object or fails to build is skipped.
                super.add(new Waypoint(child));
            } catch (Exception e) {
                continue;
            }
        }
    }

    public CacheEntryList getImageFiles() {
        CacheEntryList list = new CacheEntryList();
        for (Waypoint wpt : this) {
            for (Poi poi : wpt.getPois()) {
                String url = poi.getImagePath();
                // POIs without an image path add no cache entry.
                if (url == null || url.length() == 0) {
                    continue;
                }

                String name;
                // "a/b/c.jpg" gives "c.jpg". "/c.jpg" has pos 0, so the name keeps the whole
                // "/c.jpg".
                int pos = url.lastIndexOf("/");
                if (pos > 0) {
                    // A path ending in "/", such as "a/b/", gives an empty name.
                    name = url.substring(pos + 1);
                } else {
                    name = url;
                }

                // No deduplication: the same image on two POIs gives two entries.
                CacheEntry e = new CacheEntry(name);
                // The cache entry is named by the last path segment but downloads from the full
                // path.
                e.setUrl(url);
                list.add(e);
            }
        }
        return list;
    }

    public Poi findNearestPoi(TrackPoint point) {
        // The default search radius is twice Tracker.snapRadius.
        return findNearestPoi(point, Tracker.snapRadius * 2);
    }


    /**
     * Returns null unless some POI is strictly closer than radius. NaN distances are skipped, and
     * on equal distances the first POI found wins.
     */
    public Poi findNearestPoi(TrackPoint point, double radius) {
        Poi nearest = null;
        double dist;
        double nearestDist = Double.MAX_VALUE;
        for (Waypoint wp : this) {
            for (Poi poi : wp.getPois()) {
                dist = point.distanceTo(poi.toTrackPoint());
                if (Double.isNaN(dist)) {
                    continue;
                }

                // Both tests must hold: a POI replaces the best only if its distance is below both
                // the best so far and radius. Example with radius 40: distances 50, 35 and 35 give
                // the second POI.
                if (dist < nearestDist) {
                    if (dist < radius) {
                        nearest = poi;
                        nearestDist = dist;
                    }
                }
            }
        }
        return nearest;
    }

}

/*
 * Snapshot of progress along a route, built once through the constructor and read through getters:
 * segment indexes and end points, the previous and current positions, elapsed time, distance,
 * speed, ratio, fraction, the route's start and end records, and at most one nearby waypoint photo
 * or POI.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventureRecord;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.Poi;

public class NavigationStatus {
    private int startIndex;
    private int endIndex;
    private TrackPoint start;
    private TrackPoint end;
    private long time;
    private float distance;
    private float speed;
    private double ratio;
    private TrackPoint previous;
    private double fraction;
    private AdventureRecord routeStart;
    private AdventureRecord routeEnd;
    private TrackPoint current;
    /**
     * Null whenever a POI was at least as close to the previous point at construction.
     */
    private Photo waypoint;
    private Poi poi;

    public NavigationStatus(int startIndex, int endIndex, TrackPoint start, TrackPoint end, TrackPoint previous, double fraction, TrackPoint current, double time, float distance, double ratio, float speed, AdventureRecord routeStart, AdventureRecord routeEnd, Photo waypoint, Poi poi) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.start = start;
        this.end = end;
        this.previous = previous;
        // The double time is truncated toward zero, so 12.9 is stored as 12.
        this.time = (long)time;
        this.distance = distance;
        this.speed = speed;
        this.ratio = ratio;
        this.fraction = fraction;
        this.routeStart = routeStart;
        this.routeEnd = routeEnd;
        this.current = current;
        // keep only whichever of waypoint and poi is closer to the previous point
        if (waypoint != null && poi != null) {
            // When both are given, previous must be non-null; on equal distances the waypoint is
            // dropped and the POI kept, since only a strictly smaller waypoint distance wins.
            if (previous.distanceTo(new TrackPoint(waypoint.getLatitude(), waypoint.getLongitude())) < previous.distanceTo(poi.toTrackPoint())) {
                poi = null;
            } else {
                waypoint = null;
            }
        }
        this.waypoint = waypoint;
        this.poi = poi;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public TrackPoint getStart() {
        return start;
    }

    /**
     * Returns the end point of the segment; the position passed as current is returned by
     * getPosition.
     */
    public TrackPoint getCurrent() {
        return end;
    }

    public TrackPoint getPosition() {
        return current;
    }

    public long getTime() {
        return time;
    }

    public float getDistance() {
        return distance;
    }

    public float getSpeed() {
        return speed;
    }

    public double getRatio() {
        return ratio;
    }

    public TrackPoint getPrevious() {
        return previous;
    }

    public double getFraction() {
        return fraction;
    }

    public AdventureRecord getRouteStart() {
        return routeStart;
    }

    public AdventureRecord getRouteEnd() {
        return routeEnd;
    }

    public Photo getWaypoint() {
        return waypoint;
    }

    public Poi getPoi() {
        return poi;
    }
}

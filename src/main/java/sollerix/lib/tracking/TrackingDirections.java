/*
 * Holds one immutable snapshot of direction tracking. It combines a state from TrackingTypeEnum
 * with timing, speed, distance, position and target details given to the constructor and read back
 * through getters. Nothing can change after construction, and the one-argument constructor leaves
 * every other value at its Java default. When both a waypoint photo and a POI are passed, only the
 * one closer to endPoint is kept, so at most one of getWaypoint and getPoi returns non-null.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventureRecord;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackingDirections
{
    public enum TrackingTypeEnum
    {
        Stopped,

        Initializing,

        Tracking,

        TrackingOut,

        Wait
    }

    //
    // Properties
    //

    private TrackingDirections.TrackingTypeEnum type;

    public TrackingDirections.TrackingTypeEnum getType()
    {
        return type;
    }

    private long timestamp;

    public long getTimestamp()
    {
        return timestamp;
    }

    private boolean finished;

    public boolean getFinished()
    {
        return finished;
    }

    private TrackPoint startPoint;

    public TrackPoint getStartPoint()
    {
        return startPoint;
    }

    private AdventureRecord startTarget;

    public AdventureRecord getStartTarget()
    {
        return startTarget;
    }

    private AdventureRecord endTarget;

    public AdventureRecord getEndTarget()
    {
        return endTarget;
    }

    private long endDistance;

    public long getEndDistance()
    {
        return endDistance;
    }

    private long endTime;

    public long getEndTime()
    {
        return endTime;
    }

    private long elapsedTime;

    public long getElapsedTime()
    {
        return elapsedTime;
    }

    private float currentSpeed;

    public float getCurrentSpeed()
    {
        return currentSpeed;
    }

    private TrackPoint endPoint;

    public TrackPoint getEndPoint()
    {
        return endPoint;
    }

    private long totalTime;

    public long getTotalTime()
    {
        return totalTime;
    }

    private float averageSpeed;

    public float getAverageSpeed()
    {
        return averageSpeed;
    }

    private TrackPoint nearestPoint;

    private Photo waypoint;

    public Photo getWaypoint()
    {
        return waypoint;
    }

    private Poi poi;

    public Poi getPoi()
    {
        return poi;
    }

    //
    // constructors
    //

    public TrackingDirections(TrackingTypeEnum type)
    {
        // Used for bare state changes: times, speeds and distances stay 0, finished stays false,
        // and every point, target, waypoint and POI stays null.
        this.type = type;
    }

    public TrackingDirections(
        TrackingTypeEnum type,
        long timestamp,
        boolean finished,
        TrackPoint startPoint,
        TrackPoint point,
        long elapsedTime,
        float currentSpeed,
        TrackPoint endPoint,
        long totalTime,
        float averageSpeed,
        long startDistance,
        long endDistance,
        long endTime,
        AdventureRecord startTarget,
        AdventureRecord endTarget,
        Photo waypoint,
        Poi poi)
    {
        this.type = type;
        this.timestamp = timestamp;
        this.finished = finished;
        this.startPoint = startPoint;
        this.nearestPoint = point;
        this.elapsedTime = elapsedTime;
        this.currentSpeed = currentSpeed;
        this.endPoint = endPoint;
        this.totalTime = totalTime;
        this.averageSpeed = averageSpeed;
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.endTime = endTime;
        this.startTarget = startTarget;
        this.endTarget = endTarget;

        // Save the closer of the two options POI or waypoint
        if (poi != null && waypoint != null)
        {
            // endPoint must be non-null whenever both a waypoint and a POI are supplied. The
            // waypoint is kept only when it is strictly closer to endPoint, so a tie keeps the
            // POI.
            if (endPoint.distanceTo(new TrackPoint(waypoint.getLatitude(), waypoint.getLongitude())) < endPoint.distanceTo(poi.toTrackPoint()))
            {
                poi = null;
            }
            else
            {
                waypoint = null;
            }
        }

        this.waypoint = waypoint;
        this.poi = poi;
    }

    //
    // Fields
    //

    private long startDistance;
}

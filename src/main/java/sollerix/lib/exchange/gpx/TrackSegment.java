/*
 * Holds one GPX track segment's points as GPX WayPoint objects and turns them into the app's
 * TrackPoint objects. The point list is created lazily by both getPoints and toTrackPoints.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackSegment
{
    protected List<WayPoint> points;
    protected String name;

    public List<WayPoint> getPoints()
    {
        if (this.points == null) this.points = new ArrayList<WayPoint>();
        return points;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Needs getPoints to have been called and a point added first; otherwise it throws.
     */
    public WayPoint getLastPoint()
    {
        return this.points.get(this.points.size() - 1);
    }

    /**
     * Return this as track points.
     * 
     * @return
     */
    public Vector<TrackPoint> toTrackPoints()
    {
        if (this.points == null) this.points = new ArrayList<WayPoint>();
        Vector<TrackPoint> rc = new Vector<TrackPoint>();
        for (WayPoint p : this.points)
        {
            // Only latitude and longitude carry over; each point's elevation and time are dropped.
            rc.add(new TrackPoint(p.getLatitude(), p.getLongitude()));
        }
        return rc;
    }
}

/*
 * Mutable holder for one GPX route, filled field by field by the document parser. Its lists are
 * created lazily by their getters, so a fresh route has null lists until getPoints or getLink
 * runs. toTrackPoints reduces the points to bare coordinates.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GpxRoute
{
    protected String name;
    protected String description;
    protected String comment;
    protected String source;
    protected List<Link> links;
    protected BigInteger number;
    protected String type;
    protected List<WayPoint> points;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNumber(BigInteger number)
    {
        this.number = number;
    }

    /**
     * Never throws: an empty Link is added if there is none, so the parser's setters always have
     * a target.
     */
    public Link getLink()
    {
        // Nothing in this class adds a second Link, so every link element of the route writes into
        // the same entry and a later href replaces an earlier one.
        if (this.links == null) this.links = new ArrayList<Link>();
        if (this.links.size() == 0) this.links.add(new Link());
        return this.links.get(this.links.size() - 1);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<WayPoint> getPoints()
    {
        if (this.points == null) this.points = new ArrayList<WayPoint>();
        return points;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Requires at least one point added through getPoints(); otherwise it throws.
     */
    public WayPoint getLastPoint()
    {
        return this.points.get(this.points.size() - 1);
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Return this as track points.
     * 
     * @return
     */
    public Vector<TrackPoint> toTrackPoints()
    {
        // Creating the list here makes a route without points return an empty Vector instead of
        // throwing. Only latitude and longitude are carried over; elevation, time and names are
        // dropped.
        if (this.points == null) this.points = new ArrayList<WayPoint>();
        Vector<TrackPoint> rc = new Vector<TrackPoint>();
        for (WayPoint p : this.points)
        {
            rc.add(new TrackPoint(p.getLatitude(), p.getLongitude()));
        }
        return rc;
    }

	public void setType(String type)
	{
		this.type = type;
	}
}

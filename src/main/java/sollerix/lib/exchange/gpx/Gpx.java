/*
 * Root object for one parsed GPX document, holding metadata, waypoints, routes and tracks plus the
 * creator, version and namespace header values. Lists are created lazily by their get methods, so
 * a builder calls getX().add(...) and then getLastX() to fill in the newest item. The peek methods
 * return the raw field instead, which is null when nothing of that kind was ever added.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeItem;

import java.util.ArrayList;
import java.util.List;

public class Gpx implements ExchangeItem
{
    protected Metadata metadata;
    protected List<WayPoint> waypoints;
    protected List<GpxRoute> routes;
    protected List<GpxTrack> tracks;
    protected String creator;
    protected String version;
    protected String namespace;

    public Metadata getMetadata()
    {
        if (this.metadata == null) this.metadata = new Metadata();
        return metadata;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public List<WayPoint> getWaypoints()
    {
        if (this.waypoints == null) this.waypoints = new ArrayList<WayPoint>();
        return waypoints;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Needs getWaypoints to have been called and an item added: a null list gives a
     * NullPointerException, an empty one an IndexOutOfBoundsException.
     */
    public WayPoint getLastWaypoint()
    {
        return this.waypoints.get(this.waypoints.size() - 1);
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public List<GpxRoute> getRoutes()
    {
        if (this.routes == null) this.routes = new ArrayList<GpxRoute>();
        return routes;
    }

    public GpxRoute getLastRoute()
    {
        return this.routes.get(this.routes.size() - 1);
    }

    public List<GpxTrack> getTracks()
    {
        if (this.tracks == null) this.tracks = new ArrayList<GpxTrack>();
        return tracks;
    }

    public GpxTrack getLastTrack()
    {
        return this.tracks.get(this.tracks.size() - 1);
    }

	/**
	 * Peek into the waypoints and return ONLY those that were created.
	 */
	public List<WayPoint> peekWaypoints()
	{
		// Returns null rather than an empty list when no waypoint was added, which GpxParser.read
		// checks before looping.
		return waypoints;
	}

	/**
	 * Peek into the tracks and return ONLY those that were created.
	 */
	public List<GpxTrack> peekTracks()
	{
		return tracks;
	}
}

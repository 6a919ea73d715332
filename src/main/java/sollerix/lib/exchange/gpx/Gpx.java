package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeItem;

import java.util.ArrayList;
import java.util.List;

public class Gpx implements ExchangeItem
{
    protected Metadata metadata;
    protected List<WayPoint> waypoints;
    protected List<Route2> routes;
    protected List<Track2> tracks;
    protected String creator;
    protected String version;
    protected String namespace;

    public Metadata getMetadata()
    {
        // The lazy getters create an empty child on first use, so they never return null.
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
     * Requires at least one waypoint added through getWaypoints(); otherwise it throws.
     */
    public WayPoint getLastWaypoint()
    {
        return this.waypoints.get(this.waypoints.size() - 1);
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public List<Route2> getRoutes()
    {
        if (this.routes == null) this.routes = new ArrayList<Route2>();
        return routes;
    }

    public Route2 getLastRoute()
    {
        return this.routes.get(this.routes.size() - 1);
    }

    public List<Track2> getTracks()
    {
        if (this.tracks == null) this.tracks = new ArrayList<Track2>();
        return tracks;
    }

    public Track2 getLastTrack()
    {
        return this.tracks.get(this.tracks.size() - 1);
    }

	/**
	 * Peek into the waypoints and return ONLY those that were created.
	 */
	public List<WayPoint> peekWaypoints()
	{
		return waypoints;
	}

	/**
	 * Peek into the tracks and return ONLY those that were created.
	 */
	public List<Track2> peekTracks()
	{
		return tracks;
	}
}

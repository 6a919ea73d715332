/*
 * Mutable holder for one GPX track, filled field by field by the document parser. Segments and
 * links are created lazily by their getters, and the parser's Garmin extension handler stores the
 * display colour text in type.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GpxTrack
{
    protected String name;
    protected String description;
    protected String comment;
    protected String source;
    protected List<Link> links;
    protected BigInteger number;
    protected String type;
    protected List<TrackSegment> segments;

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
        // Nothing in this class adds a second Link, so repeated link elements of a track overwrite
        // the same entry.
        if (this.links == null) this.links = new ArrayList<Link>();
        if (this.links.size() == 0) this.links.add(new Link());
        return this.links.get(this.links.size() - 1);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<TrackSegment> getSegments()
    {
        // The parser appends each trkseg here before reading its points, so getLastSegment always
        // returns the segment being filled.
        if (this.segments == null) this.segments = new ArrayList<TrackSegment>();
        return segments;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Requires at least one segment added through getSegments(); otherwise it throws.
     */
    public TrackSegment getLastSegment()
    {
        return this.segments.get(this.segments.size() - 1);
    }

    public void setSource(String source)
    {
        this.source = source;
    }

	/**
	 * GpxParser reads this value as the track color.
	 */
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

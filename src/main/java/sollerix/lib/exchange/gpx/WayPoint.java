/*
 * Holds the fields of one GPX point and serves both as a waypoint in Gpx and as a point in
 * TrackSegment. Numeric values are kept as BigDecimal or BigInteger and text values as String.
 * Only name, latitude and longitude have getters; everything else is set and stored.
 */
package sollerix.lib.exchange.gpx;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class WayPoint implements Serializable
{
    /**
     * Numeric fields stay null until set; BigDecimal keeps the decimal exactly, so 47.123456789 is
     * not reduced to a double until getLatitude or getLongitude is called.
     */
    protected BigDecimal elevation;
    protected String symbol;
    protected BigDecimal speed;
    protected BigDecimal course;
    protected String name;
    protected String comment;
    protected String source;
    protected String description;
    protected List<Link> links;
    protected String type;
    protected String extensions;
    protected BigInteger number;
    protected BigDecimal hdop;
    protected BigDecimal vdop;
    protected BigDecimal pdop;
    protected BigDecimal geoidHeight;
    protected BigDecimal magvar;
    protected BigDecimal ageOfDgpsData;
    protected BigInteger dgpsId;
    /**
     * time and fix are stored as raw strings; nothing here parses them.
     */
    protected String time;
    protected String fix;
    protected BigDecimal latitude;
    protected BigDecimal longitude;

    public String getName()
    {
        return name;
    }

    public void setElevation(BigDecimal elevation)
    {
        this.elevation = elevation;
    }

    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    public void setNumber(BigInteger number)
    {
        this.number = number;
    }

    /**
     * Returns the last link, adding an empty one only when the list is empty, so successive calls
     * return the same Link and setting href, text and type edits that one link.
     */
    public Link getLink()
    {
        if (this.links == null) this.links = new ArrayList<Link>();
        if (this.links.size() == 0) this.links.add(new Link());
        return this.links.get(this.links.size() - 1);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSpeed(BigDecimal speed)
    {
        this.speed = speed;
    }

    /**
     * Throws NullPointerException when latitude was never set; in GpxParser.read that ends the
     * conversion, because its catch surrounds all the loops.
     */
    public double getLatitude()
    {
        return this.latitude.doubleValue();
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setCourse(BigDecimal course)
    {
        this.course = course;
    }

    /**
     * Same unboxing as getLatitude, with the same NullPointerException when longitude is unset.
     */
    public double getLongitude()
    {
        return this.longitude.doubleValue();
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setHdop(BigDecimal hdop)
    {
        this.hdop = hdop;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setVdop(BigDecimal vdop)
    {
        this.vdop = vdop;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setPdop(BigDecimal pdop)
    {
        this.pdop = pdop;
    }

    public void setExtensions(String extensions)
    {
        this.extensions = extensions;
    }

    public void setGeoidHeight(BigDecimal geoidHeight)
    {
        this.geoidHeight = geoidHeight;
    }

    public void setMagvar(BigDecimal magvar)
    {
        this.magvar = magvar;
    }

    public void setAgeOfDgpsData(BigDecimal ageOfDgpsData)
    {
        this.ageOfDgpsData = ageOfDgpsData;
    }

    public void setDgpsId(BigInteger dgpsId)
    {
        this.dgpsId = dgpsId;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setLatitude(BigDecimal latitude)
    {
        this.latitude = latitude;
    }

    public void setFix(String fix)
    {
        this.fix = fix;
    }

    public void setLongitude(BigDecimal longitude)
    {
        this.longitude = longitude;
    }
}

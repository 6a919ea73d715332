/*
 * Holds a GPX bounding box as four BigDecimal limits, each set on its own. Fields stay null until
 * set, and Metadata.toString then prints them as the word null.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigDecimal;

public class Bounds
{
    protected BigDecimal minLat;
    protected BigDecimal minLon;
    protected BigDecimal maxLat;
    protected BigDecimal maxLon;

    public void setMinLat(BigDecimal minLat)
    {
        this.minLat = minLat;
    }

    public void setMinLon(BigDecimal minLon)
    {
        this.minLon = minLon;
    }

    public void setMaxLat(BigDecimal maxLat)
    {
        this.maxLat = maxLat;
    }

    public void setMaxLon(BigDecimal maxLon)
    {
        this.maxLon = maxLon;
    }

}

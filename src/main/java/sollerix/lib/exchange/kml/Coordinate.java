/*
 * Holds one KML position as BigDecimal longitude, latitude and an optional altitude; the getters
 * return latitude and longitude as doubles, so both must be set before calling them.
 */
package sollerix.lib.exchange.kml;

import java.io.Serializable;
import java.math.BigDecimal;

public class Coordinate implements Serializable {
  protected BigDecimal altitude;
  protected BigDecimal longitude, latitude;

  public Coordinate() {
  }

  public Coordinate(BigDecimal longitude, BigDecimal latitude, BigDecimal altitude) {
    this.altitude = altitude;
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public BigDecimal getAltitude() {
    return altitude;
  }

  public double getLongitude() {
    return longitude.doubleValue();
  }

  public double getLatitude() {
    return latitude.doubleValue();
  }
}

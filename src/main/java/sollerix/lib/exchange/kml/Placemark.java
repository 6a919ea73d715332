package sollerix.lib.exchange.kml;

public class Placemark {
  String name, description, styleUrl;
  Point point;
  LineString lineString;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getStyleUrl() {
    return styleUrl;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Creates an empty Point when none exists, so this is never null, but its coordinate can be.
   * Check getCoordinate to tell points from lines.
   */
  public Point getPoint() {
    if (point == null) {
      point = new Point();
    }
    return point;
  }

  public void setStyleUrl(String styleUrl) {
    this.styleUrl = styleUrl;
  }

  public LineString getLineString() {
    if (lineString == null) {
      lineString = new LineString();
    }
    return lineString;
  }

}

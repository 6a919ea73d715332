/*
 * Holds a KML style's id with an Icon and a LineStyle, each created empty the first time its
 * getter runs.
 */
package sollerix.lib.exchange.kml;

public class Style {
  String id;
  Icon icon;
  LineStyle lineStyle;

  public Icon getIcon() {
    if (icon == null) {
      icon = new Icon();
    }
    return icon;
  }

  public void setId(String id) {
    this.id = id;
  }

  public LineStyle getLineStyle() {
    if (lineStyle == null) {
      lineStyle = new LineStyle();
    }
    return lineStyle;
  }
}

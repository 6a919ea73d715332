/*
 * Holds a KML line style's color as an int and its width.
 */
package sollerix.lib.exchange.kml;

public class LineStyle {
  int color;
  float width;

  public void setWidth(float width) {
    this.width = width;
  }

  public void setColor(int color) {
    this.color = color;
  }
}

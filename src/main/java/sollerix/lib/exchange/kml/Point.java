/*
 * Mutable holder for one KML coordinate, read and replaced through its getter and setter.
 */
package sollerix.lib.exchange.kml;

public class Point {

  Coordinate coordinate;

  /**
   * Null until setCoordinate is called with a value.
   */
  public Coordinate getCoordinate() {
    return coordinate;
  }

  public void setCoordinate(Coordinate coordinate) {
    this.coordinate = coordinate;
  }
}

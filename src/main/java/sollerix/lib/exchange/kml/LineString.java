/*
 * Holds a KML line's coordinates in a list created on first access, plus the tessellate flag as an
 * int.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

public class LineString {
  int tessellate;
  List<Coordinate> coordinates;

  public List<Coordinate> getCoordinates() {
    if (coordinates == null) {
      coordinates = new ArrayList<>();
    }
    return coordinates;
  }

  public void setTessellate(int tessellate) {
    this.tessellate = tessellate;
  }

}

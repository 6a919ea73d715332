/*
 * Holds a KML document's name, description, styles and placemarks; both lists are created empty on
 * first get. The getLast methods read the list fields directly, so they need at least one element
 * added through the getters first.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlDocument {
  String name, description;
  List<Style> styles;
  List<Placemark> placemarks;

  public List<Style> getStyles() {
    if (styles == null) {
      styles = new ArrayList<>();
    }
    return styles;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Style getLastStyle() {
    return styles.get(styles.size() - 1);
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<Placemark> getPlacemarks() {
    if (placemarks == null) {
      placemarks = new ArrayList<>();
    }
    return placemarks;
  }

  public Placemark getLastPlacemark() {
    return placemarks.get(placemarks.size() - 1);
  }
}

/*
 * Holds the URL string of a KML href element.
 */
package sollerix.lib.exchange.kml;

public class Href {
  String url;

  public void setUrl(String url) {
    this.url = url;
  }
}

/*
 * Wraps an Href, creating an empty one on the first getHref.
 */
package sollerix.lib.exchange.kml;

public class Icon {
  Href href;

  public Href getHref() {
    if (href == null) {
      href = new Href();
    }
    return href;
  }
}

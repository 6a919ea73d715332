/*
 * Root of a parsed KML file: holds a name and a KmlDocument, created empty on first access, whose
 * placemark list getPlacemarks returns directly.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.exchange.ExchangeItem;

import java.util.List;

public class Kml implements ExchangeItem {
  KmlDocument document;

  String name;

  public KmlDocument getDocument() {
    if (document == null) {
      document = new KmlDocument();
    }
    return document;
  }

  public void setDocument(KmlDocument document) {
    this.document = document;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Placemark> getPlacemarks() {
    return getDocument().getPlacemarks();
  }
}

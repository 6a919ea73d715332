/*
 * Walks a DOM tree whose root element is kml and fills a Kml model with names, descriptions,
 * styles and placemarks. The caller builds the parser with a parsed Document, calls parse, then
 * reads the result through getItem. parseContainer recurses through Document and Folder elements
 * and hands Style and Placemark elements to parseStyle and parsePlacemark. Those read their
 * children with firstChild, readText, parseCoordinate and parseColor. Number format errors from
 * widths, tessellate values, coordinates or colours are not caught and leave parse as runtime
 * exceptions.
 */
package sollerix.lib.exchange.kml.parser;

import sollerix.lib.exchange.ExchangeItem;
import sollerix.lib.exchange.kml.Coordinate;
import sollerix.lib.exchange.kml.Kml;
import sollerix.lib.exchange.kml.KmlDocument;
import sollerix.lib.exchange.kml.Placemark;
import sollerix.lib.exchange.kml.Style;

import java.math.BigDecimal;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a Kml model from a DOM tree. Styles and placemarks are added to the document before
 * their children are visited, so child handlers write to the last entry of the matching list.
 */
public class KmlParser {

  /**
   * Set by parse before the walk starts, because every handler reads its KmlDocument through
   * model.getDocument().
   */
  Kml model;
  Document document;

  public KmlParser(Document document) {
    super();
    this.document = document;
  }

  /**
   * This returns null until parse has run on a document whose root is kml.
   */
  public ExchangeItem getItem() {
    return model;
  }

  public void parse() {
    Element element = document.getDocumentElement();
    // A missing root, or a root with any other tag, leaves model as it was.
    if (element != null && element.getTagName().equals("kml")) {
      model = new Kml();
      parseContainer(element);
    }
  }

  // Value of the element's text, or "" when it has none
  private String readText(Element element) {
    String value = element.getTextContent();
    // Indented KML wraps values in whitespace and line breaks, so "\n  Trail 4\n" becomes "Trail
    // 4".
    return value == null ? "" : value.trim();
  }

  // kml, Document and Folder: styles and placemarks may sit at any of these levels
  void parseContainer(Element element) {
    // Every nesting level writes into the one KmlDocument of the model, so Folder nesting is
    // flattened into a single list of styles and placemarks.
    KmlDocument doc = model.getDocument();
    NodeList childList = element.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node child = childList.item(i);
      // Text, comment and other non-element nodes between tags are skipped.
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element elm = (Element) child;
      String tag = elm.getTagName();
      // Document and Folder recurse with themselves as the container, and that container decides
      // where a name found below them is stored.
      if (tag.equals("Document")) {
        parseContainer(elm);
      } else if (tag.equals("Folder")) {
        parseContainer(elm);
      } else if (tag.equals("name")) {
        // A name is kept only when its parent is Document (document name) or kml (model name); a
        // Folder's name is dropped.
        if ("Document".equals(element.getTagName())) {
          doc.setName(readText(elm));
        } else if ("kml".equals(element.getTagName())) {
          model.setName(readText(elm));
        }
      } else if (tag.equals("description")) {
        // Only a description directly under Document is kept; descriptions under kml or Folder are
        // ignored.
        if ("Document".equals(element.getTagName())) {
          doc.setDescription(readText(elm));
        }
      } else if (tag.equals("Style")) {
        parseStyle(elm);
      } else if (tag.equals("Placemark")) {
        parsePlacemark(elm);
      }
    }
  }

  void parseStyle(Element element) {
    KmlDocument doc = model.getDocument();
    // The style is appended first and fetched back through getLastStyle, so the children below
    // write into this new entry.
    doc.getStyles().add(new Style());
    Style style = doc.getLastStyle();
    // DOM getAttribute gives an empty string when the id attribute is absent.
    style.setId(element.getAttribute("id"));

    NodeList childList = element.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node child = childList.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element elm = (Element) child;
      // Only IconStyle/Icon/href and the LineStyle color and width are read; other style elements
      // are ignored.
      if (elm.getTagName().equals("IconStyle")) {
        // firstChild searches direct children only, so each level of the Icon/href path must be
        // nested exactly.
        Element icon = firstChild(elm, "Icon");
        if (icon != null) {
          Element href = firstChild(icon, "href");
          if (href != null) {
            style.getIcon().getHref().setUrl(readText(href));
          }
        }
      } else if (elm.getTagName().equals("LineStyle")) {
        Element color = firstChild(elm, "color");
        if (color != null) {
          style.getLineStyle().setColor(parseColor(readText(color)));
        }
        Element width = firstChild(elm, "width");
        if (width != null) {
          // A width that is not a float throws NumberFormatException out of parse.
          style.getLineStyle().setWidth(Float.parseFloat(readText(width)));
        }
      }
    }
  }

  void parsePlacemark(Element element) {
    KmlDocument doc = model.getDocument();
    // Same append-then-getLast pattern as parseStyle, so the placemark is in the document before
    // its children are read.
    doc.getPlacemarks().add(new Placemark());
    Placemark placemark = doc.getLastPlacemark();

    NodeList childList = element.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node child = childList.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element elm = (Element) child;
      String tag = elm.getTagName();
      if (tag.equals("name")) {
        placemark.setName(readText(elm));
      } else if (tag.equals("description")) {
        placemark.setDescription(readText(elm));
      } else if (tag.equals("styleUrl")) {
        placemark.setStyleUrl(readText(elm));
      } else if (tag.equals("Point")) {
        Element coordinates = firstChild(elm, "coordinates");
        if (coordinates != null) {
          // Tuples are separated by any run of whitespace; readText has already trimmed the ends.
          String[] tuples = readText(coordinates).split("\\s+");
          // Empty coordinates text splits into one empty string, which this check skips; a point
          // uses only the first tuple and ignores the rest.
          if (tuples.length > 0 && tuples[0].length() > 0) {
            placemark.getPoint().setCoordinate(parseCoordinate(tuples[0]));
          }
        }
      } else if (tag.equals("LineString")) {
        Element tessellate = firstChild(elm, "tessellate");
        if (tessellate != null) {
          // tessellate must be an integer such as 1; any other text throws NumberFormatException.
          placemark.getLineString().setTessellate(Integer.parseInt(readText(tessellate)));
        }
        Element coordinates = firstChild(elm, "coordinates");
        if (coordinates != null) {
          // Tuples are appended in document order to the list that getLineString returns.
          List<Coordinate> list = placemark.getLineString().getCoordinates();
          for (String tuple : readText(coordinates).split("\\s+")) {
            // Guards against an empty string from splitting empty coordinates text.
            if (tuple.length() > 0) {
              list.add(parseCoordinate(tuple));
            }
          }
        }
      }
    }
  }

  // One "lon,lat[,alt]" tuple; the altitude stays null when the tuple has none
  private Coordinate parseCoordinate(String tuple) {
    // Example: "23.72,37.98,150" passes 23.72 and 37.98 in file order with altitude 150, while
    // "23.72,37.98" gives a null altitude. A tuple with fewer than two parts throws
    // ArrayIndexOutOfBoundsException.
    String[] parts = tuple.split(",");
    BigDecimal altitude = parts.length > 2 ? new BigDecimal(parts[2].trim()) : null;
    return new Coordinate(new BigDecimal(parts[0].trim()), new BigDecimal(parts[1].trim()), altitude);
  }

  // KML colours are hex in aabbggrr order; the result is an aarrggbb colour int
  private int parseColor(String hex) {
    // Parsed as long because values with an alpha byte of 0x80 or more exceed the int range; the
    // cast keeps the low 32 bits.
    int color = (int) Long.parseLong(hex, 16);
    // Alpha and green keep their bytes, and the lowest and third bytes swap. Example: "ff0000ff"
    // gives 0xff0000ff, red 0xff, blue 0x00, and the result 0xffff0000.
    int blue = (color >> 16) & 0xff;
    int red = color & 0xff;
    return (color & 0xff00ff00) | (red << 16) | blue;
  }

  /**
   * Returns the first direct child element with the given tag, or null; deeper descendants are not
   * searched.
   */
  private Element firstChild(Element element, String tagName) {
    NodeList childList = element.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node child = childList.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(tagName)) {
        return (Element) child;
      }
    }
    return null;
  }
}

/*
 * Builds an in-memory GPX model from an already-parsed DOM tree by walking its elements top-down.
 * parse() dispatches on the root tag, and each container method (gpx, wpt, rte, rtept, trk,
 * trkseg, trkpt) first appends a fresh object to the model and then sends every element child to a
 * field parser. Each field parser picks its target from the tag name of its element's parent, and
 * always writes to the most recently added waypoint, route, route point, track, segment or track
 * point. That "last added" lookup is why a container must be appended before its children are
 * visited. All methods share the single model field, which only parseGpx creates, and getData
 * returns it after parse() has run.
 */
package sollerix.lib.exchange.gpx.parser;

import sollerix.lib.exchange.ExchangeItem;
import sollerix.lib.exchange.gpx.Gpx;
import sollerix.lib.exchange.gpx.GpxRoute;
import sollerix.lib.exchange.gpx.GpxTrack;
import sollerix.lib.exchange.gpx.TrackSegment;
import sollerix.lib.exchange.gpx.WayPoint;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one mutable result per instance; each parseGpx call replaces the model, so parsing a
 * second document with the same instance leaves only the latest result visible through getData.
 */
public class GpxDocumentParser {

	/**
	 * Result being built; the field parsers dereference it directly, so it must be non-null before
	 * any of them runs.
	 */
	Gpx model;
	/**
	 * Source tree read by parse(); with the no-argument constructor it stays null until package
	 * code assigns it.
	 */
	Document document;
	
	/**
	 * Leaves document unset, so parse() needs the field assigned first or getDocumentElement
	 * fails.
	 */
	public GpxDocumentParser() {
		super();
	}

	public GpxDocumentParser(Document document) {
		super();
		this.document = document;
	}

	// Value of the element's first child node, or "" when it has none
	private String readText(Element element) {
		// Preset so that a missing first child yields "" instead of failing; item(0) returns null
		// for an element with no children, and the resulting NullPointerException is swallowed
		// below. Only the first child's value is used, and per DOM an element node has a null
		// value, so <x><y/></x> gives null, not "".
		String value = "";
		try {
			value = element.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
		}
		return value;
	}

	void parseVdop(Element element) {
		// The parent tag decides which object gets the value; e.g. <vdop>1.2</vdop> inside <trkpt>
		// goes to the last point of the last segment of the last track, and a parent matching none
		// of the three cases is ignored.
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("wpt".equals(p)) {
			// new BigDecimal rejects "" and non-numeric text with NumberFormatException, so an
			// empty <vdop/> stops the whole parse with that exception.
			model.getLastWaypoint().setVdop(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setVdop(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setVdop(new BigDecimal(t));
		}
	}

	void parsePdop(Element element) {
		// Same parent-based routing as parseVdop: "wpt", "rtept" or "trkpt" select the target
		// point, anything else is dropped.
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setPdop(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setPdop(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setPdop(new BigDecimal(t));
		}
	}

	void parseAgeOfDgpsData(Element element) {
		String p = element.getParentNode().getNodeName();
		// Text such as "3.5" becomes BigDecimal 3.5; an empty element gives "" and makes the
		// constructor throw.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setAgeOfDgpsData(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setAgeOfDgpsData(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setAgeOfDgpsData(new BigDecimal(t));
		}
	}

	void parseDgpsId(Element element) {
		String p = element.getParentNode().getNodeName();
		// Parsed as BigInteger, so "12" works but "12.0" or "" throws NumberFormatException.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setDgpsId(new BigInteger(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setDgpsId(new BigInteger(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setDgpsId(new BigInteger(t));
		}
	}

	void parseRte(Element element) {

		// Appended before the children are read, so getLastRoute in parseName, parseDesc,
		// parseRtept and the others resolves to this route.
		GpxRoute route = new GpxRoute();
		model.getRoutes().add(route);
		
		NodeList childList = element.getChildNodes();
		// Children are visited in document order; only element nodes are handled, so whitespace
		// text and comments between tags fall through the switch untouched.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				// Each child here has "rte" as its parent name, which is the case the field
				// parsers use to write into the last route.
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("cmt")) {
					parseCmt(elm);
				} else if (elm.getTagName().equals("src")) {
					parseSrc(elm);
				} else if (elm.getTagName().equals("number")) {
					parseNumber(elm);
				} else if (elm.getTagName().equals("rtept")) {
					// Each <rtept> appends one point to the current route, so route point order
					// matches document order.
					parseRtept(elm);
				}
				break;
			}
		}
		
	}

	void parseNumber(Element element) {
		// Only <number> directly under a route or track is stored; the value must be a whole
		// number, e.g. "3" becomes BigInteger 3.
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("rte".equals(p)) {
			model.getLastRoute().setNumber(new BigInteger(t));
		} else if ("trk".equals(p)) {
			model.getLastTrack().setNumber(new BigInteger(t));
		}
	}

	void parseRtept(Element element) {

		// The new point must exist before the attribute loop and the child parsers, which all
		// reach it through getLastRoute().getLastPoint().
		model.getLastRoute().getPoints().add(new WayPoint());
		
		NamedNodeMap nnMap = element.getAttributes();
		// Attribute order in a NamedNodeMap is not document order, so each attribute is matched by
		// name; any attribute other than lat and lon is ignored.
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("lon")) {
				// Coordinates keep their exact decimal text, e.g. lon="-122.0841" becomes
				// BigDecimal -122.0841; a malformed value throws NumberFormatException.
				model.getLastRoute().getLastPoint().setLongitude(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("lat")) {
				model.getLastRoute().getLastPoint().setLatitude(new BigDecimal(attr.getValue()));
			}
		}
		
		NodeList childList = element.getChildNodes();
		// Every child element sees "rtept" as its parent name, so the field parsers write into the
		// point just appended.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				} else if (elm.getTagName().equals("time")) {
					parseTime(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("ele")) {
					parseEle(elm);
				} else if (elm.getTagName().equals("magvar")) {
					parseMagvar(elm);
				} else if (elm.getTagName().equals("geoidheight")) {
					parseGeoidHeight(elm);
				} else if (elm.getTagName().equals("cmt")) {
					parseCmt(elm);
				} else if (elm.getTagName().equals("src")) {
					parseSrc(elm);
				} else if (elm.getTagName().equals("sym")) {
					parseSym(elm);
				} else if (elm.getTagName().equals("fix")) {
					parseFix(elm);
				} else if (elm.getTagName().equals("sat")) {
					parseSat(elm);
				} else if (elm.getTagName().equals("hdop")) {
					parseHdop(elm);
				} else if (elm.getTagName().equals("vdop")) {
					parseVdop(elm);
				} else if (elm.getTagName().equals("pdop")) {
					parsePdop(elm);
				} else if (elm.getTagName().equals("ageofdgpsdata")) {
					parseAgeOfDgpsData(elm);
				} else if (elm.getTagName().equals("dgpsid")) {
					parseDgpsId(elm);
				}
				break;
			}
		}
		
	}

	void parseTrk(Element element) {

		// Appended first so that child parsers and parseTrkseg can reach it with getLastTrack.
		model.getTracks().add(new GpxTrack());
		
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("cmt")) {
					parseCmt(elm);
				} else if (elm.getTagName().equals("src")) {
					parseSrc(elm);
				} else if (elm.getTagName().equals("number")) {
					parseNumber(elm);
				} else if (elm.getTagName().equals("trkseg")) {
					// Each <trkseg> adds one segment to this track, in document order.
					parseTrkseg(elm);
				}
				break;
			}
		}
		
	}

	void parseTrkseg(Element element) {

		// Segments are attached to whichever track was added last, so this relies on parseTrk
		// having run for the enclosing <trk>; when <trkseg> is the document root there is no
		// enclosing track to have been added.
		model.getLastTrack().getSegments().add(new TrackSegment());
		
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				// A segment holds only extensions and points here; other child tags are skipped.
				if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("trkpt")) {
					parseTrkpt(elm);
				}
				break;
			}
		}
		
	}

	void parseTrkpt(Element element) {

		// Walks three levels of "last" lookups: last track, its last segment, then the new point
		// added to that segment's point list.
		model.getLastTrack().getLastSegment().getPoints().add(new WayPoint());
		
		NamedNodeMap nnMap = element.getAttributes();
		// As in parseRtept, only lat and lon are read and converted to BigDecimal; other
		// attributes are ignored.
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("lon")) {
				model.getLastTrack().getLastSegment().getLastPoint().setLongitude(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("lat")) {
				model.getLastTrack().getLastSegment().getLastPoint().setLatitude(new BigDecimal(attr.getValue()));
			}
		}
		
		NodeList childList = element.getChildNodes();
		// Child elements resolve to this point because each sees "trkpt" as its parent name and
		// the point was appended above.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				} else if (elm.getTagName().equals("time")) {
					parseTime(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("ele")) {
					parseEle(elm);
				} else if (elm.getTagName().equals("magvar")) {
					parseMagvar(elm);
				} else if (elm.getTagName().equals("geoidheight")) {
					parseGeoidHeight(elm);
				} else if (elm.getTagName().equals("cmt")) {
					parseCmt(elm);
				} else if (elm.getTagName().equals("src")) {
					parseSrc(elm);
				} else if (elm.getTagName().equals("sym")) {
					parseSym(elm);
				} else if (elm.getTagName().equals("fix")) {
					parseFix(elm);
				} else if (elm.getTagName().equals("sat")) {
					parseSat(elm);
				} else if (elm.getTagName().equals("hdop")) {
					parseHdop(elm);
				} else if (elm.getTagName().equals("vdop")) {
					parseVdop(elm);
				} else if (elm.getTagName().equals("pdop")) {
					parsePdop(elm);
				} else if (elm.getTagName().equals("ageofdgpsdata")) {
					parseAgeOfDgpsData(elm);
				} else if (elm.getTagName().equals("dgpsid")) {
					parseDgpsId(elm);
				}
				break;
			}
		}
		
	}

	// Garmin track extension: only the display colour is read
	void parseTrackExtension(Element element) {

		// Reached from parseExtensions with the <extensions> element of a track, then again for
		// each nested gpxx:TrackExtension, so a DisplayColor one level down is still found.
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				// getTagName includes the prefix as written, so these matches work only when the
				// document uses exactly the prefix "gpxx"; the same extension under another prefix
				// is skipped.
				if (elm.getTagName().equals("gpxx:TrackExtension")) {
					parseTrackExtension(elm);
				} else if (elm.getTagName().equals("gpxx:DisplayColor")) {
					model.getLastTrack().setType(readText(elm));
				}
				break;
			}
		}
		
	}

	/**
	 * Returns the model as built so far; it is null until parseGpx has run, since no other method
	 * here creates it.
	 */
	public ExchangeItem getData() {
		return model;
	}
	
	void parseGpx(Element element) {
		
		// A new model per <gpx> element discards anything from an earlier parse on this instance.
		model = new Gpx();
		
		NamedNodeMap nnMap = element.getAttributes();
		// Only the creator and version attributes are read; namespace declarations and schema
		// attributes are ignored.
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("creator")) {
				model.setNamespace(attr.getValue());
			} else if (attr.getName().equals("version")) {
				model.setVersion(attr.getValue());
			}
		}
		
		NodeList childList = element.getChildNodes();
		// Top-level children are handled in document order, so waypoints, routes and tracks are
		// appended to the model in the order they appear.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("metadata")) {
					parseMetadata(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("wpt")) {
					parseWpt(elm);
				} else if (elm.getTagName().equals("rte")) {
					parseRte(elm);
				} else if (elm.getTagName().equals("trk")) {
					parseTrk(elm);
				}
				break;
			}
		}
		
	}
	
	public void parse() {
		// Only the root element is inspected; everything below it is reached through the container
		// methods.
		Element element = document.getDocumentElement();
		if (element != null) {
			// A full GPX file takes this branch; the other branches let a document whose root is a
			// single GPX fragment be parsed on its own.
			if (element.getTagName().equals("gpx")) {
				parseGpx(element);
			} else if (element.getTagName().equals("metadata")){
				parseMetadata(element);
			} else if (element.getTagName().equals("name")){
				parseName(element);
			} else if (element.getTagName().equals("desc")){
				parseDesc(element);
			} else if (element.getTagName().equals("author")){
				parseAuthor(element);
			} else if (element.getTagName().equals("email")){
				parseEmail(element);
			} else if (element.getTagName().equals("link")){
				parseLink(element);
			} else if (element.getTagName().equals("text")){
				parseText(element);
			} else if (element.getTagName().equals("type")){
				parseType(element);
			} else if (element.getTagName().equals("copyright")){
				parseCopyright(element);
			} else if (element.getTagName().equals("year")){
				parseYear(element);
			} else if (element.getTagName().equals("license")){
				parseLicense(element);
			} else if (element.getTagName().equals("time")){
				parseTime(element);
			} else if (element.getTagName().equals("keywords")){
				parseKeywords(element);
			} else if (element.getTagName().equals("bounds")){
				parseBounds(element);
			} else if (element.getTagName().equals("extensions")){
				parseExtensions(element);
			} else if (element.getTagName().equals("wpt")){
				parseWpt(element);
			} else if (element.getTagName().equals("ele")){
				parseEle(element);
			} else if (element.getTagName().equals("magvar")){
				parseMagvar(element);
			} else if (element.getTagName().equals("geoidheight")){
				parseGeoidHeight(element);
			} else if (element.getTagName().equals("cmt")){
				parseCmt(element);
			} else if (element.getTagName().equals("src")){
				parseSrc(element);
			} else if (element.getTagName().equals("sym")){
				parseSym(element);
			} else if (element.getTagName().equals("fix")){
				parseFix(element);
			} else if (element.getTagName().equals("sat")){
				parseSat(element);
			} else if (element.getTagName().equals("hdop")){
				parseHdop(element);
			} else if (element.getTagName().equals("vdop")){
				parseVdop(element);
			} else if (element.getTagName().equals("pdop")){
				parsePdop(element);
			} else if (element.getTagName().equals("ageofdgpsdata")){
				parseAgeOfDgpsData(element);
			} else if (element.getTagName().equals("dgpsid")){
				parseDgpsId(element);
			} else if (element.getTagName().equals("rte")){
				parseRte(element);
			} else if (element.getTagName().equals("number")){
				parseNumber(element);
			} else if (element.getTagName().equals("rtept")){
				parseRtept(element);
			} else if (element.getTagName().equals("trk")){
				parseTrk(element);
			} else if (element.getTagName().equals("trkseg")){
				parseTrkseg(element);
			} else if (element.getTagName().equals("trkpt")){
				parseTrkpt(element);
			}
		}
	}
	
	void parseMetadata(Element element) {
		// No object is created for metadata; its children write into model.getMetadata() by seeing
		// "metadata" as their parent name.
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("author")) {
					parseAuthor(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("copyright")) {
					parseCopyright(elm);
				} else if (elm.getTagName().equals("time")) {
					parseTime(elm);
				} else if (elm.getTagName().equals("keywords")) {
					parseKeywords(elm);
				} else if (elm.getTagName().equals("bounds")) {
					parseBounds(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				}
				break;
			}
		}
	}

	void parseName(Element element) {
		// Example: <name> inside <author> inside <metadata> has parent "author" and sets the
		// metadata author's name, while <name> directly in <metadata> sets the metadata name.
		String p = element.getParentNode().getNodeName();
		// Text is kept as given, including surrounding whitespace; an empty <name/> stores "".
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().setName(t);
		} else if ("author".equals(p)) {
			model.getMetadata().getAuthor().setName(t);
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().setName(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().setName(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setName(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().setName(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setName(t);
		}
	}

	void parseDesc(Element element) {
		// Same routing as parseName except that there is no author case, so a <desc> under
		// <author> is dropped.
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().setDescription(t);
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().setDescription(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().setDescription(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setDescription(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().setDescription(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setDescription(t);
		}
	}

	void parseAuthor(Element element) {
		// Delegates each child; those parsers then see "author" as the parent and write into the
		// metadata author.
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("email")) {
					parseEmail(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				}
				break;
			}
		}
	}

	void parseEmail(Element element) {
		// The address is taken from the id and domain attributes only, and always written to the
		// metadata author's email regardless of where <email> appears.
		NamedNodeMap nnMap = element.getAttributes();
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("domain")) {
				model.getMetadata().getAuthor().getEmail().setDomain(attr.getValue());
			} else if (attr.getName().equals("id")) {
				model.getMetadata().getAuthor().getEmail().setId(attr.getValue());
			}
		}
	}

	void parseLink(Element element) {
		// Parent is read once, since the href routing below depends on the element that holds the
		// link.
		String p = element.getParentNode().getNodeName();
		NamedNodeMap nnMap = element.getAttributes();
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			// Only href is read from the attributes; its value goes to the link object of the
			// owner named by the parent tag.
			if (attr.getName().equals("href")) {
				if ("metadata".equals(p)) {
					model.getMetadata().getLink().setHref(attr.getValue());
				} else if ("author".equals(p)) {
					model.getMetadata().getAuthor().getLink().setHref(attr.getValue());
				} else if ("wpt".equals(p)) {
					model.getLastWaypoint().getLink().setHref(attr.getValue());
				} else if ("rte".equals(p)) {
					model.getLastRoute().getLink().setHref(attr.getValue());
				} else if ("rtept".equals(p)) {
					model.getLastRoute().getLastPoint().getLink().setHref(attr.getValue());
				} else if ("trk".equals(p)) {
					model.getLastTrack().getLink().setHref(attr.getValue());
				} else if ("trkpt".equals(p)) {
					model.getLastTrack().getLastSegment().getLastPoint().getLink().setHref(attr.getValue());
				}
			}
		}
		NodeList childList = element.getChildNodes();
		// Text and type children are handled after href; parseText looks past this <link> element
		// to find its owner.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("text")) {
					parseText(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				}
				break;
			}
		}
	}

	// <text> sits inside <link>, so the owner is the link's parent
	void parseText(Element element) {
		// Example: <wpt><link><text>Info</text></link></wpt> gives grandparent "wpt", so "Info"
		// becomes the last waypoint's link text.
		String p = element.getParentNode().getParentNode().getNodeName();
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().getLink().setText(t);
		} else if ("author".equals(p)) {
			model.getMetadata().getAuthor().getLink().setText(t);
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().getLink().setText(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().getLink().setText(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().getLink().setText(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().getLink().setText(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().getLink().setText(t);
		}
	}

	void parseType(Element element) {
		// The parent tag decides the target; an element name not among the seven cases leaves the
		// model unchanged.
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().getLink().setType(t);
		} else if ("author".equals(p)) {
			model.getMetadata().getAuthor().getLink().setType(t);			
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().getLink().setType(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().getLink().setType(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().getLink().setType(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().getLink().setType(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().getLink().setType(t);
		}
	}

	void parseCopyright(Element element) {
		NamedNodeMap nnMap = element.getAttributes();
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("author")) {
				model.getMetadata().getCopyright().setAuthor(attr.getValue());
			}
		}
		NodeList childList = element.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("year")) {
					parseYear(elm);
				} else if (elm.getTagName().equals("license")) {
					parseLicense(elm);
				}
				break;
			}
		}
	}

	void parseYear(Element element) {
		String p = element.getParentNode().getNodeName();
		// The year is stored as raw text, so "2019" and any other string are kept unchanged with
		// no numeric check.
		String t = readText(element);
		if ("copyright".equals(p)) {
			model.getMetadata().getCopyright().setYear(t);
		}
	}

	void parseLicense(Element element) {
		String p = element.getParentNode().getNodeName();
		String t = readText(element);
		if ("copyright".equals(p)) {
			model.getMetadata().getCopyright().setLicense(t);
		}
	}

	void parseTime(Element element) {
		String p = element.getParentNode().getNodeName();
		// Stored as raw text without date parsing; routes and tracks have no case here, so a
		// <time> directly under <rte> or <trk> is ignored.
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().setTime(t);
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().setTime(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setTime(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setTime(t);
		}
	}

	void parseKeywords(Element element) {
		String p = element.getParentNode().getNodeName();
		// Keywords are one string; no splitting on commas is done.
		String t = readText(element);
		if ("metadata".equals(p)) {
			model.getMetadata().setKeywords(t);
		}
	}

	void parseBounds(Element element) {
		// Each of the four limits is set independently, so a missing attribute leaves that bound
		// unset, and a non-numeric value throws NumberFormatException.
		NamedNodeMap nnMap = element.getAttributes();
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("maxlon")) {
				model.getMetadata().getBounds().setMaxLon(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("maxlat")) {
				model.getMetadata().getBounds().setMaxLat(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("minlon")) {
				model.getMetadata().getBounds().setMinLon(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("minlat")) {
				model.getMetadata().getBounds().setMinLat(new BigDecimal(attr.getValue()));
			}
		}
	}

	void parseExtensions(Element element) {
		String p = element.getParentNode().getNodeName();
		// Only the first child's value is read, so nested extension markup is not captured as a
		// whole; when that first child is an element, the value is null.
		String t = readText(element);
		if ("gpx".equals(p)) {
			model.setCreator(t);
		} else if ("metadata".equals(p)) {
			model.getMetadata().setExtensions(t);
		} else if ("wpt".equals(p)) {
			model.getLastWaypoint().setExtensions(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().setType(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setExtensions(t);
		} else if ("trk".equals(p)) {
			// For tracks the element is walked instead of stored as text, to pick up the Garmin
			// colour value.
			parseTrackExtension(element);
		} else if ("trkseg".equals(p)) {
			model.getLastTrack().getLastSegment().setName(t);			
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setExtensions(t);			
		}
	}

	void parseWpt(Element element) {

		// The new waypoint is what getLastWaypoint returns while this element's attributes and
		// children are processed.
		model.getWaypoints().add(new WayPoint());
		
		NamedNodeMap nnMap = element.getAttributes();
		// Only lat and lon are read, each parsed as BigDecimal; a missing one leaves that
		// coordinate unset.
		for (int i = 0; i < nnMap.getLength(); i++) {
			Attr attr = (Attr)nnMap.item(i);
			if (attr.getName().equals("lon")) {
				model.getLastWaypoint().setLongitude(new BigDecimal(attr.getValue()));
			} else if (attr.getName().equals("lat")) {
				model.getLastWaypoint().setLatitude(new BigDecimal(attr.getValue()));
			}
		}
		
		NodeList childList = element.getChildNodes();
		// Child dispatch matches parseRtept and parseTrkpt, so the three kinds of point accept the
		// same set of fields.
		for (int i = 0; i < childList.getLength(); i++) {
			Node child = childList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element elm = (Element)child;
				if (elm.getTagName().equals("name")) {
					parseName(elm);
				} else if (elm.getTagName().equals("desc")) {
					parseDesc(elm);
				} else if (elm.getTagName().equals("link")) {
					parseLink(elm);
				} else if (elm.getTagName().equals("type")) {
					parseType(elm);
				} else if (elm.getTagName().equals("time")) {
					parseTime(elm);
				} else if (elm.getTagName().equals("extensions")) {
					parseExtensions(elm);
				} else if (elm.getTagName().equals("ele")) {
					parseEle(elm);
				} else if (elm.getTagName().equals("magvar")) {
					parseMagvar(elm);
				} else if (elm.getTagName().equals("geoidheight")) {
					parseGeoidHeight(elm);
				} else if (elm.getTagName().equals("cmt")) {
					parseCmt(elm);
				} else if (elm.getTagName().equals("src")) {
					parseSrc(elm);
				} else if (elm.getTagName().equals("sym")) {
					parseSym(elm);
				} else if (elm.getTagName().equals("fix")) {
					parseFix(elm);
				} else if (elm.getTagName().equals("sat")) {
					parseSat(elm);
				} else if (elm.getTagName().equals("hdop")) {
					parseHdop(elm);
				} else if (elm.getTagName().equals("vdop")) {
					parseVdop(elm);
				} else if (elm.getTagName().equals("pdop")) {
					parsePdop(elm);
				} else if (elm.getTagName().equals("ageofdgpsdata")) {
					parseAgeOfDgpsData(elm);
				} else if (elm.getTagName().equals("dgpsid")) {
					parseDgpsId(elm);
				}
			}
		}
		
	}

	void parseEle(Element element) {
		String p = element.getParentNode().getNodeName();
		// Elevation text is converted exactly, e.g. "1534.2" becomes BigDecimal 1534.2; an empty
		// element throws NumberFormatException.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setElevation(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setElevation(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setElevation(new BigDecimal(t));
		}
	}

	void parseMagvar(Element element) {
		String p = element.getParentNode().getNodeName();
		// Same parent routing and BigDecimal conversion as parseEle; parents other than the three
		// point kinds are ignored.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setMagvar(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setMagvar(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setMagvar(new BigDecimal(t));
		}
	}

	void parseGeoidHeight(Element element) {
		String p = element.getParentNode().getNodeName();
		// Same routing and conversion as parseEle, writing the geoid height of the selected point.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setGeoidHeight(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setGeoidHeight(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setGeoidHeight(new BigDecimal(t));
		}
	}

	void parseCmt(Element element) {
		String p = element.getParentNode().getNodeName();
		// Comments are accepted on waypoints, routes, route points, tracks and track points, and
		// stored as plain text.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setComment(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().setComment(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setComment(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().setComment(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setComment(t);
		}
	}

	void parseSrc(Element element) {
		String p = element.getParentNode().getNodeName();
		// Same five owners as parseCmt; the source text is stored as given.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setSource(t);
		} else if ("rte".equals(p)) {
			model.getLastRoute().setSource(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setSource(t);
		} else if ("trk".equals(p)) {
			model.getLastTrack().setSource(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setSource(t);
		}
	}

	void parseSym(Element element) {
		String p = element.getParentNode().getNodeName();
		// Only point elements carry a symbol; a <sym> under a route or track has no case and is
		// dropped.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setSymbol(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setSymbol(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setSymbol(t);
		}
	}

	void parseFix(Element element) {
		String p = element.getParentNode().getNodeName();
		// The fix kind is kept as text, with no check against a fixed set of values.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setFix(t);
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setFix(t);
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setFix(t);
		}
	}

	void parseSat(Element element) {
		String p = element.getParentNode().getNodeName();
		// Requires a whole number: "7" parses, while "7.0" or an empty element throws
		// NumberFormatException.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setNumber(new BigInteger(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setNumber(new BigInteger(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setNumber(new BigInteger(t));
		}
	}

	void parseHdop(Element element) {
		String p = element.getParentNode().getNodeName();
		// Same routing and BigDecimal conversion as parseVdop and parsePdop.
		String t = readText(element);
		if ("wpt".equals(p)) {
			model.getLastWaypoint().setHdop(new BigDecimal(t));
		} else if ("rtept".equals(p)) {
			model.getLastRoute().getLastPoint().setHdop(new BigDecimal(t));
		} else if ("trkpt".equals(p)) {
			model.getLastTrack().getLastSegment().getLastPoint().setHdop(new BigDecimal(t));
		}
	}
	
}

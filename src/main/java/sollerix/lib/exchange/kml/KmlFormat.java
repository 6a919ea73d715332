/*
 * Reads and writes KML files for the app's tracks and waypoints. write streams XML through an
 * XmlSerializer into a file named from the document name, emitting each track as a Placemark with
 * a LineStyle and a LineString and each waypoint as a Placemark with a Point, and returns the file
 * path or null on failure. read parses the stream into a DOM, hands it to KmlParser to build the
 * Kml model, then turns placemarks that have a point coordinate into waypoints and all others into
 * tracks. The two methods share no state.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.exchange.kml.parser.KmlParser;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.FileUtils;

import android.graphics.Color;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class KmlFormat extends ExchangeFormat {
  String placemarkName = "", placemarkDescription = "";
  boolean hasTrack = false, hasPlacemark = false;
  StringBuilder coordinateBuffer = new StringBuilder();
  String styleUrl = "";
  public int minAltitude = 0, maxAltitude = 0, lineColor = Color.BLUE, lineWidth = 5;

  @Override
  public String getFormatName() {
    return "KML";
  }

  @Override
  public String write(File directory, TrackList tracks, WayPointList waypoints, String documentName) {
    // The output directory comes from getDirectory for this format; an existing file of the same
    // name is deleted first so the new document replaces it.
    directory = getDirectory(this);
    File file = new File(directory, Shared.ExchangeFile.KML.toFileName(documentName));
    if (file.exists()) {
      file.delete();
    }
    FileOutputStream stream = null;
    try {
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).setTimeZone(TimeZone.getTimeZone("UTC"));
      stream = new FileOutputStream(file);
      // The indent-output feature puts each tag on its own indented line, and startDocument
      // declares UTF-8 with standalone set to yes.
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(stream, "UTF-8");
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      serializer.startDocument("UTF-8", Boolean.valueOf(true));
      serializer.startTag(null, "kml");
      serializer.attribute(null, "version", "1.1");
      serializer.attribute(null, "creator", AppBase.getAppInfo().getAppName());
      serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
      serializer.startTag(null, "Document");
      serializer.startTag(null, "name");
      serializer.text(documentName);
      serializer.endTag(null, "name");
      // A null track or waypoint list is skipped, so the document can hold only waypoints, only
      // tracks, or just its name.
      if (tracks != null) {
        for (Track track : tracks) {
          serializer.startTag(null, "Placemark");
          serializer.startTag(null, "name");
          serializer.text(track.getName());
          serializer.endTag(null, "name");
          serializer.startTag(null, "Style");

          serializer.startTag(null, "LineStyle");

          serializer.startTag(null, "color");
          // KML reads a color as aabbggrr hex; for an opaque color the alpha byte 0xff keeps the
          // text at eight digits, e.g. 0xFF0000FF prints as ff0000ff.
          serializer.text(Integer.toHexString(swapRedBlue(track.getColor())));
          serializer.endTag(null, "color");

          serializer.startTag(null, "width");
          // The track width is halved with integer division, so 10 gives 5 and 5 gives 2.
          serializer.text(Integer.toString(track.getWidth() / 2));
          serializer.endTag(null, "width");

          serializer.endTag(null, "LineStyle");

          serializer.endTag(null, "Style");
          // Coordinates are collected first and written as one text node with one point per line;
          // j only suppresses the newline before the first point, so an empty track gives an empty
          // coordinates element.
          StringBuilder builder = new StringBuilder();
          serializer.startTag(null, "LineString");

          int j = 0;
          for (TrackPoint p : track.getPoints()) {
            if (j > 0) {
              builder.append('\n');
            }
            builder.append(formatCoordinates(p.getLatitude(), p.getLongitude(),
                p.getAltitude()));
            ++j;
          }

          serializer.startTag(null, "coordinates");
          serializer.text(builder.toString());
          serializer.endTag(null, "coordinates");

          serializer.endTag(null, "LineString");

          serializer.endTag(null, "Placemark");
        }
      }
      if (waypoints != null) {
        for (WayPoint w : waypoints) {
          serializer.startTag(null, "Placemark");
          // name
          serializer.startTag(null, "name");
          serializer.text(w.getName());
          serializer.endTag(null, "name");
          // comment
          serializer.startTag(null, "description");
          serializer.text(w.getComment());
          serializer.endTag(null, "description");
          // styleUrl
          serializer.startTag(null, "styleUrl");
          // Every waypoint refers to the same fixed style id.
          serializer.text("#msn_ylw-pushpin00");
          serializer.endTag(null, "styleUrl");
          serializer.startTag(null, "Point");
          // altitudeMode
          serializer.startTag(null, "altitudeMode");
          // An altitude of exactly 0 gives relativeToGround and any other altitude gives
          // clampToGround.
          serializer.text(w.getAltitude() == 0 ? "relativeToGround" : "clampToGround");
          serializer.endTag(null, "altitudeMode");
          serializer.startTag(null, "coordinates");
          serializer.text(formatCoordinates(w.getLatitude(), w.getLongitude(),
              w.getAltitude()));
          serializer.endTag(null, "coordinates");
          serializer.endTag(null, "Point");
          serializer.endTag(null, "Placemark");
        }
      }
      // Document
      serializer.endTag(null, "Document");
      // kml
      serializer.endTag(null, "kml");
      // Pending output reaches the stream before the document ends, and the media scanner is told
      // about the finished file before its absolute path is returned.
      serializer.flush();
      serializer.endDocument();
      FileUtils.notifyMediaScanner(file);
      return file.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The stream is closed on both success and failure; an error on close is printed and does
      // not change the returned value.
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  @Override
  public void read(InputStream in, TrackList tracks, WayPointList waypoints, RouteList routes) {
    // A null stream, or a document that parseXml returns as null, adds nothing to the lists.
    if (in != null) {
      try {
        Document doc = super.parseXml(in);
        if (doc != null) {
          KmlParser xmlHandler = new KmlParser(doc);
          xmlHandler.parse();

          // The parser's item is taken to be the Kml root; its placemark list is created empty
          // when absent, so the null check below never skips.
          Kml kml = (Kml) xmlHandler.getItem();

          List<Placemark> list = kml.getPlacemarks();
          if (list != null) {
            for (Placemark placemark : list) {
              // placemark ---------------------------------------------------
              Coordinate c = placemark.getPoint().getCoordinate();
              if (c == null) {
                // getLineString creates an empty LineString when none exists, so such a placemark
                // always becomes a track, with no points if it had no coordinates.
                LineString l = placemark.getLineString();
                if (l != null) {
                  Track track = new Track();
                  track.setName(placemark.getName());
                  for (Coordinate cc : l.getCoordinates()) {
                    TrackPoint trackPoint = new TrackPoint(cc.getLatitude(), cc.getLongitude());
                    // A coordinate without altitude keeps the track point's default altitude.
                    if (cc.getAltitude() != null) {
                      trackPoint.setAltitude(cc.getAltitude().doubleValue());
                    }
                    track.getPoints().add(trackPoint);
                  }
                  // Statistics are computed only after all points have been added.
                  track.computeStatistics(0.0F);
                  tracks.add(track);
                }
                continue;
              }
              WayPoint waypoint = new WayPoint(c.getLatitude(), c.getLongitude());
              waypoint.setName(placemark.getName());
              // The description, which write fills from the comment, is the waypoint comment.
              waypoint.setComment(placemark.getDescription());
              if (c.getAltitude() != null) {
                // The altitude is cut to an int toward zero, so 12.9 becomes 12 and -3.7 becomes
                // -3.
                waypoint.setAltitude((int) c.getAltitude().doubleValue());
              }
              waypoints.add(waypoint);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}

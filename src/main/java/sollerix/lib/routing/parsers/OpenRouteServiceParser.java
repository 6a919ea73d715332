/*
 * Builds an OpenLS route request URL and fills the Route from the XML reply, which
 * RouteParser.parse feeds in event by event. Text goes into textBuffer only while capturing is set
 * by a start tag of interest, and every end tag consumes and clears it. mode decides whether a
 * gml:pos element is a bounding-box corner or a geometry point. The first two corners become
 * startPoint and endPoint, which applyBounds turns into the route's bounds. The TotalDistance
 * value attribute sets the length, and the TotalTime text sets the duration in minutes.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

public class OpenRouteServiceParser extends RouteParser {
    boolean             capturing = false;

    private StringBuilder textBuffer = new StringBuilder();
    // 0 - other, 1 - bounds, 2 - geometry
    private int         mode;
    private Route       route = null;

    private TrackPoint  startPoint;
    private TrackPoint  endPoint;

    OpenRouteServiceParser(Route rt) {
        route = rt;
        // Marks the route's source as soon as the parser is created.
        route.setSource(Route.RouteSource.OpenRouteService);
    }

    private void addPoint(String pos) {
        TrackPoint point = parsePoint(pos);
        if (point != null)
            route.addPoint(point);
    }

    @Override
    public String buildUrl(Route rt) {
        // Locale.US gives '.' as the decimal separator whatever the device locale; with exactly
        // six fraction digits, 8.5 becomes "8.500000".
        NumberFormat coord = NumberFormat.getInstance(Locale.US);

        coord.setMaximumFractionDigits(6);
        coord.setMinimumFractionDigits(6);

        String tmpl;
        String type;

        // Hiking uses the pedestrian preference with "Recommended" weighting; the other types use
        // the car preference with Fastest or Shortest.
        if (rt.getType() == Route.RouteType.Hiking) {
            tmpl = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s5&end=%s,%s&via=&lang=%s&distunit=M&routepref=Pedestrian&weighting=%s&avoidAreas=&useTMC=false"
                + "&noMotorways=true&noTollways=false&noUnpavedroads=false&noSteps=false&noFerries=false&instructions=true";

            type = "Recommended";
        } else {
            tmpl = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s5&end=%s,%s&via=&lang=%s&distunit=M&routepref=Car&weighting=%s&avoidAreas=&useTMC=false"
                + "&noMotorways=false&noTollways=false&noUnpavedroads=true&noSteps=true&noFerries=false&instructions=true";

            type = rt.getType() == Route.RouteType.Fastest ? "Fastest" : "Shortest";
        }

        // Each coordinate pair is filled longitude first, then latitude.
        return sollerix.lib.Shared.AppConfig.applyTileHost(String.format(
            tmpl,
            coord.format(rt.getFrom().getLongitude()),
            coord.format(rt.getFrom().getLatitude()),
            coord.format(rt.getTo().getLongitude()),
            coord.format(rt.getTo().getLatitude()),
            "en",
            type));
    }

    // Converts an ISO 8601 duration such as "PT1H30M" to minutes
    private int parseDuration(String duration) {
        int result = 0;

        if (duration != null && duration.startsWith("PT")) {
            int idx;

            // Example: "PT1H30M" becomes "1H30M"; H at index 1 gives 60, leaving "30M"; M at index
            // 2 adds 30, for 90. A seconds part is ignored, so "PT45S" gives 0.
            duration = duration.substring(2);

            idx = duration.indexOf("H");

            if (idx > 0) {
                result = parseIntOrZero(duration.substring(0, idx)) * 60;
                duration = duration.substring(idx + 1);
            }

            idx = duration.indexOf("M");

            if (idx > 0) {
                result += parseIntOrZero(duration.substring(0, idx));
                duration = duration.substring(idx + 1);
            }
        }
        return result;
    }

    private int parseIntOrZero(String value) {
        int result = 0;

        try {
            // Non-numeric text yields 0, so a malformed part adds nothing.
            result = Integer.parseInt(value);
        } catch (Exception ex) {
            // Do nothing
        }

        return result;
    }

    private TrackPoint parsePoint(String pos) {
        TrackPoint point = null;

        if (pos != null) {
            pos = pos.replace("\n", "").trim();

            // The text before the first space is the longitude and the text after it is the
            // latitude.
            int idx = pos.indexOf(" ");

            if (idx >= 0) {
                double lat = parseDouble(pos.substring(idx + 1));
                // A coordinate equal to 0.0 after parseDouble, which includes text that failed to
                // parse, drops the point.
                if (lat != 0.0) {
                    double lon = parseDouble(pos.substring(0, idx));
                    if (lon != 0.0) {
                        point = new TrackPoint(lat, lon);
                    }
                }
            }
        }

        return point;
    }

    @Override
    public void applyBounds() {
        if (startPoint != null && endPoint != null) {
            route.setBounds(new GeoBoundingBox(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude()));
        }
    }

    @Override
    public void onStartTag(String tag) {
        // RouteGeometry only switches mode; capturing is turned on by the gml:pos elements inside
        // it.
        if (tag.equalsIgnoreCase("xls:RouteGeometry")) {
            mode = 2;
        } else if (tag.equalsIgnoreCase("xls:TotalTime")) {
            capturing = true;
        } else if (tag.equalsIgnoreCase("xls:BoundingBox")) {
            capturing = true;
            mode = 1;
        } else if (tag.equalsIgnoreCase("gml:pos")) {
            capturing = true;
        }
    }

    @Override
    protected void onAttribute(String tag, String attribute, String value) {
        if (tag.equalsIgnoreCase("xls:TotalDistance") && attribute.equalsIgnoreCase("value")) {
            try {
                route.setLength(Double.parseDouble(value));
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    @Override
    public void onEndTag(String tag) {
        if (tag.equalsIgnoreCase("xls:RouteGeometry")) {
            mode = 0;
        } else if (tag.equalsIgnoreCase("xls:TotalTime")) {
            route.setDuration(parseDuration(textBuffer.toString()));
        } else if (tag.equalsIgnoreCase("gml:pos")) {
            if (mode == 1) {
                // In bounds mode the first pos is the start corner and the second is the end
                // corner; mode then returns to 0, so later pos elements are not taken as corners.
                if (startPoint == null) {
                    startPoint = parsePoint(textBuffer.toString());
                } else {
                    endPoint = parsePoint(textBuffer.toString());
                    mode = 0;
                }
            } else if (mode == 2) {
                addPoint(textBuffer.toString());
            }
        }

        // Cleared after every end tag, so text from one element never carries into the next.
        textBuffer.setLength(0);
        capturing = false;
    }

    @Override
    public void onText(String value) {
        if (capturing)
            textBuffer.append(value);
    }
}

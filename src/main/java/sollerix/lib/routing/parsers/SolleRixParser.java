/*
 * Builds a request URL for the app server's navigation script and decodes its TML reply into the
 * Route. Text is captured only inside the six tags named by the constant fields and converted at
 * each end tag. When the root XYZM element closes, the bounds are set from the four extents and
 * the coordinate text is decoded. Extents and the multiplier therefore take effect only if they
 * close before XYZM does; otherwise the extents stay 0 and the default multiplier applies.
 * Coordinate tokens are separated by whitespace or commas, and each holds '#'-separated longitude,
 * latitude and an optional altitude.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Reads an SolleRix response: four extents, an optional multiplier and the coordinate text of the
 * XYZM element.
 */
public class SolleRixParser extends RouteParser {
    private final String rootTag         = "XYZM";
    private final String multiplierTag   = "multiplier";

    private final String extentLeftTag   = "extentleft";
    private final String extentRightTag  = "extentright";
    private final String extentTopTag    = "extenttop";
    private final String extentBottomTag = "extentbottom";

    boolean             capturing     = false;

    /**
     * Default scale for coordinate deltas, used unless a multiplier element closes before XYZM.
     */
    private double      multiplier    = 0.00001;

    private StringBuilder textBuffer     = new StringBuilder();

    private double      extentLeft;
    private double      extentRight;
    private double      extentTop;
    private double      extentBottom;

    private Route       route         = null;

    SolleRixParser(Route rt) {
        route = rt;
        route.setSource(Route.RouteSource.SolleRix);
    }

    // Returns the index of the last delimiter after a token, the last index for a trailing token, or -1
    private static int findTokenEnd(String value, int startFrom) {
        // Trace for "1#2 3#4" from 0: the space at 3 is recorded, and '3' returns 3. From 4 no
        // delimiter follows, so the last index 6 is returned. From 7 the loop does not run, so -1
        // is returned.
        int seenDelim = -1;
        boolean result = false;

        int i;
        for (i = startFrom; i < value.length(); i++) {
            if (value.charAt(i) > ' ' && value.charAt(i) != ',') {
                if (result)
                    return seenDelim;
            } else {
                seenDelim = i;
                result = true;
                continue;
            }
        }

        if (i != startFrom && i == value.length())
            seenDelim = value.length() - 1;

        return seenDelim;
    }

    private String formatCoordinate(NumberFormat coord, double value) {
        return coord.format(value) + "000001";
    }

    // The first point is absolute, the following ones are deltas scaled by the multiplier
    private void parseCoordinates(String coords) {
        if (coords == null)
            return;

        int from = 0;
        coords = coords.trim();

        int pointNo = 0;

        double lon = 0;
        double lat = 0;
        double alt = 0;

        while (true) {
            int to = findTokenEnd(coords, from);

            if (to == -1)
                break;

            // Commas inside the token become spaces and are trimmed away, so "8.5#47.3," yields
            // "8.5#47.3".
            String block = coords.substring(from, to + 1).replace(',', ' ').trim();

            String[] xyz = block.split("#");

            // A token with fewer than two '#' parts adds no point but still counts in pointNo.
            if (xyz != null && xyz.length >= 2) {
                try {
                    if (pointNo == 0) {
                        lon = Double.parseDouble(xyz[0]);
                        lat = Double.parseDouble(xyz[1]);

                        alt = (xyz.length < 3 ? 0 : Double.parseDouble(xyz[2]));
                    } else {
                        // Example with multiplier 0.00001: "8.5#47.3#400" then "100#-200#5" gives
                        // a second point at lon 8.501, lat 47.298 and altitude 405; altitude
                        // deltas are not scaled.
                        lon += Double.parseDouble(xyz[0]) * multiplier;
                        lat += Double.parseDouble(xyz[1]) * multiplier;

                        alt += (xyz.length < 3 ? 0 : Double.parseDouble(xyz[2]));
                    }

                    TrackPoint point = new TrackPoint(lat, lon);
                    point.setTime(point.getTime());
                    point.setAltitude(alt);
                    point.setSpeed(0);
                    point.setAccuracy(0);

                    route.addPoint(point);
                } catch (NumberFormatException ex) {
                    // do nothing
                }
            }

            pointNo++;
            // Moves past the token's last delimiter; the loop stops when findTokenEnd returns -1
            // at the end of the text.
            from = to + 1;
        }
    }

    @Override
    public String buildUrl(Route rt) {
        NumberFormat coord = NumberFormat.getInstance(Locale.US);

        coord.setMaximumFractionDigits(5);
        coord.setMinimumFractionDigits(5);

        // The profile comes from the route type's key, while height and notols are fixed.
        return String.format(
            Locale.getDefault(),
            sollerix.lib.Shared.AppConfig.getServerUrl() + "/navtest/nav.php?profile=%s&height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s&filetype=TML",
            rt.getType().getKey(),
            "0000",
            "0",
            formatCoordinate(coord, rt.getFrom().getLongitude()),
            formatCoordinate(coord, rt.getFrom().getLatitude()),
            formatCoordinate(coord, rt.getTo().getLongitude()),
            formatCoordinate(coord, rt.getTo().getLatitude()));
    }

    /**
     * Empty because onEndTag sets the bounds directly when XYZM closes.
     */
    @Override
    public void applyBounds() {
    }

    @Override
    public void onStartTag(String tag) {
        if (tag.equalsIgnoreCase(rootTag))
            capturing = true;

        if (tag.equalsIgnoreCase(multiplierTag))
            capturing = true;

        if (tag.equalsIgnoreCase(extentLeftTag))
            capturing = true;

        if (tag.equalsIgnoreCase(extentRightTag))
            capturing = true;

        if (tag.equalsIgnoreCase(extentTopTag))
            capturing = true;

        if (tag.equalsIgnoreCase(extentBottomTag))
            capturing = true;
    }

    @Override
    protected void onAttribute(String tag, String attribute, String value) {
    }

    @Override
    public void onEndTag(String tag) {
        if (tag.equalsIgnoreCase(rootTag)) {
            // The box takes bottom, left, top and right, which is latitude, longitude, latitude,
            // longitude.
            route.setBounds(new GeoBoundingBox(extentBottom, extentLeft, extentTop, extentRight));
            parseCoordinates(textBuffer.toString());
        }

        // The parse is unguarded; a NumberFormatException propagates to RouteParser.parse, which
        // catches it and stops reading the document.
        if (tag.equalsIgnoreCase(multiplierTag))
            multiplier = Double.parseDouble(textBuffer.toString());

        if (tag.equalsIgnoreCase(extentLeftTag))
            extentLeft = Double.parseDouble(textBuffer.toString());

        if (tag.equalsIgnoreCase(extentRightTag))
            extentRight = Double.parseDouble(textBuffer.toString());

        if (tag.equalsIgnoreCase(extentTopTag))
            extentTop = Double.parseDouble(textBuffer.toString());

        if (tag.equalsIgnoreCase(extentBottomTag))
            extentBottom = Double.parseDouble(textBuffer.toString());

        // Cleared after every end tag, so each captured element starts from empty text.
        textBuffer.setLength(0);
        capturing = false;
    }

    @Override
    public void onText(String value) {
        if (capturing)
            textBuffer.append(value);
    }
}

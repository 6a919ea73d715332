/*
 * Decodes a '#'-separated track string of "lat,lon" pairs into a WaypointList and builds a padded
 * bounding box around it. parse is the only entry point. It reads the first pair as an absolute
 * point and each later pair as an offset from the point before. It then fills points, download and
 * loaded in that order, and loaded becomes true only once at least three valid points are in the
 * list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBoundingBox;

public class TrackParser {
    /**
     * Offsets in the string are stored as integers of 1e-5 degree, so they are divided by this
     * value.
     */
    private final double coordinateScale = 100000.0;
    private GeoBoundingBox download;
    private boolean loaded = false;
    private WaypointList points = new WaypointList();

    // The first point is absolute, the following ones are offsets from the previous point scaled by 1e5.
    public void parse(String code) {
        if (code == null) {
            return;
        }

        String[] list = code.split("#");
        // Fewer than three '#' segments are rejected before any point is added, e.g. "1,2#3,4"
        // yields nothing.
        if (list.length < 3) {
            return;
        }
        AdventurePoint pt = parseAbsolutePoint(list[0]);
        // An unparseable or invalid first point aborts the whole track, since every later point is
        // relative to it.
        if (pt == null || !pt.isValid()) {
            return;
        }

        points.add(pt);
        for (int i = 1; i < list.length; i++) {
            // Offsets are taken from pt, which moves to every parsed point, valid or not, so an
            // invalid point still serves as the reference for the next one. A segment without a
            // comma returns null and leaves the reference where it was.
            AdventurePoint next = parseRelativePoint(list[i], pt);
            if (next == null) {
                continue;
            }
            pt = next;
            if (pt.isValid()) {
                points.add(pt);
            }
        }

        // Counts the list after skipping, so invalid or comma-less segments can leave fewer than
        // three points and loaded false, although the points already added stay in the list.
        if (points.size() < 3) {
            return;
        }

        for (AdventurePoint p : points) {
            download = GeoBoundingBox.extendWithGeoPoint(download, p);
        }
        download = download.pad();
        loaded = true;
    }

    private AdventurePoint parseRelativePoint(String s, AdventurePoint point) {

        AdventurePoint pt = null;
        int pos = s.indexOf(",");
        if (pos < 0) {
            return pt;
        }

        // Example: previous point 38.0, 23.0 and segment "150,-20" give 38.0 + 150/100000 =
        // 38.0015 and 23.0 - 20/100000 = 22.9998.
        double lat = parseCoordinate(s.substring(0, pos)) / coordinateScale;
        lat += point.getLatitude();
        double lon = parseCoordinate(s.substring(pos + 1)) / coordinateScale;
        lon += point.getLongitude();
        pt = new AdventurePoint(lat, lon);
        return pt;
    }

    private AdventurePoint parseAbsolutePoint(String s) {
        AdventurePoint pt = null;
        int pos = s.indexOf(",");
        if (pos < 0) {
            return pt;
        }
        double lat = parseCoordinate(s.substring(0, pos));
        double lon = parseCoordinate(s.substring(pos + 1));
        pt = new AdventurePoint(lat, lon);
        return pt;
    }

    /**
     * Unparseable text yields 0, so a bad absolute value becomes 0 and a bad offset leaves that
     * coordinate unchanged.
     */
    private double parseCoordinate(String v) {
        double d = 0;
        try {
            d = Double.parseDouble(v);
        } catch (Exception e) {
        }
        return d;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public WaypointList getPoints() {
        return points;
    }

    public GeoBoundingBox getDownload() {
        return download;
    }
}

/*
 * Converts positions between WGS84 latitude/longitude in degrees and plane grid metres of a
 * Transverse Mercator projection on the GR87 datum. wgs84ToGrid checks degree bounds, moves the
 * point to GR87 with transformDatum and projects it with toTransverseMercator; gridToWgs84 runs
 * the inverse through gridToLatLon and a GR87-to-WGS84 transformDatum. A datum change goes through
 * geocentric cartesian coordinates: toCartesian, a shift difference, then iterateLatitude on the
 * destination ellipsoid. Each public call fills its own Ellipsoid through setEllipsoid and builds
 * new result objects, so nothing is shared between calls. Internal methods work in radians; only
 * wgs84ToGrid, toTransverseMercator and gridToWgs84 take or return degrees.
 */
package sollerix.lib.gps;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

public class CoordinateConverter {
    /**
     * LatLon and Cartesian are inner, non-static classes, so they are created inside this class's
     * methods; the units depend on the producer, such as radians from transformDatum and
     * gridToLatLon and degrees from gridToWgs84.
     */
    public class LatLon {
        public double latitude;
        public double longitude;
    }
    public class Cartesian {
        public double x;
        public double y;
        public double z;
    }
    /**
     * Holds ellipsoid geometry plus projection parameters; only setEllipsoid fills it, and it
     * derives both eccentricity fields from flattening.
     */
    class Ellipsoid {
        double semiMajorAxis;
        double flattening;
        double eccentricitySquared;
        double secondEccentricitySquared;
        double falseEasting;
        double centralMeridian;
        double scaleFactor;
        double shiftX, shiftY, shiftZ;
    }

    static double arcSin(double x) {
        return Math.asin(x);
    }

    @SuppressWarnings("PointlessArithmeticExpression")
    double meridianArc(double theta, Ellipsoid ellipsoid) {
        double e2 = ellipsoid.eccentricitySquared;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double e8 = e6 * e2;
        double a0 = 1.0 + 0.75 * e2 + 0.703125 * e4 + 0.68359375 * e6 + 0.67291259765625 * e8;
        double a1 = 0.375 * e2 + 0.46875 * e4 + 0.5126953125 * e6 + 0.538330078125 * e8;
        double a2 = 0.0 * e2 + 0.05859375 * e4 + 0.1025390625 * e6 + 0.250 * e8;
        double a3 = 0.0 * e2 + 0.0 * e4 + 0.0113932291666667 * e6 + 0.025634765625 * e8;
        double a4 = 0.0 * e2 + 0.0 * e4 + 0.0 * e6 + 0.00240855150477123 * e8;
        return (a0 * theta - a1 * sin(2.0 * theta) + a2 * sin(4.0 * theta)
                - a3 * sin(6.0 * theta) + a4 * sin(8.0 * theta)) * (ellipsoid.semiMajorAxis * (1.0 - e2));
    }

    /**
     * Converts geodetic coordinates from one datum to another through geocentric cartesian coordinates
     * @param latitude latitude in radians
     * @param longitude longitude in radians
     * @param fromDatum source datum
     * @param toDatum destination datum
     * @return    latitude and longitude in radians in the destination datum
     */
    public LatLon transformDatum(double latitude, double longitude, Datum fromDatum, Datum toDatum) {
        Cartesian cartesian = new Cartesian();
        LatLon result = new LatLon();
        Ellipsoid fromEllipsoid = new Ellipsoid();
        Ellipsoid toEllipsoid = new Ellipsoid();

        setEllipsoid(fromEllipsoid, fromDatum);
        setEllipsoid(toEllipsoid, toDatum);

        // The cartesian point lies on the source ellipsoid surface, since no height term enters
        // toCartesian.
        toCartesian(latitude, longitude, cartesian, fromEllipsoid);

        // Adds the source shift and removes the destination shift, so WGS84 (zero shifts) to GR87
        // adds 199.72 to x and subtracts 74.03 from y and 246.02 from z; GR87 to WGS84 undoes
        // exactly that.
        cartesian.x = cartesian.x + fromEllipsoid.shiftX - toEllipsoid.shiftX;
        cartesian.y = cartesian.y + fromEllipsoid.shiftY - toEllipsoid.shiftY;
        cartesian.z = cartesian.z + fromEllipsoid.shiftZ - toEllipsoid.shiftZ;

        iterateLatitude(cartesian.x, cartesian.y, cartesian.z, result, toEllipsoid);

        return result;
    }

    /**
     * Converts a latitude/longitude pair to x and y coordinates in the Transverse Mercator projection.
     *
     * @param  latitude   latitude in degrees to convert
     * @param  longitude   longitude in degrees to convert
     * @return          grid coordinates, or null if outside the covered range
     */
    public Cartesian toTransverseMercator(double latitude, double longitude) {
        Cartesian cartesian = new Cartesian();
        Ellipsoid ellipsoid = new Ellipsoid();
        // Always projects with GR87 parameters, so callers must pass GR87 degrees, as wgs84ToGrid
        // does after its datum change.
        double lat = (Math.PI / 180.0) * latitude;
        setEllipsoid(ellipsoid, Datum.GR87);
        cartesian.x = 0;
        cartesian.y = 0;
        // Longitude is taken relative to the central meridian, so a point on it has zeta 0 and its
        // easting is exactly the false easting 500000.
        double lon = ((Math.PI / 180.0) * longitude) - ellipsoid.centralMeridian;
        double tanTheta = tan(lat);
        double etaSquared = ellipsoid.eccentricitySquared * cos(lat) * cos(lat) / (1.0 - ellipsoid.eccentricitySquared);
        double zeta = lon * cos(lat);
        double nu = primeVerticalRadius(sin(lat), ellipsoid);
        double rho = meridianArc(lat, ellipsoid);
        // Easting is a series in zeta up to the fifth power, times scale factor and prime vertical
        // radius, plus the false easting.
        cartesian.x = ((((5.0 - 18.0 * tanTheta * tanTheta + tanTheta * tanTheta * tanTheta * tanTheta
                + 14.0 * etaSquared - 58.0 * tanTheta * tanTheta * etaSquared) * zeta * zeta / 120.0
                + (1.0 - tanTheta * tanTheta + etaSquared) / 6.0) * zeta * zeta + 1.0) * zeta
                * ellipsoid.scaleFactor * nu + ellipsoid.falseEasting);
        // Northing is the meridian arc plus terms in even powers of zeta; there is no false
        // northing, so y is the scaled distance from the equator.
        cartesian.y = (rho + (nu * tanTheta / 2.0) * zeta * zeta
                + ((etaSquared * (4.0 * etaSquared)) + (5.0 - tanTheta * tanTheta + 9.0 * etaSquared))
                * (nu * tanTheta / 24.0) * zeta * zeta * zeta * zeta
                + (zeta * ((61.0 - tanTheta * (58.0 * tanTheta))
                * (nu * tanTheta / 720.0) * zeta * zeta * zeta * zeta * zeta)));
        cartesian.y *= ellipsoid.scaleFactor;

        // ignore if out of range
        if (cartesian.x < 0 || cartesian.x > 1100000 || cartesian.y < 3800000 || cartesian.y > 4700000)
            return null;
        // Reached only for x within 0 to 1100000 and y within 3800000 to 4700000 metres.
        return cartesian;
    }

    /**
     * Converts geocentric cartesian coordinates to latitude and longitude in radians,
     * refining the latitude iteratively.
     */
    void iterateLatitude(double xmsk, double ymsk, double zmsk, LatLon latLon, Ellipsoid ellipsoid) {
        // Starts from a sphere of radius a: setLatLonFromXyz supplies the longitude, which is
        // kept, while its latitude is replaced at once by the closed-form start on the next line.
        double NMbLast = ellipsoid.semiMajorAxis;
        setLatLonFromXyz(xmsk, ymsk, zmsk, latLon, NMbLast);

        // On the polar axis with non-zero z the horizontal distance is zero, the quotient becomes
        // infinite and atan returns plus or minus π/2.
        latLon.latitude = atan((1.0 + ellipsoid.secondEccentricitySquared) * zmsk / sqrt(xmsk * xmsk + ymsk * ymsk));
        long count = 0;
        double NMbNew;
        double difference;
        // Each pass recomputes N at the current latitude and solves tan φ = (z + e²N sin φ) / p;
        // it stops once N changes by no more than 0.00005 m, or after 100 passes, keeping the last
        // latitude.
        do {
            count += 1;
            NMbNew = primeVerticalRadius(sin(latLon.latitude), ellipsoid);
            latLon.latitude = atan((ellipsoid.eccentricitySquared * NMbNew * sin(latLon.latitude) + zmsk)
                    / sqrt(xmsk * xmsk + ymsk * ymsk));
            difference = abs(NMbNew - NMbLast);
            NMbLast = NMbNew;
        } while (difference > 0.00005 && count < 100);
    }

    void toCartesian(double latitude, double longitude, Cartesian Cartesian, Ellipsoid ellipsoid) {
        // x and y scale N cos φ by the longitude terms, and z uses N(1 - e²) sin φ, the
        // geodetic-to-geocentric form at zero height.
        Cartesian.x = primeVerticalRadius(sin(latitude), ellipsoid) * cos(latitude) * cos(longitude);
        Cartesian.y = primeVerticalRadius(sin(latitude), ellipsoid) * cos(latitude) * sin(longitude);
        Cartesian.z = primeVerticalRadius(sin(latitude), ellipsoid)
                * (1.0 - ellipsoid.eccentricitySquared) * sin(latitude);
    }

    void setLatLonFromXyz(double xmsk, double ymsk, double zmsk, LatLon latLon, double NMb) {
        // A |z| at or beyond the radius is clamped to plus or minus π/2, so arcSin never receives
        // a value outside -1 to 1.
        if (abs(zmsk) < NMb)
            latLon.latitude = arcSin(zmsk / NMb);
        else if (zmsk > 0)
            latLon.latitude = PI / 2;
        else
            latLon.latitude = -PI / 2;

        // An x within 0.001 m of zero is treated as lying on the y axis instead of dividing by it;
        // y of exactly zero then gives -π/2.
        if (abs(xmsk) > 0.001)
            latLon.longitude = atan(ymsk / xmsk);
        else if (ymsk > 0)
            latLon.longitude = PI / 2;
        else
            latLon.longitude = -PI / 2;

        if (xmsk < 0)
            latLon.longitude = PI - latLon.longitude;
    }

    void setEllipsoid(Ellipsoid ellipsoid, Datum datum) {
        // Any datum other than GR87 gets WGS84 values with zero shifts, so the GR87 shifts are
        // measured against WGS84.
        if (datum == Datum.GR87) {
            ellipsoid.semiMajorAxis = 6378137.0; // ellipsoid axis dimensions (m)
            ellipsoid.flattening = 0.003352810681182319;
            ellipsoid.shiftX = -199.72;
            ellipsoid.shiftY = 74.03;
            ellipsoid.shiftZ = 246.02;
        } else { // if datum = 'WGS84'
            ellipsoid.semiMajorAxis = 6378137.0;
            ellipsoid.flattening      = 1.0 / 298.257223563;
            ellipsoid.shiftX = 0;
            ellipsoid.shiftY = 0;
            ellipsoid.shiftZ = 0;
        }

        // e² = 1 - (1 - f)² = 2f - f²; for WGS84, f ≈ 0.00335 gives e² ≈ 0.00669.
        ellipsoid.eccentricitySquared = 1.0 - (1.0 - ellipsoid.flattening) * (1.0 - ellipsoid.flattening);
        // These projection parameters are the same for both datums.
        ellipsoid.falseEasting = 500000;
        // central meridian 24 degrees, in radians
        ellipsoid.centralMeridian = 0.418879020478639;
        ellipsoid.scaleFactor = 0.9996;
        ellipsoid.secondEccentricitySquared = ellipsoid.eccentricitySquared / (1.0 - ellipsoid.eccentricitySquared);
    }

    // X is the sine of the latitude
    double primeVerticalRadius(double X, Ellipsoid ellipsoid) {
        // At the equator (X = 0) this equals the semi-major axis, 6378137 m, and it grows toward
        // the poles.
        return ellipsoid.semiMajorAxis / sqrt(1.0 - ellipsoid.eccentricitySquared * X * X);
    }

    public LatLon gridToLatLon(double modX, double modY) {
        Ellipsoid ellipsoid = new Ellipsoid();
        LatLon latLon = new LatLon();
        setEllipsoid(ellipsoid, Datum.GR87);
        latLon.latitude = 0;
        latLon.longitude = 0;
        // Easting is taken relative to the false easting, while the northing is used as given
        // since the projection has no false northing.
        double delX = modX - ellipsoid.falseEasting;
        double fN = footpointLatitude(modY, ellipsoid);
        double nu = primeVerticalRadius(sin(fN), ellipsoid);
        double tanTheta = tan(fN);
        double etaSquared = ellipsoid.secondEccentricitySquared * cos(fN) * cos(fN);

        // trm1 is the easting normalised by N and scale factor; at modX 500000 it is 0, so
        // latitude equals the footpoint latitude and longitude equals the central meridian.
        double trm1 = delX / (nu * ellipsoid.scaleFactor);
        double trm1Squared = trm1 * trm1;
        // Latitude correction in even powers of trm1, led by -(1 + η²) trm1² tan φ / 2, applied to
        // the footpoint latitude; the result is in radians.
        latLon.latitude = fN + ((-trm1Squared * (61.0 + 90.0 * tanTheta * tanTheta + 45.0 * tanTheta
                * tanTheta * tanTheta * tanTheta) / 720.0
                + ((5.0 + 3.0 * tanTheta * tanTheta + 6.0 * etaSquared
                - 3.0 * etaSquared * etaSquared
                - 6.0 * tanTheta * tanTheta * etaSquared
                - 9.0 * tanTheta * tanTheta * etaSquared * etaSquared) / 24.0) * trm1Squared - (1.0 + etaSquared) / 2.0)
                * trm1Squared * tanTheta);

        // Longitude offset in odd powers of trm1, divided by cos of the footpoint latitude and
        // added to the central meridian.
        latLon.longitude = ellipsoid.centralMeridian
                + (trm1 * (((5.0
                + 6.0 * etaSquared
                + 28.0 * tanTheta * tanTheta
                + 8.0 * tanTheta * tanTheta * etaSquared
                + 24.0 * tanTheta * tanTheta * tanTheta * tanTheta) * trm1Squared / 120.0
                - (tanTheta * (2.0 * tanTheta) + 1.0 + etaSquared) / 6.0) * trm1Squared + 1.0) / cos(fN));

        return latLon;
    }

    /**
     * Inverts meridianArc: the northing is divided by the scale factor, the start is northing / a,
     * and each step adds the remaining arc difference divided by N at the current latitude.
     */
    double footpointLatitude(double gridNorthing, Ellipsoid ellipsoid) {
        double rectifyingRadius;
        long count = 0;
        gridNorthing = gridNorthing / ellipsoid.scaleFactor;
        double fTheta_Last = gridNorthing / ellipsoid.semiMajorAxis;
        double fTheta_New;

        do {
            count += 1;
            fTheta_New = fTheta_Last + (gridNorthing - meridianArc(fTheta_Last, ellipsoid))
                    / primeVerticalRadius(sin(fTheta_Last), ellipsoid);
            // The 1e-17 threshold is below the spacing of doubles at this grid's latitudes, so the
            // loop ends when a step leaves the value unchanged, or after 100 passes.
            rectifyingRadius = abs(fTheta_New - fTheta_Last);
            fTheta_Last = fTheta_New;

        } while (rectifyingRadius > 1e-17 && count < 100);

        return fTheta_New;
    }

    public Cartesian wgs84ToGrid(double latitude, double longitude) {
        Cartesian modXY;
        double lat, lon, xmskKm, ymskKm;
        // Bounds are in degrees, latitude 34 to 43 and longitude 18 to 30; outside them, or
        // outside the projected range toTransverseMercator checks, the result is null.
        if (latitude < 34.0 || latitude > 43.0 || longitude < 18.0 || longitude > 30.0) {
            modXY = null;
        } else {
            lat = latitude * (Math.PI / 180.0);
            lon = longitude * (Math.PI / 180.0);
            LatLon msk = transformDatum(lat, lon, Datum.WGS84, Datum.GR87);
            // These hold GR87 latitude and longitude converted back to degrees, the units
            // toTransverseMercator expects.
            xmskKm = msk.latitude / (Math.PI / 180.0);
            ymskKm = msk.longitude / (Math.PI / 180.0);
            modXY = toTransverseMercator(xmskKm, ymskKm);
        }

        return modXY;
    }

    public LatLon gridToWgs84(double modKm, double modY) {
        LatLon wgs84;
        // Grid bounds are in metres, and outside them the result is null; gridToLatLon yields GR87
        // radians, and the datum result is turned into degrees in place.
        if (modKm < 0 || modKm > 1100000 || modY < 3400000 || modY > 4700000) {
            wgs84 = null;
        } else {
            LatLon mskLatLon = gridToLatLon(modKm, modY);
            wgs84 = transformDatum(mskLatLon.latitude, mskLatLon.longitude, Datum.GR87, Datum.WGS84);
            wgs84.latitude = wgs84.latitude / (Math.PI / 180.0);
            wgs84.longitude = wgs84.longitude / (Math.PI / 180.0);
        }

        return wgs84;
    }

    /**
     * Private, so only this class's methods choose the datum.
     */
    private enum Datum { GR87, WGS84 }
}

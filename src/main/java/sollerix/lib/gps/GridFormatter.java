/*
 * Formats a latitude/longitude in degrees as UTM-style text: zone number and latitude band letter,
 * then whole-metre easting and northing, each followed by a hemisphere label from TrackingData.
 * computeGridParts does all the math on one ellipsoid, with a 6378137 m radius and the FLATTENING
 * constant, and returns an Object array. formatGrid reads only the zone, easting and northing
 * entries of that array. Both methods are static and keep no state.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackingData;

import java.text.NumberFormat;
import java.util.Locale;

public class GridFormatter {

    public static String formatGrid(double latitude, double longitude) {
        String grid = "";
        Object[] parts;
        try {
            // Any exception from the computation makes the method return an empty string instead
            // of a partial result.
            parts = computeGridParts(latitude, longitude);
        } catch (Exception e) {
            return grid;
        }

        String hemisphere;
        // Labels follow the input signs: negative longitude gives the west label and zero or
        // positive the east one, and latitude picks south or north the same way.
        if (longitude < 0) {
            hemisphere = TrackingData.getWestLabel();
        } else {
            hemisphere = TrackingData.getEastLabel();
        }
        String hemisphere2;
        if (latitude < 0) {
            hemisphere2 = TrackingData.getSouthLabel();
        } else {
            hemisphere2 = TrackingData.getNorthLabel();
        }
        // Numbers are printed whole and without grouping separators in the default locale, so
        // 4206000 rather than 4,206,000.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        format.setGroupingUsed(false);
        // parts[0] is the zone string, and parts[5] and parts[6] are the full easting and northing
        // as Doubles; two spaces separate the pieces.
        grid = parts[0] + "  " + format.format(parts[5]) + hemisphere + "  " +
                format.format(parts[6]) + hemisphere2;

        return grid;
    }

    private static Object[] computeGridParts(double latitude, double longitude) {
        double equatorialRadius = 6378137;
        // This is the first eccentricity, e = sqrt(2f - f²), and later terms use its powers.
        double eccentricity = Math.sqrt(2.0 * FLATTENING - FLATTENING * FLATTENING);
        String latZone = "";
        // Zones are 6° wide, counted from 180°W: longitude 23 gives floor(203 / 6) + 1 = 34.
        int lngZone = (int)(Math.floor((180.0 + longitude) / 6.0) + 1.0);
        // The sum is cast to int before dividing, so the division is integer: latitude 38 gives
        // 118 / 8 = 14, plus 1 is 15, band S. Values outside 1 to 21 leave the band empty, and 20
        // and 21 both map to X.
        switch ((int)(Math.floor((int)(80.0 + latitude) / 8) + 1.0)) {
            case 1: latZone = "C"; break;
            case 2: latZone = "D"; break;
            case 3: latZone = "E"; break;
            case 4: latZone = "F"; break;
            case 5: latZone = "G"; break;
            case 6: latZone = "H"; break;
            case 7: latZone = "J"; break;
            case 8: latZone = "K"; break;
            case 9: latZone = "L"; break;
            case 10: latZone = "M"; break;
            case 11: latZone = "N"; break;
            case 12: latZone = "P"; break;
            case 13: latZone = "Q"; break;
            case 14: latZone = "R"; break;
            case 15: latZone = "S"; break;
            case 16: latZone = "T"; break;
            case 17: latZone = "U"; break;
            case 18: latZone = "V"; break;
            case 19: latZone = "W"; break;
            case 20: latZone = "X"; break;
            case 21: latZone = "X"; break;
        }

        String UTMZone = lngZone + latZone;

        // The origin latitude is 0, so originMeridianArc below evaluates to 0 and northings are
        // measured from the equator.
        double originLatRad = 0.0 * Math.PI / 180.0;
        double latRad = latitude * Math.PI / 180.0;

        double tanSquared = Math.tan(latRad) * Math.tan(latRad);
        double c = Math.pow(eccentricity, 2.0) * Math.pow(Math.cos(latRad), 2.0) / (1.0 - Math.pow(eccentricity, 2.0));
        // Longitude difference from the zone's central meridian, zone * 6 - 3 - 180 degrees (21°
        // for zone 34), in radians and scaled by cos latitude.
        double lngDelta = (Math.PI * longitude / 180.0 - (lngZone * 6 - 3 - 180.0) * Math.PI / 180.0) * Math.cos(latRad);
        double radius = equatorialRadius / Math.sqrt(1.0 - eccentricity * eccentricity
                * (Math.sin(latRad) * Math.sin(latRad)));

        double meridianArc = ((1.0 - Math.pow(eccentricity, 2.0) / 4.0 - 3.0 * Math.pow(eccentricity, 4.0) / 64.0
                - 5.0 * Math.pow(eccentricity, 6.0) / 256.0) * latRad - (3.0 * Math.pow(eccentricity, 2.0) / 8.0
                + 3.0 * Math.pow(eccentricity, 4.0) / 32.0 + 45.0 * Math.pow(eccentricity, 6.0) / 1024.0) * Math.sin(2.0 * latRad)
                + (15.0 * Math.pow(eccentricity, 4.0) / 256.0 + 45.0 * Math.pow(eccentricity, 6.0) / 1024.0) * Math.sin(4.0 * latRad)
                - 35.0 * Math.pow(eccentricity, 6.0) / 3072.0 * Math.sin(6.0 * latRad)) * equatorialRadius;

        double originArc = (1.0 - Math.pow(eccentricity, 2.0) / 4.0 - 3.0 * Math.pow(eccentricity, 4.0) / 64.0
                - 5.0 * Math.pow(eccentricity, 6.0) / 256.0) * originLatRad - (3.0 * Math.pow(eccentricity, 2.0) / 8.0
                + 3.0 * Math.pow(eccentricity, 4.0) / 32.0 + 45.0 * Math.pow(eccentricity, 6.0) / 1024.0) * Math.sin(2.0 * originLatRad)
                + (15.0 * Math.pow(eccentricity, 4.0) / 256.0 + 45.0 * Math.pow(eccentricity, 6.0) / 1024.0) * Math.sin(4.0 * originLatRad);
        double originArcTerm = 35.0 * Math.pow(eccentricity, 6.0) / 3072.0;
        double originMeridianArc = equatorialRadius * (originArc - Math.sin(originLatRad * 6.0) * originArcTerm);

        double secondEccentricity = Math.sqrt(eccentricity * eccentricity / (1.0 - eccentricity * eccentricity));

        // Easting is a series in lngDelta up to the fifth power, scaled by 0.9996 and offset by
        // 500000, so a point on the central meridian gets exactly 500000.
        double easting = 500000.0 + 0.9996 * radius * ((1.0 - tanSquared + c) * lngDelta * lngDelta * lngDelta / 6.0 + lngDelta
                + (5.0 - 18.0 * tanSquared + tanSquared * tanSquared + 72.0 * c - 58.0 * secondEccentricity * secondEccentricity)
                * lngDelta * lngDelta * lngDelta * lngDelta * lngDelta / 120.0);
        // Northing is the meridian arc plus terms in even powers of lngDelta, all scaled by
        // 0.9996.
        double nthing = (((tanSquared * tanSquared + (61.0 - 58.0 * tanSquared) + c * 600.0
                - secondEccentricity * (330.0 * secondEccentricity)) * Math.pow(lngDelta, 6.0) / 720.0
                + (lngDelta * lngDelta / 2.0 + (5.0 - tanSquared + 9.0 * c + 4.0 * c * c)
                * lngDelta * lngDelta * lngDelta * lngDelta / 24.0)) * radius
                * Math.tan(latRad) + meridianArc - originMeridianArc) * 0.9996;

        // Southern latitudes get a 10,000,000 m offset so their northings stay positive.
        if(latRad < 0)
            nthing = nthing + 10000000;

        String alpha = "";

        double eastingHundredKm = Math.floor(easting/100000);
        double nthingHundredKm = Math.floor(nthing/100000);
        // The column offset depends on zone mod 3: remainder 1 adds 0, remainder 2 adds 8 and
        // remainder 0 subtracts 8, with negatives wrapped by 24. Zone 34 with easting 684000 gives
        // column 6, letter F.
        int column = (int)(eastingHundredKm + (lngZone - Math.floor(lngZone/3) * 3.0 - 1.0) * 8.0);
        if(column < 0)
            column = column + 24;
        // The row index is the count of 100 km northing steps mod 20, plus 1: northing 4206000
        // gives 42 mod 20 + 1 = 3.
        int index = (int)(nthingHundredKm - Math.floor(nthingHundredKm/20) * 20 + 1);
        switch(column) {
            case 1: alpha = "A"; break;
            case 2: alpha = "B"; break;
            case 3: alpha = "C"; break;
            case 4: alpha = "D"; break;
            case 5: alpha = "E"; break;
            case 6: alpha = "F"; break;
            case 7: alpha = "G"; break;
            case 8: alpha = "H"; break;
            case 9: alpha = "J"; break;
            case 10: alpha = "K"; break;
            case 11: alpha = "L"; break;
            case 12: alpha = "M"; break;
            case 13: alpha = "N"; break;
            case 14: alpha = "P"; break;
            case 15: alpha = "Q"; break;
            case 16: alpha = "R"; break;
            case 17: alpha = "S"; break;
            case 18: alpha = "T"; break;
            case 19: alpha = "U"; break;
            case 20: alpha = "V"; break;
            case 21: alpha = "W"; break;
            case 22: alpha = "X"; break;
            case 23: alpha = "Y"; break;
            case 24: alpha = "Z"; break;
        }
        if(lngZone - Math.floor(lngZone/2) * 2.0 == 0.0)
            index = index + 5;
        if(index > 20)
            index = index - 20;
        String rowLetter = "";
        if(index == 1)
            rowLetter = "A";
        else if(index == 2)
            rowLetter = "B";
        else if(index == 3)
            rowLetter = "C";
        else if(index == 4)
            rowLetter = "D";
        else if(index == 5)
            rowLetter = "E";
        else if(index == 6)
            rowLetter = "F";
        else if(index == 7)
            rowLetter = "G";
        else if(index == 8)
            rowLetter = "H";
        else if(index == 9)
            rowLetter = "J";
        else if(index == 10)
            rowLetter = "K";
        else if(index == 11)
            rowLetter = "L";
        else if(index == 12)
            rowLetter = "M";
        else if(index == 13)
            rowLetter = "N";
        else if(index == 14)
            rowLetter = "P";
        else if(index == 15)
            rowLetter = "Q";
        else if(index == 16)
            rowLetter = "R";
        else if(index == 17)
            rowLetter = "S";
        else if(index == 18)
            rowLetter = "T";
        else if(index == 19)
            rowLetter = "U";
        else if(index == 20)
            rowLetter = "V";

        // Metres within the 100 km square, rounded: an easting of 684321.6 gives 84322.
        double eastingRemainder = easting - Math.floor(easting/100000) * 100000;
        double nthingRemainder = nthing - Math.floor(nthing/100000) * 100000;
        double roundedEasting = Math.round(eastingRemainder);
        double roundedNthing = Math.round(nthingRemainder);

        // Entries in order: zone, column letter, row letter, rounded square easting and northing,
        // full easting and northing, band letter, zone number. formatGrid depends on indices 0, 5
        // and 6.
        return new Object[] { UTMZone, alpha, rowLetter, roundedEasting, roundedNthing, easting, nthing, latZone, lngZone };
    }

    /**
     * Used with the 6378137 m radius to derive the eccentricity.
     */
    private static final double FLATTENING = 0.0033528106647474805;
}

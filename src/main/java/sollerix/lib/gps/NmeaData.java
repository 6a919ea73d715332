/*
 * Splits one NMEA sentence into a type and its comma-separated fields. The constructor recognises
 * GPGGA, GPRMC and GPGSA from the five characters after '$' and marks other '$' sentences as
 * Other. Input that is null, empty, shorter than 7 characters or missing the leading '$' becomes
 * Unknown with an empty field array.
 */
package sollerix.lib.gps;

import android.text.TextUtils;

public class NmeaData {
    public enum NmeaType { Unknown, GGA, RMC, GSA, Other };
    private NmeaType type;
    private String[] fields;

    /**
     * Returns -1 for an empty or unparseable string, so -1 also marks a missing value; a null
     * value throws on equals.
     */
    static public double parseDoubleOrNegative(String value) {
        double result = -1;
        if (!value.equals("")) {
            try {
                result = Double.parseDouble(value);
            } catch (Exception e) {}
        }
        return result;
    }
    public NmeaData(String sentence) {
        type = NmeaType.Unknown;
        if (TextUtils.isEmpty(sentence)) {
            reset();
        } else if (sentence.length() < 7) {
            reset();
        } else if (sentence.startsWith("$")) {
            String typeString = sentence.substring(1, 6);
            if (typeString.equals("GPGGA"))
                type = NmeaType.GGA;
            else if (typeString.equals("GPRMC"))
                type = NmeaType.RMC;
            else if (typeString.equals("GPGSA"))
                type = NmeaType.GSA;
            else
                type = NmeaType.Other;
            // Index 7 skips '$', the five type letters and the comma, and text from the last '*'
            // on is cut off. For example, $GPGGA,1,2,N*47 gives fields 1, 2 and N, and
            // String.split drops trailing empty fields.
            String data = sentence.substring(7);
            int i = data.lastIndexOf("*");
            if (i > 0)
                data = data.substring(0, i);
            fields = data.split(",");
        } else {
            reset();
        }
    }

    private void reset() {
        type = NmeaType.Unknown;
        fields = new String[0];
    }

    public NmeaType getType() {
        return type;
    }

    public String[] getFields() {
        return fields;
    }
}

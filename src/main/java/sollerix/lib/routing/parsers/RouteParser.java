/*
 * Base for route-source parsers: parse runs an XML pull parser over a response string and passes
 * each start tag, its attributes, text and end tag to subclass hooks. Subclasses build the request
 * URL for a Route and fill the Route they were created for from those events. createParser picks
 * the subclass from the route's source.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.routing.Route;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class RouteParser {
    public abstract void applyBounds();

    public abstract String buildUrl(Route rt);
    protected abstract void onAttribute(String tag, String attribute, String value);
    protected abstract void onEndTag(String tag);
    protected abstract void onStartTag(String tag);
    protected abstract void onText(String value);

    /**
     * Any source other than SolleRix or OpenRouteService falls through to YoursRouteLoader.
     */
    public static RouteParser createParser(Route route) {
        if (route.getSource() == Route.RouteSource.SolleRix)
            return new SolleRixParser(route);
        else if (route.getSource() == Route.RouteSource.OpenRouteService)
            return new OpenRouteServiceParser(route);
        else
            return new YoursRouteLoader(route);
    }

    public void parse(String data) {
        // Null or empty data returns before any hook runs, leaving the route unchanged.
        if (data == null || data.length() == 0)
            return;

        InputStream stream = null;

        try {
            // The string is turned into UTF-8 bytes, and passing a null encoding to setInput lets
            // the pull parser detect the encoding itself.
            stream = new ByteArrayInputStream(data.getBytes("UTF-8"));

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(stream, null);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    onStartTag(tag);

                    // Attributes are reported after onStartTag for the same element.
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        onAttribute(tag, parser.getAttributeName(i), parser.getAttributeValue(i));
                }

                if (eventType == XmlPullParser.TEXT) {
                    onText(parser.getText());
                }

                if (eventType == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    onEndTag(tag);
                }

                eventType = parser.next();
            }
        } catch (Exception ex) {
            // Any failure ends parsing here; hooks already called keep their effects, so the route
            // may be partly filled.
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    protected double parseDouble(String value) {
        // Returns 0.0 for null or unparsable text; OpenRouteServiceParser treats 0.0 as a missing
        // coordinate.
        double rv = 0.0;

        try {
            rv = Double.parseDouble(value);
        } catch (Exception ex) {
            // DO nothing
        }

        return rv;
    }
}

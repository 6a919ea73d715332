/*
 * Turns tap, long-press, double-tap and press gestures on the map into geographic coordinates and
 * passes them to a single registered GestureListener. onGesture picks the case by gesture class.
 * Each private method converts the event's screen position through the viewport and calls the
 * matching handler method, whose boolean becomes the result. With no handler, or for any other
 * gesture, the result is false.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

public class GestureLayer extends org.oscim.layers.tile.vector.VectorTileLayer implements org.oscim.event.GestureListener {
    private GestureListener gestureHandler;

    public GestureLayer(org.oscim.map.Map map, org.oscim.tiling.TileSource tileSource) {
        super(map, tileSource);
    }

    private AdventurePoint toGeoPoint(org.oscim.event.MotionEvent e) {
        // convert the screen coordinates of the event to a geographic point
        org.oscim.core.GeoPoint point = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        // point.getLatitude() then point.getLongitude() go into the AdventurePoint constructor. Handlers receive
        // longitude first, then latitude.
        return new AdventurePoint(point.getLatitude(), point.getLongitude());
    }

    /**
     * Without a handler the gesture is reported as not handled, and no conversion is done.
     */
    private boolean onTap(org.oscim.event.MotionEvent e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onTap(location.getLongitude(), location.getLatitude(), e);
    }

    private boolean onLongPress(org.oscim.event.MotionEvent e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onLongPress(location.getLongitude(), location.getLatitude(), e);
    }

    private boolean onDoubleTap(org.oscim.event.MotionEvent e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onDoubleTap(location.getLongitude(), location.getLatitude(), e);
    }

    /**
     * A press is reported to the handler as onDrag.
     */
    private boolean onPress(org.oscim.event.MotionEvent e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onDrag(location.getLongitude(), location.getLatitude(), e);
    }

    /**
     * Replaces any earlier handler. Passing null turns off all forwarding.
     */
    public void setGestureHandler(GestureListener handler) {
        gestureHandler = handler;
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return onTap(e);
        } else if (g instanceof Gesture.LongPress) {
            return onLongPress(e);
        } else if (g instanceof Gesture.DoubleTap) {
            return onDoubleTap(e);
        } else if (g instanceof Gesture.Press) {
            return onPress(e);
        }
        return false;
    }
}

package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

/**
 * Turns the four gesture kinds into geographic points for the listener set through
 * setGestureHandler.
 */
public class GestureLayer extends org.oscim.layers.tile.vector.a implements org.oscim.event.d {
    private GestureListener gestureHandler;

    public GestureLayer(org.oscim.map.b map, org.oscim.tiling.d tileSource) {
        super(map, tileSource);
    }

    private AdventurePoint toGeoPoint(org.oscim.event.e e) {
        // convert the screen coordinates of the event to a geographic point
        org.oscim.core.c point = b_3.i().b(e.b(), e.c());
        // point.a() then point.b() go into the AdventurePoint constructor. Handlers receive
        // longitude first, then latitude.
        return new AdventurePoint(point.a(), point.b());
    }

    private boolean onTap(org.oscim.event.e e) {
        // With no handler set, every gesture reports false.
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onTap(location.getLongitude(), location.getLatitude(), e);
    }

    private boolean onLongPress(org.oscim.event.e e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onLongPress(location.getLongitude(), location.getLatitude(), e);
    }

    private boolean onDoubleTap(org.oscim.event.e e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onDoubleTap(location.getLongitude(), location.getLatitude(), e);
    }

    private boolean onPress(org.oscim.event.e e) {
        if (gestureHandler == null)
            return false;

        AdventurePoint location = toGeoPoint(e);
        return gestureHandler.onPress(location.getLongitude(), location.getLatitude(), e);
    }

    public void setGestureHandler(GestureListener handler) {
        gestureHandler = handler;
    }

    @Override
    public boolean a(Gesture g, org.oscim.event.e e) {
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

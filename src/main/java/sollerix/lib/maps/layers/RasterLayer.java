/*
 * Displays bitmap map tiles and forwards the layer's gestures to one app-level GestureListener.
 * onGesture converts the event's screen position to a GeoPoint through the map viewport, then
 * calls the handler method that matches the gesture type; a Press is forwarded as onDrag. The
 * handler can be replaced or cleared at any time with setGestureHandler.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.GestureListener;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * Raster tile layer that, like GestureLayer, turns the four gesture kinds into geographic points
 * for the listener set through setGestureHandler.
 */
public class RasterLayer extends BitmapTileLayer implements org.oscim.event.GestureListener {
    private GestureListener gestureHandler;

    public RasterLayer(Map map, TileSource tileSource, int cacheLimit) {
        super(map, tileSource, cacheLimit);
    }

    /**
     * The result depends on the viewport at the moment of the call, so the same screen point maps
     * to a different place after a pan or zoom.
     */
    private GeoPoint toGeoPoint(MotionEvent e) {
        // convert the screen coordinates of the event to a geographic point
        return mMap.viewport().fromScreenPoint(e.getX(), e.getY());
    }

    public void setGestureHandler(GestureListener handler) {
        gestureHandler = handler;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // With no handler set, every gesture reports false. As in GestureLayer, handlers receive
        // longitude first, then latitude.
        if (gestureHandler == null)
            return false;

        GeoPoint location;
        if (g instanceof Gesture.Tap) {
            location = toGeoPoint(e);
            return gestureHandler.onTap(location.getLongitude(), location.getLatitude(), e);
        } else if (g instanceof Gesture.LongPress) {
            location = toGeoPoint(e);
            return gestureHandler.onLongPress(location.getLongitude(), location.getLatitude(), e);
        } else if (g instanceof Gesture.DoubleTap) {
            location = toGeoPoint(e);
            return gestureHandler.onDoubleTap(location.getLongitude(), location.getLatitude(), e);
        } else if (g instanceof Gesture.Press) {
            location = toGeoPoint(e);
            return gestureHandler.onDrag(location.getLongitude(), location.getLatitude(), e);
        }
        return false;
    }
}

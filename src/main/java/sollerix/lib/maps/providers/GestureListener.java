/*
 * Callback set for map gestures: each method receives the touched position as latitude and
 * longitude along with the originating motion event, and returns a boolean to its caller.
 */
package sollerix.lib.maps.providers;

/**
 * Listener for gestures on the map.
 */
public interface GestureListener
{
    boolean onTap       (double latitude, double longitude, org.oscim.event.MotionEvent event);
    boolean onLongPress (double latitude, double longitude, org.oscim.event.MotionEvent event);
    boolean onDoubleTap (double latitude, double longitude, org.oscim.event.MotionEvent event);
    boolean onDrag      (double latitude, double longitude, org.oscim.event.MotionEvent event);
}

/*
 * Broadcasts track events to the registered listeners through static methods that loop over one
 * shared listener list. Each notify method holds the class lock while it loops, so two
 * notifications never run at the same time. An exception from one listener is caught and dropped,
 * so the remaining listeners are still called.
 */
package sollerix.lib.tracking;

import java.util.ArrayList;

/**
 * Listener for track events
 */
public class TrackingNotifier
{
    public interface TrackingListener
    {
        void onTrackSelected(long trackId);

        void onTrackStyleChanged(long trackId, int color);

        void onPointMoved(long trackId, long pointId);

        void onTrackRemoved(long trackId);
    }

    /**
     * Shared by all notify methods, which read it under the class lock.
     */
    static private ArrayList<TrackingListener> listeners = new ArrayList<>();

    public synchronized static void notifyTrackSelected(long trackId)
    {
        for (TrackingListener listener : listeners)
        {
            try
            {
                // Listeners run on the notifying thread, in list order.
                listener.onTrackSelected(trackId);
            }
            catch (Exception ignore)
            {
            }
        }
    }

    public synchronized static void notifyTrackStyleChanged(long trackId, int color)
    {
        for (TrackingListener listener : listeners)
        {
            try
            {
                listener.onTrackStyleChanged(trackId, color);
            }
            catch (Exception ignore)
            {
            }
        }
    }

    public synchronized static void notifyPointMoved(long trackId, long pointId)
    {
        for (TrackingListener listener : listeners)
        {
            try
            {
                listener.onPointMoved(trackId, pointId);
            }
            catch (Exception ignore)
            {
            }
        }
    }

    public synchronized static void notifyTrackRemoved(long trackId)
    {
        for (TrackingListener listener : listeners)
        {
            try
            {
                listener.onTrackRemoved(trackId);
            }
            catch (Exception ignore)
            {
            }
        }
    }
}

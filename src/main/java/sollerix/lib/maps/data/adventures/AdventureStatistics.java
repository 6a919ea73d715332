/*
 * Splits a waypoint track into runs of equal surface code and sums each run's distance into one
 * SurfaceProgress entry per surface, held in this list. The constructor walks the waypoints once
 * and hands each finished run to accumulate, which maps the code by track type and then adds to
 * the matching entry or appends a new one.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;
import java.util.Iterator;

public class AdventureStatistics extends ArrayList<SurfaceProgress> {

    /**
     * Total length given to the constructor; each new SurfaceProgress is created with it, and it
     * stays 0 when waypoints is null.
     */
    private double length = 0;

    public enum TrackType {

        Normal,
        Foot,
        Running;

        public static TrackType fromActivityType(Adventure.ActivityType type) {
            // On-foot is tested before running, so a type that reports both becomes Foot.
            return (type.isOnFoot() ? Foot : (type.isRunning() ? Running : Normal));
        }
    }


    public AdventureStatistics(TrackType type, double length, WaypointList waypoints) {
        // Initialize the adventure statistics
        if (waypoints != null) {
            this.length = length;

            // A segment's distance goes to the surface of its end point: for codes 1, 1, 2 the
            // first gap counts for code 1 and the second starts the code-2 run. With no waypoints
            // the final call still adds code 0 with length 0.
            int currentCode = 0;
            double currentLength = 0;
            AdventurePoint previous = null;
            for (AdventurePoint pt : waypoints) {
                if (previous == null)
                    currentCode = pt.getSurfaceCode();
                else if (pt.getSurfaceCode() != currentCode) {
                    // Add the held distance to the previous surface
                    accumulate(type, currentCode, currentLength);
                    currentCode = pt.getSurfaceCode();
                    currentLength = previous.distanceTo(pt);
                } else
                    currentLength += previous.distanceTo(pt);
                previous = pt;
            }

            // Add the last held length
            accumulate(type, currentCode, currentLength);
        }
    }

    /**
     * Linear search that compares surfaces by reference; returns null when nothing matches.
     */
    public SurfaceProgress findBySurface(Surface surface) {
        SurfaceProgress result = null;

        Iterator<SurfaceProgress> iterator = iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            if (result.getSurface() == surface)
                break;
            else
                result = null;
        }

        return (result);
    }

    /**
     * Foot maps the code through getRenderCode and Running through getSimplifiedCode, so several
     * codes can add into one entry; Normal keeps the raw surface.
     */
    public void accumulate(TrackType type, int code, double length) {
        Surface surface = Surface.fromCode(code);

        if (type == TrackType.Foot)
            surface = Surface.fromCode(surface.getRenderCode());
        else if (type == TrackType.Running)
            surface = Surface.fromCode(surface.getSimplifiedCode());

        SurfaceProgress progress = findBySurface(surface);
        if (progress == null) {
            progress = new SurfaceProgress(surface, this.length);
            super.add(progress);
        }

        progress.addDistance(length);
    }
}

/*
 * Wraps a WayPoint as a map marker, taking its title, description and position from it; getPoint
 * reads the waypoint's position again on each call.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.tracking.WayPoint;

import org.oscim.layers.marker.MarkerItem;

public class TrackMarkerItem extends MarkerItem {
    private WayPoint track;

    public TrackMarkerItem(WayPoint track) {
        super(track.getName(), track.getComment(), track.toGeoPoint());
        this.track = track;
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return this.track.toGeoPoint();
    }

    public WayPoint getTrack() {
        return track;
    }
}

/*
 * Map marker for one Photo of an Adventure, placed at the photo coordinates, with the adventure's
 * cached photo for that Photo as its icon. showPhotoBubble converts the photo position to screen
 * pixels through the map viewport and opens the bubble there. For a PinRenderer bubble it also
 * passes the adventure and photo along.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.InfoBubble;
import sollerix.lib.maps.providers.MapMarker;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

/**
 * Map marker of one adventure photo, placed at the photo position with its cached thumbnail as
 * icon.
 */
public class ImageItem extends MapMarker {
    private Adventure adventure;
    private Photo photo;

    public ImageItem(Adventure adventure, Photo photo) {
        super(photo.getTitle(), photo.getCaption(), new GeoPoint(photo.getLatitude(), photo.getLongitude()));
        this.adventure = adventure;
        this.photo = photo;
        super.setIcon(adventure.getCachedPhoto(photo, false));
    }

    /**
     * Opens the bubble above the photo position, like AdventureMarker does for a POI. A
     * PinRenderer is handed the photo after show.
     */
    public void showPhotoBubble(InfoBubble bubble, MapView mapView) {
        org.oscim.core.Point pt = new org.oscim.core.Point();
        // toScreenPoint fills pt in place with the screen coordinates of the photo position.
        mapView.map().viewport().toScreenPoint(new GeoPoint(photo.getLatitude(), photo.getLongitude()), pt);
        bubble.show(this, (int)pt.x, (int)pt.y);
        // The offset takes the y value negated, while show takes it unchanged.
        bubble.setOffset((int)pt.x, (int)-pt.y);

        if (bubble instanceof PinRenderer) {
            ((PinRenderer)bubble).setPhoto(adventure, photo);
        }
    }

    public Adventure getAdventure() { return adventure; }
    public Photo getPhoto() { return photo; }
}

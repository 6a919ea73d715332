/*
 * Fills the pin bubble's title and image views, looked up once in the constructor, from a map
 * marker, a POI or a photo. Each of these methods writes straight into those views, so the last
 * call wins.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.maps.providers.InfoBubble;
import sollerix.lib.maps.providers.MapMarker;

import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

/**
 * Small bubble for a POI or a photo: the title, and the image when one is available.
 */
public class PinRenderer extends InfoBubble {
    private TextView titleView;
    private ImageView imageView;

    public PinRenderer(MapView mapView) {
        super(R.layout.bubble_pin, mapView);
        titleView = (TextView) contentView.findViewById(R.id.bubble_title);
        imageView = (ImageView) contentView.findViewById(R.id.bubble_image);
    }

    @Override
    public void bindMarker(MapMarker marker) {
        titleView.setText(marker.getTitle());
        imageView.setImageDrawable(marker.getIcon());
    }

    @Override
    public void onHide() {
    }

    public void setPoi(Poi poi) {
        titleView.setText(poi.getName());
        // A POI without a drawable keeps whatever image the bubble showed before.
        if (poi.getDrawable() != null) {
            imageView.setImageDrawable(poi.getDrawable());
        }
    }

    public void setPhoto(Adventure adventure, Photo photo) {
        titleView.setText(photo.getTitle());
        // The cached image is set without a null check, so a null result clears the image view.
        imageView.setImageDrawable(adventure.getCachedPhoto(photo, false));
    }
}

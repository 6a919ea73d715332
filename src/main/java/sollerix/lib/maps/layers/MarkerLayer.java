/*
 * Wraps an itemized marker layer so that taps and long presses on markers reach a TapListener
 * typed for AdventureMarker. The layer starts with an empty item list and a null default symbol.
 * The gesture listener created in the constructor checks each item's type before forwarding.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;

import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Itemized marker layer that reports taps and long presses on AdventureMarker items to its
 * TapListener. There is no default symbol, so every item needs its own.
 */
public class MarkerLayer<Item extends MarkerItem> extends ItemizedLayer<Item> {

    /**
     * Implement this if you need to know which marker was tapped.
     */
    public interface TapListener<T> {
        /**
         * Whatever the listener returns is passed back as the layer's result for that gesture.
         */
        boolean onTap(int index, T item);
        boolean onLongPress(int index, T item);
    }

    public MarkerLayer(MapView mapView, final TapListener<AdventureMarker> listener) {
        super(mapView.map(), new ArrayList<Item>(), (MarkerSymbol) null, new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                // Items that are not AdventureMarker never reach the listener and count as not handled.
                return (listener != null && item instanceof AdventureMarker) ? listener.onTap(index, (AdventureMarker) item) : false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                // As for taps, a null listener or an item that is not an AdventureMarker gives
                // false.
                return (listener != null && item instanceof AdventureMarker) ? listener.onLongPress(index, (AdventureMarker) item) : false;
            }
        });
    }
}

/*
 * Shows points of interest as tappable map markers and passes taps and long presses to a
 * PoiListener. The constructor creates the AdventureBubble provider and then calls loadPois.
 * loadPois fills the private items list from Pois.ofPreferredCategory and calls populate, so the
 * base layer reads the markers through size() and createItem. onGesture sends taps and long
 * presses to handleTap with different callbacks. handleTap picks one marker index from items, and
 * the callback reads that same index back from items to call the listener.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.ImageItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.providers.InfoBubble;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds its own item list. createItem(int) and size() read from it, so items must be changed only through
 * loadPois and clearItems.
 */
public class PoiLayer<Item extends MarkerItem> extends org.oscim.layers.marker.MarkerLayer<Item> implements org.oscim.event.GestureListener {

    static final Logger LOG = LoggerFactory.getLogger(PoiLayer.class);

    private MapView mapView;
    /**
     * Never changed here, so size() always returns items.size().
     */
    private int maxItems = Integer.MAX_VALUE;
    private List<Item> items;
    private PoiListener<AdventureMarker> listener;
    private InfoBubble provider;

    public PoiLayer(MapView mapView, PoiListener<AdventureMarker> listener) {
        super(mapView.map(), (org.oscim.layers.marker.MarkerSymbol) null);
        this.mapView = mapView;
        this.items = new ArrayList<Item>();
        this.listener = listener;
        provider = new AdventureBubble(mapView);
        loadPois();
    }

    @Override
    protected Item createItem(int position) {
        // Position indexes the private items list directly; the base layer asks only for positions
        // below size(), which equals items.size().
        return items.get(position);
    }

    /**
     * Items that are not AdventureMarker return false without reaching the listener, so the caller
     * treats the tap as not handled.
     */
    protected boolean dispatchTap(int index, Item item) {
        return ((item instanceof AdventureMarker) ? listener.onTap(index, (AdventureMarker) item) : false);
    }

    protected boolean dispatchLongPress(int index, Item item) {
        return listener.onLongPress(index, (AdventureMarker) item);
    }

    @Override
    public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent event) {
        // A tap and a long press share the same hit test in handleTap; only the callback that
        // receives the chosen index differs, and any other gesture is left unhandled.
        if (gesture instanceof Gesture.Tap) {
            return handleTap(event, tapHandler);
        } else if (gesture instanceof Gesture.LongPress) {
            return handleTap(event, longPressHandler);
        }
        return false;
    }

    private final FilteredMarkerLayer.TapCallback tapHandler = new FilteredMarkerLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            // Without a listener nothing is dispatched and no bubble opens, so the tap is left
            // unhandled.
            if (listener == null) {
                return false;
            }
            // index is a position in items as chosen by handleTap, which reads the same list.
            Item item = items.get(index);
            boolean consumed = false;
            if (item instanceof AdventureMarker) {
                consumed = dispatchTap(index, item);
                // The bubble opens only if the listener leaves the tap and the marker has
                // non-empty description or title text.
                if (!consumed && (((MarkerItem) item).description != null && ((MarkerItem) item).description.length() != 0 || ((MarkerItem) item).title != null && ((MarkerItem) item).title.length() != 0)) {
                    ((AdventureMarker) item).showBubble(PoiLayer.this.provider, PoiLayer.this.mapView);
                }
                // taps on adventure markers are always consumed
                consumed = true;
            } else {
                consumed = dispatchTap(index, item);
            }

            return consumed;
        }
    };

    private final FilteredMarkerLayer.TapCallback longPressHandler = new FilteredMarkerLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            if (listener == null) {
                return false;
            }
            Item item = items.get(index);
            return dispatchLongPress(index, item);
        }
    };

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    protected boolean handleTap(org.oscim.event.MotionEvent event, FilteredMarkerLayer.TapCallback callback) {
        // An empty layer handles nothing.
        int num = items.size();
        if (num == 0) {
            return false;
        }

        // Squared pixel radius for the fallback search, compared with squared offsets so no square
        // root is needed: an offset of (30, 40) gives 900 + 1600 = 2500, which is not above the
        // limit and counts, while (30, 41) gives 2581 and is skipped.
        double distance = 50 * 50;
        int nearest = -1;
        // max_y and indexSelect track the markers whose symbol contains the tap; among several
        // such markers the one with the largest screen y, drawn lowest on screen, wins.
        double max_y = -Double.MAX_VALUE;
        int indexSelect = -1;

        // The tap is shifted by half the map size; itemX and itemY below are the item's screen
        // point minus this shifted tap, and that offset feeds both the symbol hit test and the
        // distance check.
        int tapX = (int) event.getX() - mMap.getWidth() / 2;
        int tapY = (int) event.getY() - mMap.getHeight() / 2;

        org.oscim.core.BoundingBox view = mMap.getBoundingBox(128);

        for (int index = 0; index < num; index++) {
            Item item = items.get(index);
            // Only ImageItem and AdventureMarker items take part, so other items are never
            // selected.
            if (item instanceof ImageItem || item instanceof AdventureMarker) {
                // Items outside the view box are skipped before they are projected to the screen.
                if (!view.contains(item.geoPoint))
                    continue;
                mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);
                float itemX = (float) (tmpPoint.x - tapX);
                float itemY = (float) (tmpPoint.y - tapY);
                org.oscim.layers.marker.MarkerSymbol symbol = (item).getMarker();

                if (symbol.isInside(itemX, itemY)) {
                    if (tmpPoint.y > max_y) {
                        max_y = tmpPoint.y;
                        indexSelect = index;
                    }
                }
                // Once any symbol has been hit, the nearest-distance search stops updating, so a
                // hit always beats a closer marker whose symbol was missed.
                if (indexSelect >= 0) {
                    continue;
                }
                double d = itemX * itemX + itemY * itemY;
                if (d > distance) {
                    continue;
                }

                nearest = index;
                distance = d;
            }
        }
        // With no symbol hit, the nearest marker within the radius is used; if none is within it,
        // indexSelect stays -1 and nothing is dispatched.
        if (indexSelect < 0)
            indexSelect = nearest;

        // mMarkerRenderer.update() and mMap.render() run, and the gesture counts as handled, only when the callback
        // consumes it.
        if (indexSelect >= 0 && callback.onTap(indexSelect)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    public void loadPois() {

        // Replaces every item. super.populate() runs after the list is refilled so the new count is
        // picked up.
        items.clear();

        // Icon drawables come from the application context's resources.
        Resources res = AppBase.getAppContext().getResources();

        for (Poi poi : Pois.ofPreferredCategory()) {
            AdventureMarker poiItem = new AdventureMarker(poi);
            // Each icon drawable becomes a bitmap symbol with its hotspot at the centre, so the
            // icon is centred on the POI position.
            poiItem.setMarker(new org.oscim.layers.marker.MarkerSymbol(AndroidGraphics.drawableToBitmap(res.getDrawable(poi.getIconResId())),
                    org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER));
            poiItem.setTitle(poi.getName());
            // The list holds AdventureMarker objects under the Item type, which is why the
            // handlers test instanceof before casting.
            items.add((Item) poiItem);
        }
        super.populate();
    }

    public interface PoiListener<T> {

        boolean onTap(int index, AdventureMarker item);

        boolean onLongPress(int index, AdventureMarker item);
    }

    /**
     * Empties the list and repopulates so the base layer sees a size of zero.
     */
    public void clearItems() {
        items.clear();
        super.populate();
    }

    @Override
    public int size() {
        return Math.min(items.size(), maxItems);
    }

}

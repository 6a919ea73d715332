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
 * Holds its own item list. a(int) and d_() read from it, so items must be changed only through
 * loadPois and clearItems.
 */
public class PoiLayer<Item extends MarkerItem> extends org.oscim.layers.marker.a<Item> implements org.oscim.event.d {

    static final Logger LOG = LoggerFactory.getLogger(PoiLayer.class);

    private MapView mapView;
    /**
     * Never changed here, so d_() always returns items.size().
     */
    private int maxItems = Integer.MAX_VALUE;
    private List<Item> items;
    private PoiListener<AdventureMarker> listener;
    private InfoBubble provider;

    public PoiLayer(MapView mapView, PoiListener<AdventureMarker> listener) {
        // There is no default symbol, so every item needs one. loadPois sets one for each marker,
        // and handleTap has no fallback.
        super(mapView.b(), (org.oscim.layers.marker.c) null);
        this.mapView = mapView;
        this.items = new ArrayList<Item>();
        this.listener = listener;
        provider = new AdventureBubble(mapView);
        loadPois();
    }

    @Override
    protected Item a(int position) {
        return items.get(position);
    }

    protected boolean dispatchTap(int index, Item item) {
        // Items that are not AdventureMarker never reach the listener and count as not handled.
        return ((item instanceof AdventureMarker) ? listener.onTap(index, (AdventureMarker) item) : false);
    }

    protected boolean dispatchLongPress(int index, Item item) {
        // The cast is unchecked. loadPois adds only AdventureMarker items, so it holds for them.
        return listener.onLongPress(index, (AdventureMarker) item);
    }

    @Override
    public boolean a(Gesture gesture, org.oscim.event.e event) {
        if (gesture instanceof Gesture.Tap) {
            return handleTap(event, tapHandler);
        } else if (gesture instanceof Gesture.LongPress) {
            return handleTap(event, longPressHandler);
        }
        return false;
    }

    private final ItemTapLayer.TapCallback tapHandler = new ItemTapLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            if (listener == null) {
                return false;
            }
            Item item = items.get(index);
            boolean consumed = false;
            if (item instanceof AdventureMarker) {
                consumed = dispatchTap(index, item);
                // The bubble opens only if the listener leaves the tap and the marker has
                // non-empty c or b_3 text.
                if (!consumed && (((AdventureMarker) item).c != null && ((AdventureMarker) item).c.length() != 0 || ((AdventureMarker) item).b_3 != null && ((AdventureMarker) item).b_3.length() != 0)) {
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

    private final ItemTapLayer.TapCallback longPressHandler = new ItemTapLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            if (listener == null) {
                return false;
            }
            Item item = items.get(index);
            return dispatchLongPress(index, item);
        }
    };

    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();

    /**
     * A marker whose symbol contains the tap wins, and the largest projected y breaks ties. With
     * no such hit, the nearest marker within 50 px is used.
     */
    protected boolean handleTap(org.oscim.event.e event, ItemTapLayer.TapCallback callback) {
        int num = items.size();
        if (num == 0) {
            return false;
        }

        // This is a squared radius, so no square root is needed. A marker 30 px across and 40 px
        // down gives d = 2500, which is still accepted.
        double distance = 50 * 50;
        int nearest = -1;
        double max_y = -Double.MAX_VALUE;
        int indexSelect = -1;

        int tapX = (int) event.b() - b_3.a() / 2;
        int tapY = (int) event.c() - b_3.b() / 2;

        // Items whose d lies outside this box are skipped before projection.
        org.oscim.core.a view = b_3.a(128);

        for (int index = 0; index < num; index++) {
            Item item = items.get(index);
            // Only ImageItem and AdventureMarker items can be hit. Other item types are ignored.
            if (item instanceof ImageItem || item instanceof AdventureMarker) {
                if (!view.a(item.d))
                    continue;
                b_3.i().a(item.a(), tmpPoint);
                float itemX = (float) (tmpPoint.a - tapX);
                float itemY = (float) (tmpPoint.b - tapY);
                org.oscim.layers.marker.c symbol = (item).h();

                if (symbol.a(itemX, itemY)) {
                    if (tmpPoint.b > max_y) {
                        max_y = tmpPoint.b;
                        indexSelect = index;
                    }
                }
                // After any symbol hit, the distance fallback is no longer updated and is
                // discarded.
                if (indexSelect >= 0) {
                    continue;
                }
                double d = itemX * itemX + itemY * itemY;
                // Only strictly farther items are rejected, so on equal distance the later index
                // wins.
                if (d > distance) {
                    continue;
                }

                nearest = index;
                distance = d;
            }
        }
        if (indexSelect < 0)
            indexSelect = nearest;

        // d_3.a() and b_3.c() run, and the gesture counts as handled, only when the callback
        // consumes it.
        if (indexSelect >= 0 && callback.onTap(indexSelect)) {
            d_3.a();
            b_3.c();
            return true;
        }
        return false;
    }

    public void loadPois() {

        // Replaces every item. super.d() runs after the list is refilled so the new count is
        // picked up.
        items.clear();

        Resources res = AppBase.getAppContext().getResources();

        for (Poi poi : Pois.ofPreferredCategory()) {
            AdventureMarker poiItem = new AdventureMarker(poi);
            poiItem.a(new org.oscim.layers.marker.c(AndroidGraphics.a(res.getDrawable(poi.getIconResId())),
                    MarkerItem.HotspotPlace.CENTER));
            poiItem.a(poi.getName());
            items.add((Item) poiItem);
        }
        super.d();
    }

    public interface PoiListener<T> {

        boolean onTap(int index, AdventureMarker item);

        boolean onLongPress(int index, AdventureMarker item);
    }

    public void clearItems() {
        items.clear();
        super.d();
    }

    @Override
    public int d_() {
        return Math.min(items.size(), maxItems);
    }

}

package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.maps.data.adventures.AdventureEntry;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.slf4j.LoggerFactory;

/**
 * Marker layer that allows temporary hiding of markers.
 *
 */
public class FilteredMarkerLayer<Item extends MarkerItem> extends org.oscim.layers.marker.MarkerLayer<Item> implements org.oscim.event.GestureListener {
    static final org.slf4j.Logger log = LoggerFactory.getLogger(FilteredMarkerLayer.class);

    /**
     * The list given to the constructor is held directly, so changes made through this layer and
     * by the caller act on the same list.
     */
    private final List<Item> items;
    private final org.oscim.layers.marker.MarkerSymbol defaultMarker;
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
    private int maxCount = Integer.MAX_VALUE;
    private TapCallbacks<AdventureEntry> listener;

    /**
     * Implement this if you need to know which marker was tapped.
     */
    public interface TapCallbacks<T> {
        boolean onTap(int index, T item);
        boolean onLongPress(int index, T item);
    }

    public FilteredMarkerLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol defaultMarker, TapCallbacks<AdventureEntry> tapListener) {
        this(map, new ArrayList<Item>(), defaultMarker, tapListener);
    }

    public FilteredMarkerLayer(org.oscim.map.Map map, List<Item> list, org.oscim.layers.marker.MarkerSymbol defaultMarker, TapCallbacks<AdventureEntry> tapListener) {
        super(map, defaultMarker);
        this.defaultMarker = defaultMarker;
        items = list;
        listener = tapListener;
        populate();
    }

    public boolean addItems(List<Item> list) {
        boolean added = items.addAll(list);
        populate();
        return added;
    }

    /**
     * Adds a marker item to this layer.
     * @return always returns true.
     */
    public boolean addItem(Item item) {
        boolean added = items.add(item);
        populate();
        return added;
    }

    /**
     * Removes a marker item from this layer,
     * if it was on this layer.
     * @return true if the item was available
     * before it was removed.
     */
    public boolean removeItem(Item item) {
        boolean removed = items.remove(item);
        populate();
        return removed;
    }

    /**
     * Update an item in the list.
     */
    public synchronized void updateItem(AdventureEntry entry) {
        // Every item must be an AdventureEntry or the cast throws. Items are matched by getTnId,
        // and if several match, only the last is removed. The entry is re-added at the end of the
        // list only if it is visible, so an update can change the order or hide the marker.
        Item item = null;
        for (Item next : items) {
            AdventureEntry itemEntry = (AdventureEntry)next;
            if (itemEntry.getAdventure().getTnId() == entry.getAdventure().getTnId()) {
                item = next;
            }
        }

        //Remove any that do exist.
        if (item != null) {
            removeItem(item);
        }

        //Add the entry if it can be mapped.
        if (entry.getAdventure().isVisible()) {
            addItem((Item)entry);
        }
    }

    public void clearItems() {
        items.clear();
        populate();
    }

    public void refresh() {
        super.populate();
    }

    //when the layer is shown or hidden, we populate it.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        super.populate();
        mMap.render();
    }

    @Override
    protected Item createItem(int i) {
        // While super.isEnabled() is false, createItem(int) returns null and size() returns 0, so the layer exposes
        // no items.
        return super.isEnabled() ? items.get(i) : null;
    }

    @Override
    public int size() {
        return super.isEnabled() ? Math.min(items.size(), maxCount) : 0;
    }

    private final TapCallback tapTest = new TapCallback() {
        @Override
        public boolean onTap(int index) {
            // Without a listener the tap is not consumed.
            return (listener == null) ? false : dispatchTap(index, items.get(index));
        }
    };

    private final TapCallback longPressTest = new TapCallback() {
        @Override
        public boolean onTap(int index) {
            return (listener == null) ? false : dispatchLongPress(index, items.get(index));
        }
    };

    protected boolean dispatchTap(int index, Item item) {
        return listener.onTap(index, (AdventureEntry)item);
    }

    protected boolean dispatchLongPress(int index, Item item) {
        return listener.onLongPress(index, (AdventureEntry)item);
    }

    @Override
    public boolean onGesture(org.oscim.event.Gesture g, org.oscim.event.MotionEvent event) {
        if (g instanceof org.oscim.event.Gesture.Tap)
            return handleTap(event, tapTest);
        else if (g instanceof org.oscim.event.Gesture.LongPress)
            return handleTap(event, longPressTest);

        return false;
    }

    protected boolean handleTap(org.oscim.event.MotionEvent e, TapCallback tapListener) {
        // No tap is handled while super.isEnabled() is false. Unlike AdventureMarkerLayer2, every item
        // type can be picked.
        if (!super.isEnabled())
            return false;

        int szi = items.size();
        if (szi == 0)
            return false;

        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);

        int selectedCentroid = -1;
        int selectedMarker = -1;

        // This is a squared limit, 50 * 50 = 2500, so only items within 50 units qualify. Among
        // symbol hits the largest tmpPoint.y wins, and the nearest item is used only when nothing
        // is hit.
        double minDist = 50 * 50;
        double minY = -Double.MAX_VALUE;

        for (int i = 0;i < szi;i++) {
            MarkerItem markerItem = items.get(i);

            if (!box.contains(markerItem.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(markerItem.getPoint(), tmpPoint);

            float dx = (float) (tmpPoint.x - eventX);
            float dy = (float) (tmpPoint.y - eventY);

            org.oscim.layers.marker.MarkerSymbol it = markerItem.getMarker();
            if (it == null)
                it = defaultMarker;

            if (it.isInside(dx, dy)) {
                if (minY < tmpPoint.y) {
                    minY = tmpPoint.y;
                    selectedMarker = i;
                }
            }

            // After a hit, the centroid search stops for later items.
            if (selectedMarker >= 0)
                continue;

            double distance = dx * dx + dy * dy;

            if (distance > minDist)
                continue;

            minDist = distance;
            selectedCentroid = i;
        }

        if (selectedMarker < 0)
            selectedMarker = selectedCentroid;

        if (selectedMarker < 0)
            return false;

        if (tapListener.onTap(selectedMarker)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Implement this if you need to know which marker was tapped.
     */
    public interface TapCallback {
        /**
         * The index is a position in items, and returning true consumes the gesture.
         */
        boolean onTap(int index);
    }
}

package sollerix.lib.maps.layers;

import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPointList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Layer to display a list of MarkerItems.
 *
 * @param <Item> The type of the item that inherits MarkerItem.
 */
public class TrackMarkerLayer<Item extends MarkerItem> extends org.oscim.layers.marker.MarkerLayer<Item> implements
        org.oscim.event.GestureListener {

    /**
     * TrackMarkerLayer expects every item to be a TrackMarkerItem. replaceItem, removeTrack and
     * both dispatch methods cast without checking.
     */
    static final Logger LOG = LoggerFactory.getLogger(TrackMarkerLayer.class);


    private final List<Item> items;
    private final org.oscim.layers.marker.MarkerSymbol defaultSymbol;

    private ItemListener<TrackMarkerItem> listener;
    private WayPointIcons source;

    /**
     * The listener interface for receiving callbacks when a marker item was
     * selected or pressed.
     *
     * @param <T> the type of the item
     */
    public interface ItemListener<T> {
        /**
         * Callback invoked when the item was selected.
         *
         * @param index the index
         * @param item  the item
         * @return true if event was handled
         */
        boolean onTap(int index, T item);

        boolean onLongPress(int index, T item);
    }

    /**
     * Instantiates a new empty TrackMarkerLayer.
     *
     * @param map                the map
     * @param source             the source of the marker symbols
     * @param markerItemListener the callback to invoke on item selection
     */
    public TrackMarkerLayer(org.oscim.map.Map map, WayPointIcons source, ItemListener<TrackMarkerItem> markerItemListener) {
        this(map,  new ArrayList<Item>(), source, markerItemListener);
    }

    /**
     * Instantiate a new marker layer with items.
     *
     * @param map                the map
     * @param items              the items
     * @param source             the source of the marker symbols
     * @param markerItemListener the callback to invoke on item selection
     */
    public TrackMarkerLayer(org.oscim.map.Map map, List<Item> items,
                            WayPointIcons source, ItemListener<TrackMarkerItem> markerItemListener) {
        // The default marker is also used in handleTap for items without their own symbol.
        super(map, source.getDefaultMarker());
        this.source = source;
        this.defaultSymbol = source.getDefaultMarker();
        // The given list is used directly, so the caller and this layer share changes to it.
        this.items = items;
        this.listener = markerItemListener;
        populate();
    }

    /**
     * Return item by index.
     *
     * @param position the index
     * @return the item
     */
    @Override
    protected Item createItem(int position) {
        return items.get(position);
    }


    /**
     * Matches by waypoint id and removes the first match only. A hidden waypoint is removed and
     * not added back. Each removal or add calls d().
     */
    public synchronized void replaceItem(TrackMarkerItem newItem) {
        Item oldItem = null;
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            oldItem = iterator.next();

            if (((TrackMarkerItem) oldItem).getTrack().getId() == newItem.getTrack().getId())
                break;

            oldItem = null;
        }
        if (oldItem != null) {
            removeItem(oldItem);
        }
        if (((TrackMarkerItem) newItem).getTrack().isVisible()) {
            // The symbol is chosen from the waypoint's current symbol each time it is replaced.
            newItem.setMarker(source.getMarker(newItem.getTrack().getSymbol()));
            addItem((Item) newItem);
        }
    }

    /**
     * Callback when item was selected, override to handle event on your own.
     *
     * @param index the index
     * @param item  the item
     * @return true if event was handled
     */
    protected boolean dispatchTap(int index, Item item) {
        return listener.onTap(index, (TrackMarkerItem) item);
    }

    /**
     * Adds a collection of items to this layer.
     *
     * @param itemList the items
     * @return true if items were added, false otherwise
     */
    public boolean addItems(List<Item> itemList) {
        // d() runs even if nothing was added, so the base layer always sees the current size.
        boolean result = items.addAll(itemList);
        populate();
        return result;
    }

    @Override
    public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent event) {
        if (gesture instanceof Gesture.Tap) {
            return handleTap(event, tapHandler);
        } else if (gesture instanceof Gesture.LongPress) {
            return handleTap(event, longPressHandler);
        }
        return false;
    }

    public interface IndexAction {
        public boolean apply(int index);
    }

    private final IndexAction tapHandler = new IndexAction() {
        @Override
        public boolean apply(int index) {
            if (listener == null) {
                return false;
            }
            Item item = items.get(index);
            return dispatchTap(index, item);
        }
    };

    private final IndexAction longPressHandler = new IndexAction() {
        @Override
        public boolean apply(int index) {
            if (listener == null) {
                return false;
            }
            Item item = items.get(index);
            return dispatchLongPress(index, item);
        }
    };

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    protected boolean handleTap(org.oscim.event.MotionEvent event, IndexAction callback) {
        int num = items.size();
        if (num == 0) {
            return false;
        }

        // This is a squared 50 px radius. An item 30 px across and 40 px down gives 2500 and is
        // still accepted.
        double distance = 50 * 50;
        int nearest = -1;
        double max_y = -Double.MAX_VALUE;
        int indexSelect = -1;

        int tapX = (int) event.getX() - mMap.getWidth() / 2;
        int tapY = (int) event.getY() - mMap.getHeight() / 2;

        // Items whose d lies outside this box are skipped.
        org.oscim.core.BoundingBox view = mMap.getBoundingBox(128);

        for (int index = 0; index < num; index++) {
            Item item = items.get(index);

            if (!view.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);
            float itemX = (float) (tmpPoint.x - tapX);
            float itemY = (float) (tmpPoint.y - tapY);
            org.oscim.layers.marker.MarkerSymbol symbol = (item).getMarker();
            // Items without a symbol are hit-tested against the layer's default marker.
            if (symbol == null)
                symbol = defaultSymbol;
            if (symbol.isInside(itemX, itemY)) {
                if (tmpPoint.y > max_y) {
                    max_y = tmpPoint.y;
                    indexSelect = index;
                }
            }
            // After any symbol hit, the distance fallback stops updating and is later ignored.
            if (indexSelect >= 0) {
                continue;
            }
            double d = itemX * itemX + itemY * itemY;
            // Only strictly farther items are dropped, so equal distances go to the later index.
            if (d > distance) {
                continue;
            }
            nearest = index;
            distance = d;
        }
        if (indexSelect < 0)
            indexSelect = nearest;
        // mMarkerRenderer.update() and mMap.render() run only when the callback reports the event as handled.
        if (indexSelect >= 0 && callback.apply(indexSelect)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    /**
     * Adds a new marker item to this layer.
     *
     * @param item point to add
     * @return true if item was added, false otherwise
     */
    public boolean addItem(Item item) {
        boolean result = items.add(item);
        populate();
        return result;
    }

    private int maxItems = Integer.MAX_VALUE;

    /**
     * Going through replaceItem collapses waypoints with the same id to the last one and leaves
     * out hidden ones.
     */
    public void loadTracks() {
        items.clear();

        WayPointList list = new WayPointList(true);
        Iterator<WayPoint> iterator = list.iterator();
        while (iterator.hasNext()) {
            WayPoint track = iterator.next();
            TrackMarkerItem trackItem = new TrackMarkerItem(track);
            replaceItem(trackItem);
        }
        super.populate();
    }

    /**
     * With populate false, d() is not called, so the emptied list is not passed on until d() next
     * runs.
     */
    public void clearItems(boolean populate) {
        items.clear();
        if (populate)
            populate();
    }

    protected boolean dispatchLongPress(int index, Item item) {
        return listener.onLongPress(index, (TrackMarkerItem) item);
    }

    /**
     * Returns false when no item has the same waypoint id. Only the first match is removed.
     */
    public boolean removeTrack(TrackMarkerItem trackItem) {
        Item fItem = null;
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            fItem = iterator.next();

            if (((TrackMarkerItem) fItem).getTrack().getId() == trackItem.getTrack().getId())
                break;

            fItem = null;
        }

        if (fItem == null) {
            return false;
        }
        removeItem(fItem);
        return true;
    }

    /**
     * Remove an item from this layer.
     *
     * @param item the item to remove
     * @return true, if successful
     */
    public boolean removeItem(Item item) {
        // d() runs even when the item was not in the list.
        boolean result = items.remove(item);
        populate();
        return result;
    }


    /**
     * Clear all items and update view - same as #clearItems(true)
     */
    public void clearAndRefresh() {
        clearItems(true);
    }

    @Override
    public int size() {
        // maxItems is never changed here, so this is items.size().
        return Math.min(items.size(), maxItems);
    }
}

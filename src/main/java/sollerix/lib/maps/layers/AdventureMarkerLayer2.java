/*
 * Builds and shows the map markers for one adventure: difficulty-colored dots for inner
 * milestones, the supplied start and end symbols, an icon for each POI, and a thumbnail for each
 * cached photo. The constructor starts an AdventureLoader, which loads the adventure on its own
 * one-thread executor and then posts two messages to a shared Handler. The first message rebuilds
 * the item list through reloadItems, and the second appends photo items through addPhotoMarkers.
 * Both paths end with populate() and a map render, so the base MarkerLayer reads the list again
 * through size() and createItem(). Taps and long presses arrive through onGesture and are
 * hit-tested in handleTapAt against ImageItem and AdventureMarker items only; the
 * MarkerTapCallbacks see them before any default bubble is shown.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.ImageItem;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.PinRenderer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Waypoint;
import sollerix.lib.maps.data.adventures.WaypointList;
import sollerix.lib.maps.providers.InfoBubble;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.slf4j.LoggerFactory;

/**
 * Marker layer for an adventure's milestones, start and end points,
 * POIs and photos.
 */
public class AdventureMarkerLayer2<Item extends MarkerItem> extends org.oscim.layers.marker.MarkerLayer<Item> implements org.oscim.event.GestureListener {

    /**
     * Shared with the nested AdventureLoader, which logs load failures here instead of letting
     * them escape the worker thread.
     */
    static final org.slf4j.Logger log = LoggerFactory.getLogger(AdventureMarkerLayer2.class);

    /**
     * Kept so that dispatchTap can open bubbles over this view.
     */
    private MapView mapView;
    /**
     * Backing list read by createItem() and size(). reloadItems replaces it with a new list, while
     * addPhotoMarkers appends to whichever list is current. Indexes handed to callbacks are
     * positions in this list.
     */
    private List<Item> items;
    /**
     * May be null; the tap and long-press listeners below then report the gesture as not consumed.
     */
    private MarkerTapCallbacks<ImageItem> callbacks;
    /**
     * Dot built in the constructor from the adventure's difficulty color. It is assigned to
     * milestone items and used as the hit-test shape for any item that has no symbol of its own.
     */
    private final org.oscim.layers.marker.MarkerSymbol defaultMarker;
    private final org.oscim.layers.marker.MarkerSymbol startMarker;
    private final org.oscim.layers.marker.MarkerSymbol endMarker;
    /**
     * Scratch point reused by handleTapAt for each screen projection, so a hit test does not
     * allocate one point per item.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
    /**
     * Nothing in this class lowers maxCount, so size() reports every item.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Bubble renderer used for photos and for POIs whose image file exists on disk.
     */
    private InfoBubble dotRenderer;
    /**
     * Fallback bubble for POIs with no image file on disk.
     */
    private InfoBubble poiRenderer;

    /**
     * Implement this if you need to know which marker was tapped.
     */
    public interface MarkerTapCallbacks<T> {
        /**
         * Return true to consume the tap; false lets dispatchTap open the default photo bubble.
         */
        boolean onTap(int index, ImageItem item);
        /**
         * Same contract for POI markers: false lets the layer pick a bubble based on whether the
         * POI image is on disk.
         */
        boolean onTap(int index, AdventureMarker item);
        /**
         * No default action follows a long press, so for both overloads the return value only
         * decides whether the gesture counts as handled.
         */
        boolean onLongPress(int index, ImageItem item);
        boolean onLongPress(int index, AdventureMarker item);
    }

    /**
     * The start symbol doubles as the base layer's default symbol. Loading begins at once, but the
     * list stays empty until the loader's first message runs reloadItems.
     */
    public AdventureMarkerLayer2(MapView mapView, Adventure adventure,
                                org.oscim.layers.marker.MarkerSymbol start, org.oscim.layers.marker.MarkerSymbol end,
                                MarkerTapCallbacks<ImageItem> listener) {
        super(mapView.map(), start);
        this.mapView = mapView;
        startMarker = start;
        endMarker = end;
        int difficultyColor = adventure.getDifficultyColor();
        // Must exist before reloadItems runs, since milestone items are given this symbol.
        defaultMarker = createDotMarker(difficultyColor);
        callbacks = listener;
        items = new ArrayList<>();
        dotRenderer = new PinRenderer(mapView);
        poiRenderer = new AdventureBubble(mapView);

        loadAdventure(adventure);
    }

    /**
     * Draws three concentric filled circles on a 23x23 bitmap centered at (11, 11): radius 11 in
     * gray, radius 9 in the difficulty color and radius 5 in white. The result is a 2-pixel gray
     * ring around a 4-pixel colored ring around a white center.
     */
    private org.oscim.layers.marker.MarkerSymbol createDotMarker(int difficultyColor) {
        int radius = 11;
        int dotSize = (radius * 2) + 1;
        int border = 2;
        int dotCenter = dotSize / 2;
        Bitmap bitmap = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        mCanvas.drawCircle(dotCenter, dotCenter, radius, createPaint(Color.GRAY));
        mCanvas.drawCircle(dotCenter, dotCenter, radius - border, createPaint(difficultyColor));
        mCanvas.drawCircle(dotCenter, dotCenter, radius - (border * 3), createPaint(Color.WHITE));

        // Wrapper around the Bitmap.
        org.oscim.android.canvas.AndroidBitmap marker = new org.oscim.android.canvas.AndroidBitmap(bitmap);
        // CENTER places the middle of the dot on the item's coordinate.
        return new org.oscim.layers.marker.MarkerSymbol(marker, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * populate() makes the base layer read size() and createItem() again, and render() redraws the
     * map with the new set.
     */
    private void refreshMap(Adventure adventure) {
        super.populate();
        mMap.render();
    }

    /**
     * Appends one ImageItem per photo whose cached bitmap is available, using that bitmap as its
     * own centered symbol; photos without one are skipped. The loader sends this message after the
     * reload message, so photo items end up after milestones, start/end markers and POIs.
     */
    private void addPhotoMarkers(Adventure adventure) {
        for (Photo photo : adventure.getPhotos()) {
            BitmapDrawable bitmap = adventure.getCachedPhoto(photo, true);
            if (bitmap != null) {
                ImageItem image = new ImageItem(adventure, photo);
                org.oscim.layers.marker.MarkerSymbol imMarker = new org.oscim.layers.marker.MarkerSymbol(org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(bitmap), org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER);
                image.setMarker(imMarker);
                items.add((Item) image);
            }
        }
        super.populate();
        mMap.render();
    }

    /**
     * Refreshes the items displayed by the marker layer.
     */
    public void loadAdventure(Adventure adventure) {
        // Returns at once; the markers change later, when the loader's messages are handled.
        AdventureLoader runner = new AdventureLoader(this, adventure);
        runner.execute();
    }

    @Override
    protected Item createItem(int i) {
        // Called by the base layer during populate() for each index below size().
        return items.get(i);
    }

    /**
     * Picks the callback overload by runtime type; any other item type, such as milestone or
     * start/end markers, reports false. Within this class it is reached only through dispatchTap,
     * after tapListener has checked callbacks for null.
     */
    protected boolean onTap(int index, Item item) {
        if (item instanceof ImageItem) {
            return callbacks.onTap(index, (ImageItem)item);
        }
        else if (item instanceof AdventureMarker) {
            return callbacks.onTap(index, (AdventureMarker)item);
        }
        else {
            return false;
        }
    }

    /**
     * Same routing as onTap, for long presses.
     */
    protected boolean onLongPress(int index, Item item) {
        if (item instanceof ImageItem) {
            return callbacks.onLongPress(index, (ImageItem)item);
        }
        else if (item instanceof AdventureMarker) {
            return callbacks.onLongPress(index, (AdventureMarker)item);
        }
        else {
            return false;
        }
    }

    @Override
    public int size() {
        return Math.min(items.size(), maxCount);
    }

    /**
     * Maps the index chosen by handleTapAt back to its item; the index points into items, the same
     * list the hit test walked.
     */
    private final FilteredMarkerLayer.TapCallback tapListener = new FilteredMarkerLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            return (callbacks == null) ? false : dispatchTap(index, items.get(index));
        }
    };

    private final FilteredMarkerLayer.TapCallback longPressListener = new FilteredMarkerLayer.TapCallback() {
        @Override
        public boolean onTap(int index) {
            return (callbacks == null) ? false : dispatchLongPress(index, items.get(index));
        }
    };

    /**
     * The callbacks get first refusal: if they return true nothing else happens. Otherwise a photo
     * opens its bubble with dotRenderer, and a POI opens with dotRenderer when its image file
     * exists and with poiRenderer when it does not. Both cases report the tap as consumed, so
     * handleTapAt then refreshes the markers.
     */
    private boolean dispatchTap(int index, Item item) {
        if (item instanceof ImageItem) {
            if (onTap(index, item)) {
                return true;
            }

            ImageItem marker = (ImageItem) item;
            marker.showPhotoBubble(dotRenderer, mapView);
            return true;
        }
        else if (item instanceof AdventureMarker) {
            if (onTap(index, item)) {
                return true;
            }

            AdventureMarker marker = (AdventureMarker) item;
            //If an image has been downloaded, show it.
            //Otherwise the default.
            File imageFile = marker.getPoi().getImageFile();
            if (imageFile != null && imageFile.exists()) {
                marker.showBubble(dotRenderer, mapView);
            }
            else
                marker.showBubble(poiRenderer, mapView);
            return true;
        }
        else {
            // Other types fall through to onTap, which returns false for them.
            return onTap(index, item);
        }
    }

    /**
     * Long presses have no default action; the callbacks' answer is final.
     */
    private boolean dispatchLongPress(int index, Item item) {
        return onLongPress(index, item);
    }

    @Override
    public boolean onGesture(org.oscim.event.Gesture g, org.oscim.event.MotionEvent event) {
        // Tap and long press share one hit test and differ only in the listener they pass; any
        // other gesture returns false and stays unconsumed.
        if (g instanceof org.oscim.event.Gesture.Tap)
            return handleTapAt(event, tapListener);
        else if (g instanceof org.oscim.event.Gesture.LongPress)
            return handleTapAt(event, longPressListener);

        return false;
    }

    /**
     * Only ImageItem and AdventureMarker items can be picked, so milestone, start and end markers
     * never receive taps. An item whose symbol contains the offset wins outright. Among several
     * such hits, the one with the largest tmpPoint.y wins. Only if nothing is hit is the nearest
     * item within 50 units used.
     */
    protected boolean handleTapAt(org.oscim.event.MotionEvent e, FilteredMarkerLayer.TapCallback tapListener) {
        int szi = items.size();
        if (szi == 0)
            return false;

        // Shifts the touch to offsets from the map's center so it can be compared with the
        // projected marker positions below. Example: on a 1080x1920 map, a touch at (540, 960)
        // becomes (0, 0).
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // Markers outside the visible area, grown by a margin of 128, are skipped before any
        // projection.
        org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);

        int selectedCentroid = -1;
        int selectedMarker = -1;

        // Squared search radius of 2500. Example: an item 30 right and 40 below the touch gives
        // 900 + 1600 = 2500, which still qualifies, because only greater distances are skipped.
        double minDist = 50 * 50;
        // Starts below any real y value, so the first symbol hit always takes the lead.
        double minY = -Double.MAX_VALUE;

        for (int i = 0;i < szi;i++) {
            Item item = items.get(i);

            //Filter markers to those supported by us.
            if ((item instanceof ImageItem) || ((item instanceof AdventureMarker))) {
                if (!box.contains(item.geoPoint))
                    continue;

                mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);

                float dx = (float) (tmpPoint.x - eventX);
                float dy = (float) (tmpPoint.y - eventY);

                org.oscim.layers.marker.MarkerSymbol it = item.getMarker();
                if (it == null)
                    it = defaultMarker;

                if (it.isInside(dx, dy)) {
                    // Among overlapping symbols, the one lowest on screen wins; on equal y the
                    // earlier index is kept because the comparison is strict.
                    if (minY < tmpPoint.y) {
                        minY = tmpPoint.y;
                        selectedMarker = i;
                    }
                }

                // Once any symbol has been hit, the nearest-item search stops updating, though the
                // loop keeps scanning for lower hits.
                if (selectedMarker >= 0)
                    continue;

                double distance = dx * dx + dy * dy;


                // Equal distances replace the earlier choice, so on a tie the later item in the
                // list wins.
                if (distance > minDist)
                    continue;

                minDist = distance;
                selectedCentroid = i;
            }
        }

        if (selectedMarker < 0)
            selectedMarker = selectedCentroid;

        if (selectedMarker < 0)
            return false;

        // mMarkerRenderer.update() and mMap.render() run only when the listener consumes the tap.
        if (tapListener.onTap(selectedMarker)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Returns a new anti-aliased, dithered fill-and-stroke Paint on each call; createDotMarker
     * makes one for each circle.
     */
    protected Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    /**
     * Called from the loader's first message once the adventure is loaded. It replaces the list
     * rather than clearing it, then adds milestone dots, the start marker, the end marker for
     * one-way routes and one icon per POI, in that order, and repopulates. Photo items from an
     * earlier load are dropped until addPhotoMarkers runs again.
     */
    public void reloadItems(Adventure adventure) {
        items = new ArrayList<Item>();

        WaypointList milestones = adventure.getMilestones();
        // The loop bounds skip the first and last milestone, so fewer than three milestones give
        // no dots. Example: 5 milestones give dots for indexes 1, 2 and 3.
        if (milestones.size() > 0) {
            //Show milestones from 1 to N - 1.
            for (int i = 1;i < milestones.size() - 1;i++) {
                AdventurePoint wp = milestones.get(i);
                MarkerItem mi = new MarkerItem("", "",
                        new org.oscim.core.GeoPoint(wp.getLatitude(), wp.getLongitude()));
                mi.setMarker(defaultMarker);
                items.add((Item) mi);
            }
        }

        //Start and End.
        WaypointList waypoints = adventure.getPoints();
        // The start marker always comes from the first entry of getPoints(), not from the
        // milestones.
        if (waypoints.size() > 0) {
            //Start.
            AdventurePoint wp = waypoints.get(0);
            MarkerItem mi = new MarkerItem("", "",
                    new org.oscim.core.GeoPoint(wp.getLatitude(), wp.getLongitude()));
            mi.setMarker(startMarker);
            items.add((Item)mi);

            //End.
            if (adventure.getLoopType() == Adventure.LoopType.OneWay) {
                // Only the OneWay loop type adds an end marker, taken from the last point; other
                // loop types get none.
                wp = waypoints.get(waypoints.size() - 1);
                mi = new MarkerItem("", "",
                        new org.oscim.core.GeoPoint(wp.getLatitude(), wp.getLongitude()));
                mi.setMarker(endMarker);
                items.add((Item)mi);
            }
        }

        //Show POIs.
        Resources resources = AppBase.getAppContext().getResources();
        // Each POI's symbol is built from its icon resource on every reload, with a centered
        // hotspot.
        for (Waypoint element : adventure.getActivities()) {
            for (Poi poi : element.getPois()) {
                AdventureMarker mi = new AdventureMarker(poi);
                org.oscim.layers.marker.MarkerSymbol sMarker = new org.oscim.layers.marker.MarkerSymbol(
                        org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
                                resources.getDrawable(poi.getIconResId())), org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER);

                mi.setMarker(sMarker);
                items.add((Item)mi);
            }
        }

        refreshMap(adventure);
    }

    /**
     * Each loader's messages go to the layer passed to its own constructor.
     */
    private static class AdventureLoader implements Runnable {
        private final AdventureMarkerLayer2 layer;
        private Adventure adventure;
        private ExecutorService executor;
        /**
         * One Handler shared by every loader and created without a Looper argument, so it runs on
         * the Looper of the thread that first initialises AdventureLoader. A what of -1 means
         * rebuild the list; any other value means add photos.
         */
        private static Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                AdventureLoader loader = (AdventureLoader) inputMessage.obj;
                if (inputMessage.what == -1) {
                    loader.layer.reloadItems(loader.adventure);
                }
                else {
                    loader.layer.addPhotoMarkers(loader.adventure);
                }
            }
        };

        AdventureLoader(AdventureMarkerLayer2 layer, Adventure adventure) {
            this.layer = layer;
            this.adventure = adventure;
        }

        /**
         * Each loader gets its own one-thread executor, which runs this loader once and is shut
         * down at the end of run().
         */
        private void execute() {
            //Single worker thread.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        /**
         * Markers are reloaded as soon as the adventure itself is loaded, and photos are loaded
         * only afterwards. If ensureLoaded throws, no message is sent; if loading photos throws,
         * only the reload message has gone out. Either way the error is logged.
         */
        public void run() {
            try {
                //Load the adventure.
                adventure.ensureLoaded(false);

                //Reload the markers.
                Message rld = uiHandler.obtainMessage(-1, this);
                uiHandler.sendMessage(rld);

                //Load the photos.
                adventure.getPhotos().loadAll();
                Message photo = uiHandler.obtainMessage(1, this);
                uiHandler.sendMessage(photo);
            }
            catch (Exception ex) {
                log.error("Failed to load adventure markers", ex);
            }

            // Runs after success and after a caught exception, shutting down the executor this
            // loader created.
            executor.shutdown();
            executor = null;
        }
    }
}

/*
 * A compact map view that, when the app is fully unlocked, inflates its layout, positions the map
 * from a saved position or an adventure boundary, builds tile layers for the source named in
 * preferences, and stacks an adventure layer and a marker layer above them. Construction runs
 * init, then initMap, which calls initMapView before loadMap, because loadMap returns early while
 * map is still null. loadMap picks a raster or a vector layer stack from the source's map type,
 * and for map files it can insert an overlay layer that shifts the building and label layers down
 * one slot. The gesture callbacks return false.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.DownloadArea;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEntry;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.FilteredMarkerLayer;
import sollerix.lib.maps.layers.GestureLayer;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.RasterLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.MapFileSource;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.CacheTileSource;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.SqliteTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.theme.Themes;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.MapRenderer;

public class MiniMap extends RelativeLayout implements GestureListener
{
    /**
     * Starting value of animationDuration until setMaxAnimationDuration replaces it.
     */
    private final int                                  defaultAnimationDuration = 3000;
    private int                                        animationDuration        = defaultAnimationDuration;
    private MapView                                    mapView;
    private MarkerLayer<MarkerItem>                    markerLayer;
    private RasterLayer                                rasterLayer;
    private CacheTileSource                            rasterSource;
    private TileCache                                  tileCache;
    private org.oscim.map.Map                            map;
    private TileGridLayer                              pathLayer;
    private org.oscim.layers.tile.buildings.BuildingLayer                  buildingLayer;
    private MarkerSymbol defaultMarker, startFlag,
            stopFlag;
    private org.oscim.layers.tile.vector.labeling.LabelLayer    labelingLayer;
    private GestureLayer                               vectorLayer;
    private GestureLayer                               overlayLayer;
    private AdventureLayer                             adventureLayer;
    /*
     * Listeners
     */
    private LayerListener                              layerListener       = new LayerListener();
    private ItemListener                               itemListener        = new ItemListener();

    public void setMaxAnimationDuration(final int duration)
    {
        animationDuration = duration;
    }


    /**
     * Each of these gesture callbacks returns false, reporting the event as not handled by this
     * view.
     */
    @Override
    public boolean onTap(final double latitude, final double longitude, final org.oscim.event.MotionEvent triggerEvent)
    {
        return false;
    }

    @Override
    public boolean onLongPress(final double latitude, final double longitude, final org.oscim.event.MotionEvent triggerEvent)
    {
        return false;
    }

    @Override
    public boolean onDoubleTap(final double latitude, final double longitude, final org.oscim.event.MotionEvent triggerEvent)
    {
        return false;
    }

    @Override
    public boolean onDrag(final double latitude, final double longitude, final org.oscim.event.MotionEvent triggerEvent)
    {
        return false;
    }

    /**
     * Both constructors go through init, which inflates the layout before initMap looks up
     * R.id.mapView inside it.
     */
    public MiniMap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }

    public MiniMap(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Returns null when SvgBitmap cannot load the icon, so startFlag and stopFlag may end up null.
     */
    private MarkerSymbol createMarker(String bitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace place)
    {
        org.oscim.android.canvas.AndroidBitmap marker = SvgBitmap.loadIconDrawable(bitmap, SvgBitmap.ViewType.Medium);
        if (marker == null)
            return null;
        return new MarkerSymbol(marker, place);
    }

    /**
     * Without a full unlock nothing is built, and map, mapView and every layer field stay null.
     * initMapView must come before loadMap because it assigns map. The adventure and marker layers
     * are appended after loadMap has inserted the tile layers at the front of the list, so they
     * sit after those tiles.
     */
    private void initMap()
    {
        if (AppBase.getInstance().isFullyUnlocked())
        {

            defaultMarker = SvgBitmap.createMarker((Adventure) null, SvgBitmap.ViewType.Map);
            startFlag = this.createMarker("adventures/flag_start", org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
            stopFlag = this.createMarker("adventures/flag_stop", org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
            mapView = (MapView) super.findViewById(R.id.mapView);
            initMapView(mapView);
            // loadMap also writes this name back through Preferences.setTileSource.
            loadMap(Preferences.getTileSource());
            adventureLayer = new AdventureLayer(map);
            map.layers().add(adventureLayer);
            markerLayer = new MarkerLayer<MarkerItem>(mapView, itemListener);
            map.layers().add(markerLayer);
        }

    }

    /*
     * Inserts a layer at the given position of the map's layer list.
     */

    private void addLayerAt(int position, org.oscim.layers.Layer layer)
    {
        // A null map makes this a no-op, so loadMap's inserts are dropped rather than failing.
        if (map != null)
        {
            map.layers().add(position, layer);
        }
    }


    private void init(Context context)
    {
        // Inflating with attachToRoot set to true puts mapView under this view, which is where
        // initMap's findViewById looks.
        LayoutInflater.from(context).inflate(R.layout.control_map, this, true);
        this.initMap();

    }

    /**
     * Loads the map with the given name
     *
     * @param mapName
     */
    private void loadMap(String mapName)
    {
        if (map == null || !AppBase.getInstance().isFullyUnlocked())
            return;

        Preferences.setTileSource(mapName);

        // mts is dereferenced without a check, so the registry must know mapName.
        MapTileSource mts = MapSourceRegistry.getInstance().findSource(mapName);

        // insertIndex places the building and label layers. With no overlay, vectorLayer is at 0,
        // buildings at 1 and labels at 2. With an overlay it is vector 0, overlay 1, buildings 2,
        // labels 3.
        int insertIndex = 0;
        if (mts.getMapType() == Shared.MapType.Raster)
        {

            MapRenderer.setBackgroundColor(-4079170);
            tileCache = new TileCache();
            // The cache source wraps both tileCache and mts and is then set back as mts's cache,
            // so mts reads its tiles through tileCache.
            rasterSource = new CacheTileSource(tileCache, mts);
            rasterSource.setTimeout(16384);
            mts.setCache(rasterSource);
            pathLayer = new TileGridLayer(map, -4802893, 2.4f, 12);

            rasterLayer = new RasterLayer(map, mts, 4);
            rasterLayer.setGestureHandler(this);
            // The grid layer takes index 0 and the raster layer index 1, ahead of any layers
            // already in the list.
            this.addLayerAt(0, pathLayer);
            this.addLayerAt(1, rasterLayer);
        }
        else
        {
            org.oscim.tiling.TileSource mapFileSource;
            // Raster state from an earlier raster source is dropped when a vector source is
            // loaded.
            rasterSource = null;
            tileCache = null;
            MapRenderer.setBackgroundColor(-789521);
            if (mts.getMapType() == Shared.MapType.VectorVtm)
            {
                SqliteTileSource sqliteSource;
                org.oscim.tiling.source.oscimap4.OSciMap4TileSource tileSource = new org.oscim.tiling.source.oscimap4.OSciMap4TileSource();
                // VTM tiles come from an OSciMap4 source backed by a SQLite store whose name is
                // the app id plus ".map".
                sqliteSource = new SqliteTileSource(getContext(), "osm", AppBase.getAppId() + ".map");
                sqliteSource.setTimeout(4096);
                tileSource.setCache(sqliteSource);
                mapFileSource = tileSource;
            }
            else
            {
                org.oscim.tiling.source.mapfile.MapFileTileSource tileSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
                // Map-file labels use the device's default language.
                tileSource.setPreferredLanguage(Locale.getDefault().getLanguage());
                tileSource.setMapFile(mts.getKeySuffix());
                // When a companion file is found, it becomes a second vector layer, and
                // insertIndex moves up one so the later layers land after it.
                File adcFile = MapFileSource.findAdcFile(mts.getKeySuffix());
                if (adcFile != null)
                {
                    org.oscim.tiling.source.mapfile.MapFileTileSource adcSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
                    adcSource.setMapFile(adcFile.getAbsolutePath());
                    overlayLayer = new GestureLayer(map, adcSource);
                    insertIndex++;
                }
                mapFileSource = tileSource;
            }
            vectorLayer = new GestureLayer(map, mapFileSource);
            vectorLayer.setGestureHandler(this);
            // The building and label layers are built on vectorLayer, so they render from its
            // tiles.
            buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(map, vectorLayer);
            labelingLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, vectorLayer);


            this.addLayerAt(0, vectorLayer);
            if (overlayLayer != null)
            {
                this.addLayerAt(1, overlayLayer);
            }
            // an overlay file shifts the building and label layers by one
            this.addLayerAt(insertIndex + 1, buildingLayer);
            insertIndex += 2;
            this.addLayerAt(insertIndex, labelingLayer);
            // setTheme is reached only on this vector branch, and the raster stack keeps no render
            // theme.
            setTheme(mts);
        }

        org.oscim.core.MapPosition mapPosition = map.getMapPosition();
        // When the current position's zoomLevel is above the new source's tile height, it is lowered to
        // that height and reapplied before the map is refreshed.
        if (mapPosition.zoomLevel > mts.getTileHeight())
        {
            // For example, a zoomLevel of 18 against a tile height of 16 is set to 16 before the
            // position is applied again.
            mapPosition.setZoomLevel(mts.getTileHeight());
            map.setMapPosition(mapPosition);
        }
        // Clearing first drops the previous source's tiles, then updateMap(true) redraws from the
        // layers just added.
        map.clearMap();
        map.updateMap(true);
    }

    private final void initMapView(MapView mapView)
    {


        // Every other method reads this map field, so it must be set here before loadMap runs.
        map = mapView.map();
        org.oscim.core.MapPosition mapPosition = Preferences.getSavedMapPosition();
        // A saved position is used only when both getLatitude() and getLongitude() are non-zero. Otherwise the
        // adventure boundary is used, and with no boundary no position is set here.
        if (mapPosition.getLatitude() != 0 && mapPosition.getLongitude() != 0)
        {
            map.setMapPosition(mapPosition);
        }
        else
        {
            /* set initial position */
            final DownloadArea boundary = Preferences.getInstance().getAdventureBoundary();
            if (boundary != null)
            {
                // The Handler binds to the calling thread's looper. The animation starts one
                // second later and runs for 1000 ms toward the boundary.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        map.animator().animateTo(1000L, boundary);
                    }
                }, 1000);
            }
        }


    }

    /**
     * Loads Themes.DEFAULT, scales its text by the user's vector text-scale preference and applies
     * it. Nothing happens when map is null or the source is raster.
     */
    private void setTheme(MapTileSource mts)
    {
        if (map != null && mts.getMapType() != Shared.MapType.Raster)
        {
            org.oscim.theme.IRenderTheme renderTheme = org.oscim.theme.ThemeLoader.load(Themes.DEFAULT);
            renderTheme.scaleTextSize(Preferences.getInstance().getVectorMapTextScale());
            map.setTheme(renderTheme, true);
        }

    }

    /**
     * Tap callbacks for adventure entries: a long press returns true and a tap returns false.
     */
    private class LayerListener implements FilteredMarkerLayer.TapCallbacks<AdventureEntry>
    {

        @Override
        public boolean onLongPress(int index, AdventureEntry adventure)
        {
            return true;
        }


        @Override
        public boolean onTap(int index, AdventureEntry adventure)
        {
            return false;
        }

    }

    /**
     * The tap listener given to markerLayer in initMap, and both of its callbacks return false.
     */
    private class ItemListener implements MarkerLayer.TapListener<AdventureMarker>
    {

        @Override
        public boolean onLongPress(int index, AdventureMarker marker)
        {
            return false;
        }

        @Override
        public boolean onTap(int index, AdventureMarker marker)
        {
            return false;
        }
    }

}

/*
 * Base for tile layers that are fetched over HTTP and decoded as PNG: getDataSource joins the
 * subclass's getTileUrl with an HttpTileSource and a PNG decoder. The class holds the display
 * name, a prefix set by the owning MapSource, the zoom range, the tile size, an overlay flag and a
 * cache id. The cache id is used to measure the size of the on-disk cache. Subclasses supply the
 * tile URL, the covered regions and the map type.
 */
package sollerix.lib.maps.map.source;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.PngTileSource;
import sollerix.lib.maps.providers.ProviderTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.oscim.core.Tile;

public abstract class MapTileSource extends PngTileSource
{
    protected String name;
    protected String prefix;
    protected String description;
    protected String cacheId;
    private int      minZoom             = 0;
    /**
     * -1 is only the field default, because both constructors overwrite it.
     */
    private int      maxZoom             = -1;
    private boolean  overlay             = false;
    /**
     * This stays -1 until updateFileSize succeeds, and it always stays -1 for MapsForge layers.
     */
    private long      fileSize           = -1;
    protected int    tileWidth;
    protected int    tileHeight;

    /**
     * maxZoom comes before minZoom in both constructors' parameter lists.
     */
    protected MapTileSource(String url, int tileWidth, int tileHeight, int maxZoom, int minZoom)
    {
        this(url, "", tileWidth, tileHeight, maxZoom, minZoom);
    }

    protected MapTileSource(String url, String key, int tileWidth, int tileHeight, int maxZoom, int minZoom)
    {
        super(url, key, tileWidth, tileHeight);
        this.maxZoom    = maxZoom;
        this.minZoom    = minZoom;
        this.tileWidth  = tileWidth;
        this.tileHeight = tileHeight;
    }

    @Override
    abstract public String     getTileUrl(Tile tile);
    public void        setPrefix(String source)                 { prefix = source; }
    public void        prepareConnection(HttpURLConnection con) {};
    protected void     setOverlay(boolean enable)               { overlay = enable; }

    abstract public MapRegion[] getRegions();
    abstract public Shared.MapType getMapType();

    public String   getKeySuffix()  { return null; }
    public long     getFileSize ()  { return fileSize; }
    public boolean  isValid()       { return true; }

    public void updateFileSize()
    {
        if (getMapType() == Shared.MapType.MapsForge) return;
        try
        {
            // The path is plain string concatenation of the preference path and the cache id, with
            // no separator added. On any exception the previous fileSize is kept.
            fileSize = FileUtils.getSize(new File(Preferences.getMapPath2() + getCacheId()));
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();;
        }
    }

    @Override
    public org.oscim.tiling.ITileDataSource getDataSource()
    {
        // Each call creates a new HttpTileSource, so the per-request stream and byte state is not
        // shared between data sources.
        return new ProviderTileSource(this, new PngTileDecoder(), new HttpTileSource(this));
    }

    public String   getName()        { return name; }
    /**
     * trim removes the leading space when the prefix is empty, so prefix "" and name "Map" give
     * "Map".
     */
    public String   getTitle()       { return (prefix + " " + name).trim(); }
    public int      getMinZoom()     { return minZoom; }
    public int      getMaxZoom()     { return maxZoom; }
    public String   getDescription() { return description; }

    public String   getCacheId  ()   { return cacheId;     }
    public int      getTileHeight()  { return tileHeight;  }
    public int      getTileWidth ()  { return tileWidth;   }
    public boolean  isOverlay    ()  { return overlay;     }
}

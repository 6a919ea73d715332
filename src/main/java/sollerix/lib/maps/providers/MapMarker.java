/*
 * Map marker that keeps its own title, description, snippet, icon and data alongside the
 * MarkerItem fields, and opens an InfoBubble placed relative to its icon. computeHotspot turns an
 * anchor place into a pixel offset. showBubble subtracts two of those offsets to position the
 * bubble at the top of the icon.
 */
package sollerix.lib.maps.providers;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public class MapMarker extends MarkerItem
{
    private String title;
    private String description;
    private String snippet;
    private Drawable icon;
    private Object data;

    public MapMarker(String title, String description, org.oscim.core.GeoPoint point)
    {
        super(title, description, point);

        this.title = title;
        this.description = description;
        this.snippet = null;
        this.icon = null;
        this.data = null;
    }

    public Point computeHotspot(HotspotPlace hotspot, int markerWidth, int markerHeight)
    {
        Point out = new Point();

        // A null place falls back to BOTTOM_CENTER. All offsets are measured from the icon's
        // bottom-left corner, with x growing to the right and y negative going up.
        if (hotspot == null)
            hotspot = HotspotPlace.BOTTOM_CENTER;

        switch (hotspot)
        {
            case CENTER:
                // Integer division rounds odd sizes toward zero, so a 31x41 icon gives (15, -20).
                out.set(markerWidth / 2, -markerHeight / 2);
                break;

            case BOTTOM_CENTER:
                out.set(markerWidth / 2, 0);
                break;

            case TOP_CENTER:
                out.set(markerWidth / 2, -markerHeight);
                break;

            case RIGHT_CENTER:
                out.set(markerWidth, -markerHeight / 2);
                break;

            case LEFT_CENTER:
                out.set(0, -markerHeight / 2);
                break;

            case UPPER_RIGHT_CORNER:
                out.set(markerWidth, -markerHeight);
                break;

            case LOWER_RIGHT_CORNER:
                out.set(markerWidth, 0);
                break;

            case UPPER_LEFT_CORNER:
                out.set(0, -markerHeight);
                break;

            case LOWER_LEFT_CORNER:
                out.set(0, 0);
                break;

            case NONE:
                out.set(0, 0);
                break;

            default:
                break;
        }
        return out;
    }

    public void showBubble(final InfoBubble infoBubble, final MapView mapView)
    {
        int width = 0;
        int height = 0;

        // Without an icon both sizes stay 0, so every hotspot and the bubble offset below are (0,
        // 0).
        Drawable marker = icon;
        if (marker != null)
        {
            width = marker.getIntrinsicWidth();
            height = marker.getIntrinsicHeight();
        }

        Point a = computeHotspot(HotspotPlace.CENTER, width, height);
        Point b = computeHotspot(HotspotPlace.TOP_CENTER, width, height);
        // b minus a is the vector from the icon's centre to its top centre. For a 32x48 icon, a =
        // (16, -24) and b = (16, -48), which gives an offset of (0, -24).
        b.offset(-a.x, -a.y);
        infoBubble.show(this, b.x, b.y);
    }

    public void setIcon(Drawable drawable)        { icon = drawable; }
    public void setTitle(String title)            { this.title = title; }

    /**
     * getTitle() returns this class's title, so setTitle changes what it reports.
     */
    @Override
    public String getTitle()        { return this.title; }
    public String getDescription()  { return description; }
    public String getSnippet()      { return snippet; }
    public Drawable getIcon()       { return icon; }
}

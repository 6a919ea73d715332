/*
 * Builds the set of waypoint icons from four parallel resource arrays read in the constructor:
 * ids, drawables, display strings and hotspot codes, where one index describes one icon. Each icon
 * becomes a WayPointIcon in this list. The arrays stay in fields so that lookups by id can return
 * the matching drawable or build a map marker anchored by the icon's hotspot code. Lookups for an
 * unknown id fall back to index 0, drawable 0 or the default marker.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;
import org.oscim.layers.marker.MarkerSymbol;

public class WayPointIcons extends ArrayList<WayPointIcon>
{
    private Resources resources;
    private int[] ids;
    private int[] drawables;
    private String[] strings;
    private int[] hotspots;
    private MarkerSymbol defaultMarker;

    public WayPointIcons(Context context)
    {
        resources = context.getResources();

        ids = resources.getIntArray(R.array.way_point_ids);

        drawables = loadDrawableIds(R.array.way_point_drawables);

        strings = resources.getStringArray(R.array.way_point_strings);

        hotspots = resources.getIntArray(R.array.way_point_hotspots);

        // The ids array sets the count; the drawables and strings arrays need at least as many
        // entries, or indexing them throws.
        for (int i = 0; i < ids.length; i++)
        {
            super.add(new WayPointIcon(ids[i], drawables[i], strings[i]));
        }

        // Uses the first drawable anchored at bottom center; the marker is null if the bitmap
        // cannot be created.
        defaultMarker = createMarker(drawables[0], HotspotPlace.BOTTOM_CENTER);
    }

    /**
     * Maps a hotspot code from the resource array to an anchor; e.g. 3 gives the upper right
     * corner. Codes outside 0 to 8 give bottom center, the same as code 6.
     */
    private HotspotPlace hotspotPlace(int id)
    {
        HotspotPlace hotspot = HotspotPlace.BOTTOM_CENTER;

        switch (id)
        {
            case 0:
                hotspot = HotspotPlace.CENTER;
                break;

            case 1:
                hotspot = HotspotPlace.UPPER_LEFT_CORNER;
                break;

            case 2:
                hotspot = HotspotPlace.TOP_CENTER;
                break;

            case 3:
                hotspot = HotspotPlace.UPPER_RIGHT_CORNER;
                break;

            case 4:
                hotspot = HotspotPlace.RIGHT_CENTER;
                break;

            case 5:
                hotspot = HotspotPlace.LOWER_RIGHT_CORNER;
                break;

            case 6:
                hotspot = HotspotPlace.BOTTOM_CENTER;
                break;

            case 7:
                hotspot = HotspotPlace.LOWER_LEFT_CORNER;
                break;

            case 8:
                hotspot = HotspotPlace.LEFT_CENTER;
                break;
        }

        return hotspot;
    }

    private int[] loadDrawableIds(int id)
    {
        int[] result;

        TypedArray typedArray = resources.obtainTypedArray(id);
        int count = typedArray.length();
        result = new int[count];
        for (int i = 0; i < count; i++)
        {
            // Entries that are not resource references come back as 0.
            result[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();

        return result;
    }

    public int indexOfId(int iconId)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == iconId)
            {
                return i;
            }
        }

        return 0;
    }

    public MarkerSymbol getDefaultMarker()
    {
        return defaultMarker;
    }

    /**
     * Returns null instead of throwing when the drawable cannot be turned into a bitmap.
     */
    public MarkerSymbol createMarker(int drawableId, HotspotPlace hotspot)
    {
        Bitmap bm = null;

        MarkerSymbol marker = null;

        try
        {
            bm = AndroidGraphics.drawableToBitmap(resources, drawableId);
            marker = new MarkerSymbol(bm, hotspot);
        }
        catch (Exception ignore)
        {
        }

        return marker;
    }

    public MarkerSymbol getMarker(int waypointIconId)
    {
        MarkerSymbol marker = null;

        for (int i = 0; i < ids.length; i++)
        {
            if (waypointIconId == ids[i])
            {
                marker = createMarker(drawables[i], hotspotPlace(hotspots[i]));
                break;
            }
        }

        // An unknown id and a failed bitmap both fall back to the default marker; a known id gets
        // a newly created marker on every call.
        return (marker == null) ? defaultMarker : marker;
    }

    public int getDrawableId(int nativeId)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == nativeId)
            {
                return drawables[i];
            }
        }

        return 0;
    }
}

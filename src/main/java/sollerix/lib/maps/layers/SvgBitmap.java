/*
 * Loads adventure icons from SVG asset files into bitmaps sized by view type and wraps them for
 * map markers. createMarker goes through getAdventureBitmap, which picks the type and difficulty,
 * then getIconBitmap, which builds the asset name, then loadBitmap, which reads and renders the
 * file. A missing asset gives null all the way back up.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.oscim.android.AndroidAssets;
import org.oscim.layers.marker.MarkerItem;

public class SvgBitmap
{
  private static PoiType defaultPoiType = PoiType.Osm;

  /**
   * Size per view type: Big 60, Map 30, Small 20, Medium and Emulation 40.
   */
  private static float getIconSize(ViewType viewType)
  {
    if (ViewType.Emulation != viewType)
    {
      if (ViewType.Map == viewType)
      {
        return 30;
      }
      else
      {
        if (ViewType.Big == viewType)
        {
          return 60;
        }
        else
        {
          if (ViewType.Medium != viewType)
          {
            return 20;
          }
        }
      }
    }

    return 40;
  }

  public static Bitmap getIconBitmap(int typeId, int difId, ViewType viewType)
  {
    // Big icons come from "view_" files, all others from "map_", e.g. type 3 with difficulty 2 on
    // the map reads "adventures/map_3_2.svg".
    return loadBitmap("adventures/" + (ViewType.Big == viewType ? "view_" : "map_") + typeId + "_" + difId, viewType);
  }

  public static org.oscim.android.canvas.AndroidBitmap loadIconDrawable(String name, ViewType viewType)
  {
    Bitmap bitmap = loadBitmap(name, viewType);
    return null == bitmap ? null : new org.oscim.android.canvas.AndroidBitmap(bitmap);
  }

  public static org.oscim.layers.marker.MarkerSymbol createMarker(Adventure adventure, ViewType viewType)
  {
    Bitmap bitmap = getAdventureBitmap(adventure, viewType);
    if (null == bitmap)
      return null;

    // Emulation markers sit on the point by their bottom centre, other views by their centre.
    org.oscim.layers.marker.MarkerSymbol.HotspotPlace place = ViewType.Emulation == viewType ? org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER : org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER;

    org.oscim.android.canvas.AndroidBitmap markerBitmap = new org.oscim.android.canvas.AndroidBitmap(bitmap);
    return new org.oscim.layers.marker.MarkerSymbol(markerBitmap, place);
  }

  public static Bitmap getAdventureBitmap(Adventure adventure, ViewType viewType)
  {
    // Without an adventure the type defaults to 11; emulation always uses difficulty 0, while
    // other views default to 1 and take the adventure's difficulty when there is one.
    int typeId = 11, difId = 1;

    if (ViewType.Emulation == viewType)
    {
      difId = 0;
    }

    if (null != adventure)
    {
      typeId = adventure.getActivityType().getCode();
      if (ViewType.Emulation != viewType)
      {
        difId = adventure.getDifficulty();
      }
    }

    return getIconBitmap(typeId, difId, viewType);
  }

  public static Bitmap loadBitmap(String name, ViewType viewType)
  {
    InputStream inp = AndroidAssets.readFileAsStream(name + ".svg");
    if (null == inp)
      return null;

    float size = getIconSize(viewType);
    Bitmap bitmap = null;
    try
    {
      // Scales by screen dpi over 160 and passes the square of the icon size, e.g. 900 for the Map
      // size of 30; a rendering failure leaves the result null.
      bitmap = org.oscim.android.canvas.AndroidSvgBitmap.getResourceBitmap(inp, org.oscim.backend.CanvasAdapter.dpi / 160.0f, size * size, 0, 0, 100);
    }
    catch (Exception ex)
    {
    }
    // The stream is closed whether or not rendering worked.
    try
    {
      inp.close();
    } catch (Exception ex) {}

    return bitmap;
  }

  public enum PoiType
  {
    Sollerix,
    Osm
  }

  public enum ViewType
  {
    Big,
    Medium,
    Small,
    Map,
    Emulation
  }
}

/*
 * Keeps a list that addPoint holds to at most one marker item, replacing it on each call. The list
 * is fed to the base marker layer through createItem and size.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.marker.MarkerItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker layer that shows a single marker at the most recently added point.
 */
public class AdventureMarkerLayer<Item extends MarkerItem> extends org.oscim.layers.marker.MarkerLayer<Item>
{
  static final Logger LOG = LoggerFactory.getLogger(AdventureMarkerLayer.class);
  private final org.oscim.layers.marker.MarkerSymbol symbol;

  private int maxItems = Integer.MAX_VALUE;
  private List<Item> items;

  public AdventureMarkerLayer(org.oscim.map.Map map, Adventure adventure, org.oscim.layers.marker.MarkerSymbol symbol)
  {
    super(map, symbol);
    this.symbol = symbol;
    items = new ArrayList<Item>();
    populate();
  }

  @Override
  protected Item createItem(int index)
  {
    return items.get(index);
  }

  @Override
  public int size()
  {
    // maxItems is never lowered here, so this is the list size.
    return Math.min(items.size(), maxItems);
  }

  public void addPoint(org.oscim.core.GeoPoint pt)
  {
    MarkerItem marker = new MarkerItem("", "", pt);
    marker.setMarker(symbol);

    // The first point is appended; later points replace index 0, so the list never grows past one
    // item.
    if (items.size() == 0)
    {
      items.add((Item)marker);
    }
    else
    {
      items.remove(0);
      items.add(0, (Item)marker);
    }

    // Rebuilds the base layer's items from the list, then requests a redraw.
    super.populate();
    mMap.updateMap(false);
  }
}

/*
 * Puts an adventure point on the map as a marker and opens its info bubble. The icon is the
 * point's drawable, or else its icon resource. When there is neither, no icon is set here, and
 * showBubble then shows nothing. showBubble places the bubble at the marker's screen position and
 * passes the point to the bubble type that uses it.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.maps.providers.InfoBubble;
import sollerix.lib.maps.providers.MapMarker;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerItem;

public class AdventureMarker extends MapMarker {
  private Poi poi;

  public AdventureMarker(Poi poi) {
  	super(poi.getName(), "", new org.oscim.core.GeoPoint(poi.getLat(), poi.getLon()));
  	
  	this.poi = poi;
    Drawable marker = poi.getDrawable();
    if (marker == null) {
    	int iconRes = poi.getIconResId();
    	// A resource id of 0 means there is no icon, so the constructor returns with no icon set.
    	if (iconRes == 0) { return; }
    	marker = AppBase.getAppContext().getResources().getDrawable(iconRes);
    } 
    super.setIcon(marker);
  }

  @Override
	public org.oscim.core.GeoPoint getPoint() {
		return super.getPoint();
	}

	@Override
	public void showBubble(InfoBubble bubble, MapView mapView) {
    Drawable marker = super.getIcon();
    if (marker != null) {
      int w = marker.getIntrinsicWidth();
      int h = marker.getIntrinsicHeight();
      Point topPoint = computeHotspot(org.oscim.layers.marker.MarkerSymbol.HotspotPlace.TOP_CENTER, w, h);
      Point centerPoint = computeHotspot(org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, w, h);
      centerPoint.offset(-topPoint.x, -topPoint.y);

      org.oscim.core.Point pt = new org.oscim.core.Point();
      // Converts the marker's geographic position to screen pixels for the current viewport. The
      // bubble is shown at that spot, and the offset uses the negated y.
      mapView.map().viewport().toScreenPoint(super.getPoint(), pt);
      bubble.show(this, (int)pt.x, (int)pt.y);
      bubble.setOffset((int)pt.x, (int)-pt.y);

      // An AdventureBubble receives an HtmlPoi built from the coordinates and tn id, which its tap
      // handler uses. A PinRenderer receives the point itself.
      if (bubble instanceof AdventureBubble) {
        ((AdventureBubble)bubble).setPoiInfo(new HtmlPoi(poi.getLat(), poi.getLon(), poi.getTnId()));

      } else if (bubble instanceof PinRenderer) {
        ((PinRenderer)bubble).setPoi(poi);
      }
    }
  }

	public Poi getPoi() { return poi; }	

}

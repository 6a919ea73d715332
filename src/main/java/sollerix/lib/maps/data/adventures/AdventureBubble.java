/*
 * Shows the info bubble for an adventure point on the map. Tapping either the bubble image or the
 * whole content view runs openPoi. openPoi opens the detail activity for the point last passed to
 * setPoiInfo, hides the map menus and closes the bubble. setPoiInfo therefore has to be called
 * before a tap if the detail screen is to open.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.maps.providers.LayoutBubble;
import sollerix.lib.maps.providers.MapMarker;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class AdventureBubble extends LayoutBubble {
	private HtmlPoi poiInfo;
	private ImageView bubbleImage;

	public AdventureBubble(final MapView mapView) {
		super(R.layout.bubble_adventure_poi, mapView);

		bubbleImage = (ImageView) view.findViewById(R.id.bubble_image);
		bubbleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPoi(mapView);
			}
		});

		getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPoi(mapView);
			}
		});
	}

	/**
	 * The detail activity starts only when a point with a name has been set. Hiding the menus and
	 * closing the bubble happen in every case, so a tap on an empty bubble just dismisses it.
	 */
	private void openPoi(MapView mapView) {
		if (poiInfo != null && poiInfo.hasName()) {
			Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
			intent.putExtra("poi_id", poiInfo.getPoiId());
			intent.putExtra("args_lat", poiInfo.getLat());
			intent.putExtra("args_lng", poiInfo.getLon());
			mapView.getContext().startActivity(intent);
		}

		Context context = mapView.getContext();
		// Only an ActivityMap host has menus to hide; other contexts skip this step.
		if (context instanceof ActivityMap) {
			((ActivityMap)context).hideMenus();
		}
		super.close();
	}

	public void setPoiInfo(HtmlPoi poiInfo) {
		this.poiInfo = poiInfo;
	}

	@Override
	public void setMarker(MapMarker marker) {
		super.setMarker(marker);
	}
}

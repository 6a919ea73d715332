/*
 * Backs a list of an adventure's non-sign pois, each row showing the poi's icon and name and, once
 * a track point is known, its distance and a direction arrow. The constructor collects the pois
 * once. setTrackPoint recomputes every poi's bearing and distance and re-sorts the list by
 * distance, while setBearing only stores the heading used to rotate the arrows. Both trigger a
 * redraw, and getView reads their results.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.Waypoint;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PoiListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Pois pois;
	/**
	 * Heading subtracted from each poi's bearing in getView; it stays 0 until setBearing is
	 * called.
	 */
	private float bearing;
	private TrackPoint trackPoint;

	public PoiListAdapter(Context context, Adventure adventure) {
		inflater = LayoutInflater.from(context);

		// only store non-sign pois
		pois = new Pois();
		for (Waypoint wpt : adventure.getActivities()) {
			for (Poi poi : wpt.getPois()) {
				if (!poi.isSign()) {
					pois.add(poi);
				}
			}
		}

	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		super.notifyDataSetChanged();
	}

	public void setTrackPoint(TrackPoint trackPoint) {
		// A null point is ignored, so the last known point and the last sort order stay in place.
		if (trackPoint != null) {
			this.trackPoint = trackPoint;
			for (Poi poi : pois) {
				poi.computeBearingAndDistance(trackPoint);
			}
			// Sorting changes which poi sits at each position, which is why the list is redrawn
			// right after.
			pois.sortBy(Pois.SortOrder.Distance);
			super.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the id of a poi changes whenever setTrackPoint re-sorts.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		Poi poi = pois.get(position);
		boolean hasView = false;
		if (view != null) {
			holder = (ViewHolder) view.getTag();
			// A recycled row is reused only if it was built for the same poi id; any other row, or
			// one without a holder, leads to a fresh inflate.
			if (holder != null && holder.poiType == poi.getId()) {
				hasView = true;
			}
		}
		if (!hasView) {
			view = inflater.inflate(R.layout.list_item_poi_short, null);
			holder = new ViewHolder();
			holder.poiType = poi.getId();

			holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
			holder.nameView = (TextView) view.findViewById(R.id.txtName);
			holder.bearingIcon = (ImageView) view.findViewById(R.id.imgBearing);
			holder.distanceView = (TextView) view.findViewById(R.id.txtDistance);
			view.setTag(holder);
		}

		holder.typeIcon.setImageResource(poi.getIconResId());
		holder.nameView.setText(poi.getName());
		if (trackPoint == null) {
			holder.distanceView.setText("");
			holder.bearingIcon.setRotation(0);
		} else {
			float distance = poi.getDistance();
			// Arrow colour by distance: above 100000 the plain arrow, above 50000 green, above
			// 1000 blue, otherwise red; e.g. 2500 gives blue.
			if (distance > 100000.0f) {
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow);
			} else if (distance > 50000.0f) {
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_green);
			} else if (distance > 1000.0f) {
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_blue);
			} else {
				holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_red);
			}

			// Distances under 500 use formatLength, longer ones formatDistanceLine.
			if (distance < 500.0f) {
				holder.distanceView.setText(TrackingData.formatLength(distance));
			} else {
				holder.distanceView.setText(TrackingData.formatDistanceLine(distance));
			}
			// The arrow turns relative to the current heading: a poi bearing of 90 with a heading
			// of 30 rotates it by 60.
			holder.bearingIcon.setRotation(poi.getBearing() - bearing);
		}

		return view;
	}

	private class ViewHolder {
		public long poiType;
		public ImageView typeIcon;
		public TextView nameView;
		public TextView distanceView;
		public ImageView bearingIcon;
	}
}

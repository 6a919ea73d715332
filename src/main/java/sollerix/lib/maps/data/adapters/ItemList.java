package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import android.content.Context;

import java.util.ArrayList;

/**
 * Flat list in fixed section order: POIs, adventures, waypoints, tracks, routes. Each section has
 * a title row followed by items or a single header row saying there are none. Ids come from one
 * running counter across all rows, starting at 1.
 */
public class ItemList extends ArrayList<ListItem> {
	
	private Context parent;
	private TrackPoint position;
	private int radius;
	private boolean nearbyOnly;
	private int count;
	
	/**
	 * Creates a new instance of {@linkplain ItemList}
	 * 
	 * @param context application context
	 * @param pos current position
	 * @param radius radius used for filtering
	 */
	public ItemList(Context context, TrackPoint pos, int radius) {
		
		// remember provided arguments
		this.parent = context;
		this.position = pos;
		this.radius = radius;
		// Nearby filtering applies only when a position is given and the radius is positive.
		// Otherwise unfiltered or favorite lists are used.
		this.nearbyOnly = this.position != null && this.radius > 0;
		
		// generate content
		this.addPois();
		this.addAdventures();
		this.addWaypoints();
		this.addTracks();
		this.addRoutes();
	}
	
	/**
	 * Adds PoIs into the list
	 */
	private void addPois() {
		
		Pois pois = new Pois();
		pois.loadFromDatabase(!nearbyOnly);
		
		// add header
		this.addTitle(parent.getString(R.string.menu_pois));

		Pois temp = pois;
		if (nearbyOnly) {
			temp = new Pois();
			for (Poi poi : pois) {
				poi.computeBearingAndDistance(position);
				float distance = poi.getDistance(); 
				// Both bounds are strict. A POI exactly at the position, with distance 0, is
				// dropped; with radius 500, only 0 < d < 500 is kept.
				if (distance > 0 && distance < radius) {
					// keep POIs within the radius
					temp.add(poi);
				}
			}
		}
		
		if (temp.size() == 0) {
			addHeader(R.string.label_no_pois);
		}
		else {
			// sort POIs and create content
			temp.sortBy(Pois.SortOrder.Distance);
			for (Poi poi : temp) {
				this.addItem(poi);
			}
		}
	}
	
	/**
	 * Adds a header to the list
	 * @param resId resource ID of the header text
	 */
	private void addHeader(int resId) {
		// Incremented before use, so the first id is 1 and ids never repeat within the list.
		count++;
		super.add(new ListItem(count, parent.getString(resId), true));
	}

	/**
	 * Adds the specified item to the list
	 * @param item item model to be added
	 */
	private void addItem(Object item) {
		count++;
		super.add(new ListItem(count, item));
	}

	/**
	 * Adds a text to the list
	 * @param text text to be inserted
	 */
	private void addTitle(String text) {
		// Titles use the two-argument constructor, so they are selectable and not headers. Only
		// the "none" rows from addHeader are headers.
		count++;
		super.add(new ListItem(count, text));
	}

	/**
	 * Adds adventures to the list
	 */
	private void addAdventures() {
		
		boolean f = false;
		AdventureList temp = new AdventureList(false, !nearbyOnly);
		
		// add header
		this.addTitle(parent.getString(R.string.label_adventures));
		
		for (Adventure adv : temp) {
			if (nearbyOnly) {
				if (adv.isNear(position, radius)) {
					f = true;
					this.addItem(adv);
				}
			}
			else {
				f = true;
				this.addItem(adv);
			}
		}
		
		if (!f) {
			this.addHeader(R.string.label_no_adventures);
		}
	}
	
	/**
	 * Adds GPS track logs into the list
	 */
	private void addTracks() {
		
		boolean f = false;
		TrackList tracks = nearbyOnly ? new TrackList() : TrackList.loadFavorites();
		
		// add header
		this.addTitle(parent.getString(R.string.label_data_tracks));
		
		// add items
		for (Track track : tracks) {
			if (nearbyOnly) {
				if (track.hasPointNear(position, radius)) {
					f = true;
					this.addItem(track);
				}
			}
			else {
				// add favorites only
				f = true;
				this.addItem(track);
			}
		}
		
		if (!f) {
			this.addHeader(R.string.label_no_tracks);
		}
	}

	/**
	 * Adds waypoints into the list
	 */
	private void addWaypoints () {
		
		WayPointList wpList;
		if (nearbyOnly) {
			
			WayPointList wpList2 = new WayPointList();
			wpList = WayPointList.createEmpty();
			
			// keep waypoints within the radius
			for (WayPoint wp : wpList2) {
				wp.updateBearingDistance(position);
				// Waypoints have no lower bound here, unlike POIs. The kept ones are then sorted
				// by distance.
				if (wp.toTrackPoint().distanceTo(position) < radius) {
					wpList.add(wp);
				}
			}
			
			wpList.sortByDistance();
		}
		else {
			wpList = WayPointList.loadFavorites();					
		}

		// add header
		this.addTitle(parent.getString(R.string.label_data_points));

		if (wpList.size() == 0) {
			addHeader(R.string.label_no_waypoints);
		}
		else {
			for (WayPoint wp : wpList) {
				this.addItem(wp);
			}
		}
	}
	
	/**
	 * Adds routes into the list
	 */
	private void addRoutes() {
		
		boolean f = false;
		
		// Nearby mode loads all routes and filters them by radius. Otherwise all favorites are
		// added unfiltered.
		RouteList routes = nearbyOnly ? 
				RouteList.loadAll() :
				RouteList.loadFavorites();
		
		// add header
		this.addTitle(parent.getString(R.string.label_routes));
				
		// add items
		for (Route route : routes) {
			if (nearbyOnly) {
				if (route.isNear(position, radius)) {
					f = true;
					this.addItem(route);
				}
			}
			else {
				f = true;
				this.addItem(route);
			}
		}
		
		if (!f) {
			this.addHeader(R.string.label_no_routes);
		}
	}
	
	/**
	 * Update the bearing/distance of the POIs from the specified position
	 * @param currentPosition new position 
	 */
	public void updatePoiPosition(TrackPoint currentPosition) {
		
		// Only POI-valued rows are updated. Rows are not re-sorted, so the POI section may drift
		// out of distance order.
		for (ListItem item : this) {
			// update the distance between the current position and each POI
			Object model = item.getValue();
			if (model != null && model instanceof Poi) {
				Poi poi = (Poi)model;
				poi.computeBearingAndDistance(currentPosition);
			}
		}
	}

}

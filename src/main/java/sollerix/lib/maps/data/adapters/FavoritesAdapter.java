/*
 * Builds the rows of a favorites list from an ItemList whose entries are section labels or values:
 * POIs, tracks, waypoints, adventures and routes. getView picks a layout from each entry's flags
 * and then from the runtime type of its value, and hands value entries to the matching bind
 * method. Each bind method inflates its layout when no view is passed in, keeps the child views in
 * a holder set as the view tag, and fills them. Favorite buttons flip the object's flag, write it
 * to the favorite column of that object's table, and call notifyDataSetChanged so the rows redraw.
 * setCurrentLocation and setBearing supply the distance and arrow shown on POI rows.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class FavoritesAdapter extends BaseAdapter {
    private Context context;
	private LayoutInflater inflater;
	private ItemList items;
	/**
	 * Stays null until setCurrentLocation receives a non-null point, and while it is null POI rows
	 * hide their arrow and distance; the constructor's location is passed only to the item list.
	 */
	private TrackPoint location;
	/**
	 * Heading in degrees, subtracted from each POI's bearing so the arrow turns relative to it.
	 */
	private float bearing;
	private WayPointIcons trackFormatter;
	private NumberFormat numberFormat;
	/**
	 * Format strings read once in the constructor and filled with String.format in formatDuration,
	 * formatAscentTime and bindTrackView.
	 */
	private String ascentLabel, lengthLabel, durationLabel;
	private String addFavoriteLabel, removeFavoriteLabel, showOnMapLabel;
	private PoiActionListener listener;

	/**
	 * Receives the POI from a row's "show on map" menu item or info button; while no listener is
	 * set, these clicks do nothing.
	 */
	public interface PoiActionListener {
		void onPoiSelected(Poi poi);
	}

	/**
	 * Base type for view tags; itemId records which entry a row was built for.
	 */
	private abstract class ListItemHolder {
		public long itemId;
	}

	private class WayPointHolder extends ListItemHolder {
		public ImageView typeImage;
		public TextView nameText, commentText;
		public ImageView favoriteImage;
	}

	private class PoiHolder extends ListItemHolder {
		public TextView nameText, distanceText;
		public ImageView typeImage, bearingImage, menuImage;
		public ImageView favoriteImage, infoImage;
	}

	private class HeaderHolder extends ListItemHolder {
		public TextView titleText;
	}

	private class NoFavoritesHolder extends ListItemHolder {
		public TextView titleText;
	}

	private class TrackHolder extends ListItemHolder {
		public ImageView typeImage;
		public TextView nameText, lengthText, ascentText;
		public ImageView colorImage;
		public ImageView favoriteImage;
	}

	private class AdventureHolder extends ListItemHolder {
		public ImageView typeImage, signImage, directionImage;
		public TextView nameText, lengthText, timeText, ascentText, descentText;
		public ImageView favoriteImage;
	}

	private class RouteHolder extends ListItemHolder {
		ImageView typeImage;
		TextView nameText, lengthText, timeText;
		ImageView colorImage;
		ImageView favoriteImage;
	}

	/**
	 * The location and distance go to ItemList, which builds the entries; the labels and the
	 * number format are prepared once here.
	 */
	public FavoritesAdapter(Context context, TrackPoint location, int distance) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		items = new ItemList(context, location, distance);

		addFavoriteLabel = context.getString(R.string.action_favorites_add);
		removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
		showOnMapLabel = context.getString(R.string.action_show_to_map);

		lengthLabel =context.getString(R.string.label_length);
		durationLabel = context.getString(R.string.label_duration_time);
		ascentLabel = context.getString(R.string.label_ascent_time);

		// With no fraction digits a track distance of 1234.6 is shown as 1235, with the locale's
		// grouping separator.
		numberFormat = NumberFormat.getInstance(Locale.getDefault());
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);

		trackFormatter = new WayPointIcons(context);
	}

	/**
	 * Splits seconds into hours, minutes and seconds, for example 3725 gives h=1, min=2, s=5.
	 */
	private String formatDuration(long seconds) {
		int s = (int)(seconds % 60);
		long m = seconds / 60;
		int min = (int)(m % 60);
		int h = (int)(m / 60);		
		return String.format(durationLabel, h, min, s);
	}

	/**
	 * Minutes are not wrapped into hours, so 3725 seconds gives 62 minutes and 5 seconds.
	 */
	private String formatAscentTime(long seconds) {
		int s = (int)(seconds % 60);
		int min = (int)(seconds / 60);		
		return String.format(ascentLabel, min, s);
	}

	/**
	 * The flag is flipped in memory first, and the SQL reads it back, so the stored value matches
	 * the object; a writable handle is opened and closed on each click, and the notify call reruns
	 * getView so the icon changes.
	 */
	private void toggleAdventureFavorite(Adventure adventure) {
		adventure.setFavorite(!adventure.getFavorite());
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update adventures set favorite = " + (adventure.getFavorite() ? "1" : "0") + " where " + "_id" + " = " + adventure.getRowId());
		db.close();

		super.notifyDataSetChanged();
	}

	/**
	 * Same pattern as the adventure toggle, for the routes table keyed by getId.
	 */
	private void toggleRouteFavorite(Route route) {
		route.setFavorite(!route.isFavorite());
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update routes set favorite = " + (route.isFavorite() ? "1" : "0") + " where " + "_id" + " = " + route.getId());
		db.close();
		super.notifyDataSetChanged();
	}

	private void toggleTrackFavorite(Track track) {
		track.setFavorite(!track.isFavorite());
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update tracks set favorite = " + (track.isFavorite() ? "1" : "0") + " where " + "_id" + " = " + track.getId());
		db.close();
		super.notifyDataSetChanged();
	}

	private void toggleWayPointFavorite(WayPoint wpt) {
		wpt.setFavorite(!wpt.isFavorite());
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update wpoints set favorite = " + (wpt.isFavorite() ? "1" : "0") + " where " + "_id" + " = " + wpt.getId());
		db.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Chooses by the current flag, so one click moves off to on or on to off.
	 */
	private void togglePoiFavorite(Poi item) {
		if (item.isFavorite())
			removePoiFavorite(item);
		else
			addPoiFavorite(item);
	}

	/**
	 * Writes a fixed 1 rather than flipping, so choosing "add" from the popup menu twice leaves
	 * the POI a favorite.
	 */
	private void addPoiFavorite(Poi item) {
		item.setFavorite(true);

		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update pois set favorite = 1 where _id = " + item.getId());
		db.close();

		super.notifyDataSetChanged();
	}

	private void removePoiFavorite(Poi item) {
		item.setFavorite(false);

		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update pois set favorite = 0 where _id = " + item.getId());
		db.close();

		super.notifyDataSetChanged();
	}	

	/**
	 * Clicks are dropped while no listener is set.
	 */
	private void notifyPoiSelected(Poi poi) {
		if (listener != null)
			listener.onPoiSelected(poi);
	}

	/**
	 * A passed-in view is cast to AdventureHolder through its tag, so it must have been built by
	 * this method.
	 */
	public View bindAdventureView(int position, View view, final Adventure adventure) {
		AdventureHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_adventure_short, null);
			holder = new AdventureHolder();
			holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
			holder.signImage = (ImageView)view.findViewById(R.id.imgSign);
			holder.directionImage = (ImageView)view.findViewById(R.id.imgAdventureDirectionBig);
			holder.nameText = (TextView)view.findViewById(R.id.txtName);
			holder.lengthText = (TextView)view.findViewById(R.id.txtLength);
			holder.timeText = (TextView)view.findViewById(R.id.txtTime);
			holder.ascentText = (TextView)view.findViewById(R.id.txtAscent);
			holder.descentText = (TextView)view.findViewById(R.id.txtDescent);
			holder.favoriteImage = (ImageView)view.findViewById(R.id.imgFavorite);			
			view.setTag(holder);
		} else
			holder = (AdventureHolder)view.getTag();

		holder.nameText.setText(adventure.getName());
		holder.lengthText.setText(TrackingData.formatLength(adventure.getLength()));
		holder.timeText.setText(formatAscentTime(adventure.getAscentTime()));
		holder.typeImage.setImageBitmap(SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Big));
		holder.signImage.setImageDrawable(TrailSigns.getDrawable(adventure.getMarker()));
		holder.directionImage.setImageResource(adventure.getLoopType().getIconRes());
		// The ascent and descent views are filled only when the layout contains them.
		if (holder.ascentText != null)
			holder.ascentText.setText(TrackingData.formatAltitude(adventure.getAscent()));
		if (holder.descentText != null)
			holder.descentText.setText(TrackingData.formatAltitude(Math.abs(adventure.getDescent())));
		holder.favoriteImage.setImageResource(adventure.getFavoriteIcon());
		// A new listener is set on every bind and captures this adventure, so a reused row toggles
		// the entry it now shows.
		holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAdventureFavorite(adventure);
			}
		});

		return view;
	}

	/**
	 * Two row variants exist: one with a menu button that opens a popup, and one with separate
	 * favorite and info buttons; the presence of imgMenu in the layout decides which.
	 */
	public View bindPoiView(int position, View view, final Poi poi) {
		PoiHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_poi, null);
			holder = new PoiHolder();
			holder.itemId = poi.getId();
			holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
			holder.nameText = (TextView)view.findViewById(R.id.txtName);
			holder.bearingImage = (ImageView)view.findViewById(R.id.imgBearing);
			holder.distanceText = (TextView)view.findViewById(R.id.txtDistance);
			holder.menuImage = (ImageView)view.findViewById(R.id.imgMenu);
			holder.favoriteImage = (ImageView)view.findViewById(R.id.imgFavorite);
			holder.infoImage = (ImageView)view.findViewById(R.id.imgInfo); 

			// Only the buttons of the chosen variant get the transparent button background.
			if (holder.menuImage != null)
				holder.menuImage.setBackgroundResource(R.drawable.button_background_transparent);
			else {
				holder.favoriteImage.setBackgroundResource(R.drawable.button_background_transparent);
				holder.infoImage.setBackgroundResource(R.drawable.button_background_transparent);
			}

			view.setTag(holder);
		} else
			holder = (PoiHolder)view.getTag();

		holder.typeImage.setImageResource(poi.getIconResId());
		holder.nameText.setText(poi.getName());

		if (location == null) {
			holder.bearingImage.setVisibility(View.INVISIBLE);
			holder.distanceText.setVisibility(View.INVISIBLE);
		} else {
			float m = poi.getDistance();
			// Arrow colour by distance in meters: above 100000 the plain arrow, above 50000 green,
			// above 1000 blue, otherwise red; for example 800 m gives red.
			if (m > 100000f)
				holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow);
			else if (m > 50000f) 
				holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_green);
			else if (m > 1000f) 
				holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_blue);
			else
				holder.bearingImage.setImageResource(R.drawable.ic_bearing_arrow_red);					


			holder.distanceText.setText(TrackingData.formatDistanceLine(m));
			holder.distanceText.setVisibility(View.VISIBLE);

			// The rotation is the POI bearing minus the heading, so a POI at 90 with a heading of
			// 30 points at 60 degrees.
			holder.bearingImage.setRotation(poi.getBearing() - bearing);
			holder.bearingImage.setVisibility(View.VISIBLE);
		}

		if (holder.menuImage != null) {
			holder.favoriteImage.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

			// The popup is built when the button is clicked, so its entries reflect the POI's
			// state at that moment.
			holder.menuImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popupMenu = new PopupMenu(context, v);	

					// "Show on map" is offered only for POIs with info.
					if (poi.hasInfo())
						popupMenu.getMenu().add(0, R.id.action_location_center, 0, showOnMapLabel);
					if (poi.isFavorite())
						popupMenu.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
					else 
						popupMenu.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);

					popupMenu.show();

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							int action = menuItem.getItemId();
							if (action == R.id.action_favorites_add)
								addPoiFavorite(poi);
							else if (action == R.id.action_favorites_remove)							
								removePoiFavorite(poi);
							else if (action == R.id.action_location_center)							
								notifyPoiSelected(poi);
							// Every click is reported as handled, including ids that match none of
							// the three actions.
							return true;
						}
					});					
				}
			});
		} else {
			// The variant without a menu uses the big favorite icons and routes the info button to
			// the listener.
			holder.favoriteImage.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);

			holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePoiFavorite(poi);
				}
			});
			holder.infoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyPoiSelected(poi);
				}
			});
		}

		return view;
	}

	public View bindRouteView(int position, View view, final Route route) {
		RouteHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_route_fav, null);
			holder = new RouteHolder();
			holder.itemId = route.getId();
			holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
			holder.nameText = (TextView)view.findViewById(R.id.txtName);
			holder.lengthText = (TextView)view.findViewById(R.id.txtLength);
			holder.timeText = (TextView)view.findViewById(R.id.txtTime);
			holder.colorImage = (ImageView)view.findViewById(R.id.imgColor);
			holder.favoriteImage = (ImageView)view.findViewById(R.id.imgFavorite);
			view.setTag(holder);
		} else
			holder = (RouteHolder)view.getTag();

		// The type icon is set as a background, and the time uses formatAscentTime, so minutes are
		// not wrapped into hours.
		holder.typeImage.setBackgroundResource(route.getType().getIconRes());
		holder.nameText.setText(route.getName());
		holder.colorImage.setBackgroundColor(route.getColor());
		holder.lengthText.setText(TrackingData.formatDistanceLine(route.getLength()));
		holder.timeText.setText(formatAscentTime(route.getDuration()));		
		holder.favoriteImage.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);			
		holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRouteFavorite(route);
			}
		});			

		return view;
	}

	public View bindTrackView(int position, View view, final Track track) {
		TrackHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_track_fav, null);

			holder = new TrackHolder();
			holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
			holder.nameText = (TextView)view.findViewById(R.id.txtName);
			holder.lengthText = (TextView)view.findViewById(R.id.txtLength);
			holder.ascentText = (TextView)view.findViewById(R.id.txtAscent);
			holder.colorImage = (ImageView)view.findViewById(R.id.imgColor);
			holder.favoriteImage = (ImageView)view.findViewById(R.id.imgFavorite);

			holder.favoriteImage.setBackgroundResource(R.drawable.button_background_transparent);

			holder.itemId = track.getId();
			view.setTag(holder);
		} else
			holder = (TrackHolder)view.getTag();

		// A track with adventure type 0 falls back to its activity type for the icon.
		int activityId = track.getAdvType();
		if (activityId == 0)
			activityId = track.getActType();

		holder.typeImage.setImageBitmap(SvgBitmap.getIconBitmap(activityId, track.getTrackTypeDif(), SvgBitmap.ViewType.Big));
		holder.nameText.setText(track.getName());
		// The distance is rounded to a whole number by numberFormat and placed into the length
		// format string.
		holder.lengthText.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
		// This view shows the duration in hours, minutes and seconds, not an ascent.
		holder.ascentText.setText(formatDuration(track.getDuration()));
		holder.favoriteImage.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);			
		holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTrackFavorite(track);
			}
		});

		holder.colorImage.setBackgroundColor(track.getColor());

		return view;
	}

	public View bindWayPointView(int position, View view, final WayPoint wpt) {
		WayPointHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_point_fav, null);

			holder = new WayPointHolder();
			holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
			holder.nameText = (TextView)view.findViewById(R.id.txtName);
			holder.commentText = (TextView)view.findViewById(R.id.txtComment);
			holder.favoriteImage = (ImageView)view.findViewById(R.id.imgFavorite);
			
			holder.favoriteImage.setBackgroundResource(R.drawable.button_background_transparent);

			holder.itemId = wpt.getId();
			view.setTag(holder);
		} else
			holder = (WayPointHolder)view.getTag();

		// An id of 0 means the symbol has no drawable, and the image is left as it is.
		int iconId = trackFormatter.getDrawableId(wpt.getSymbol());
		if (iconId != 0)
			holder.typeImage.setImageResource(iconId); 

		holder.nameText.setText(wpt.getName());
		holder.commentText.setText(wpt.getComment());
		holder.favoriteImage.setImageResource(wpt.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);			
		holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleWayPointFavorite(wpt);
			}
		});

		return view;
	}

	/**
	 * A single heading change redraws every row, so every arrow turns.
	 */
	public void setBearing(float bearing) {
		this.bearing = bearing;
		super.notifyDataSetChanged();
	}

	/**
	 * Matches on getTnId, not the row id the toggle writes to; only the first match is changed,
	 * and nothing is redrawn when no entry matches.
	 */
	public void setAdventureFavoriteById(long id, boolean favorite) {
		for (ListItem listItem: items) {
			if (!(listItem.getValue() instanceof Adventure))
				continue;

			Adventure adventure = (Adventure)listItem.getValue();
			if (adventure.getTnId() == id) {
				adventure.setFavorite(favorite);
				super.notifyDataSetChanged();				
				break;
			}
		}
	}

	public void setListener(PoiActionListener listener) {
		this.listener = listener;
	}

	/**
	 * A null point is ignored and the last location is kept; POI distances are updated before the
	 * redraw so the new rows show them.
	 */
	public void setCurrentLocation(TrackPoint point) {
		if (point == null)
			return;

		location = point;
		items.updatePoiPosition(point);
		super.notifyDataSetChanged();
	}

	/**
	 * Matches on getId, the same id the POI toggles write to; only the first match is changed.
	 */
	public void setPoiFavoriteById(long id, boolean favorite) {
		for (ListItem listItem: items) {
			if (!(listItem.getValue() instanceof Poi))
				continue;

			Poi poi = (Poi)listItem.getValue();
			if (poi.getId() == id) {
				poi.setFavorite(favorite);
				super.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the list entries, not from the objects they hold.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ListItem item = items.get(position);

		if (view != null) {
			ListItemHolder holder = (ListItemHolder)view.getTag();
			// A passed-in view is kept only if its tag holder passes both checks below; otherwise
			// view becomes null and a new layout is inflated.
			if (!(holder instanceof HeaderHolder) || (holder.itemId != item.getId())) {
				holder = null;
				view = null;
			}

			if (!(holder instanceof NoFavoritesHolder) || (holder.itemId != item.getId()))
				view = null;
		}

		if (item.isSelectable()) {
			HeaderHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_header, null);
				holder = new HeaderHolder();
				holder.itemId = item.getId();
				holder.titleText = (TextView)view.findViewById(R.id.txtName);
				view.setTag(holder);
			} else
				holder = (HeaderHolder)view.getTag();

			holder.titleText.setText(item.getLabel());
		} else if (item.isHeader()) {
			NoFavoritesHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_no_favorites, null);
				holder = new NoFavoritesHolder();
				holder.itemId = item.getId();
				holder.titleText = (TextView)view.findViewById(R.id.txtTitle);
				view.setTag(holder);
			} else
				holder = (NoFavoritesHolder)view.getTag();

			holder.titleText.setText(item.getLabel());
		} else if (item.getValue() instanceof Poi)
			view = bindPoiView(position, view, (Poi)item.getValue());
		else if (item.getValue() instanceof Track)
			view = bindTrackView(position, view, (Track)item.getValue());
		else if (item.getValue() instanceof WayPoint)
			view = bindWayPointView(position, view, (WayPoint)item.getValue());
		else if (item.getValue() instanceof Adventure)
			view = bindAdventureView(position, view, (Adventure)item.getValue());
		else if (item.getValue() instanceof Route)
			view = bindRouteView(position, view, (Route)item.getValue());

		// If a value matches none of the listed types, the view as set above is returned.
		return view;
	}
}

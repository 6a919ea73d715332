/*
 * Feeds an expandable list in which each group is a POI category from PoiGroups and each child is
 * one Poi of that group. Setters for the current location, bearing offset and sort order update
 * shared state in the groups or the adapter and then redraw. getChildView uses that state to draw
 * a colored bearing arrow and a distance for each POI. Favorite, locate and download actions are
 * reported to a single PoiListener, which must be set before favorite taps change anything.
 * Tapping a group's visibility icon toggles the group in PoiGroups and then asks ActivityMap to
 * refresh its POI overlay.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiGroup;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class PoiListAdapter extends BaseExpandableListAdapter {
    private PoiGroups groups;
    private Context context;
    private LayoutInflater inflater;
    private PoiListener listener;
    private String addFavoriteText;
    private String removeFavoriteText;
    private String showOnMapText;
    /**
     * Degrees subtracted from every POI bearing before its arrow is rotated.
     */
    private float bearingOffset;
    /**
     * Null until setCurrentLocation is given a location; while null, every arrow and distance is
     * hidden.
     */
    private TrackPoint currentLocation;

    public PoiListAdapter(Context context, PoiGroups groups) {
        super();
        this.groups = groups;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.addFavoriteText = context.getString(R.string.action_favorites_add);
        this.removeFavoriteText = context.getString(R.string.action_favorites_remove);
        this.showOnMapText = context.getString(R.string.action_show_to_map);
    }

    /**
     * Receives the list's user actions; the adapter only adjusts its own display state around
     * these calls.
     */
    public interface PoiListener {
        void onFavoriteAdded(long itemId);
        void onPoiLocate(Poi item);
        void onFavoriteRemoved(long itemId);
        void onDownloadInfo(String tilesInfo);
    }

    private class PoiViewHolder {
        public long poiId;
        public TextView nameView;
        public TextView distanceView;
        public ImageView typeIcon;
        public ImageView bearingIcon;
        public ImageView menuButton;
        public ImageView favoriteButton;
        public ImageView infoButton;
    }

    private class GroupViewHolder {
        public int groupId;
        public ImageView expandIcon;
        public TextView nameView;
        public ImageView colorIcon;
        public ImageView visibilityIcon;
    }


    /**
     * Used by the layout without a popup menu: the favorite tap picks add or remove from the
     * item's current flag.
     */
    private void toggleFavorite(Poi item) {
        if (item.isFavorite()) {
            removeFavorite(item);
        }
        else {
            addFavorite(item);
        }
    }

    private void onDownloadChanged(PoiGroup group) {
        // PoiGroups toggles the group's selection and returns a bounding box, which may be null.
        GeoBoundingBox box = this.groups.toggleGroup(group);

        super.notifyDataSetChanged();

        // The flag is read after toggling, so download info goes out only when the group has just
        // become selected; a null box is reported as an empty string.
        if (group.isSelected()) {  // Just changed
            String tilesInfo = box == null ? "" : box.toString();
            notifyDownloadInfo(tilesInfo);
        }

        // Any exception from the overlay update is swallowed, so a toggle in the list never fails
        // because of the map screen.
        try {
            ActivityMap.updatePoiOverlay();
        }
        catch (Exception ignored) {}
    }

    private void notifyDownloadInfo(String tilesInfo) {
        if (this.listener != null) {
            this.listener.onDownloadInfo(tilesInfo);
        }
    }

    /**
     * The listener is told first, then the local flag is inverted rather than set to true, and the
     * list redraws. Without a listener nothing changes, not even the flag.
     */
    private void addFavorite(Poi item) {
        if (this.listener != null) {
            this.listener.onFavoriteAdded(item.getId());
            item.setFavorite(!item.isFavorite());
            super.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors addFavorite: with a listener set, it reports the id, inverts the flag and redraws.
     */
    private void removeFavorite(Poi item) {
        if (this.listener != null) {
            this.listener.onFavoriteRemoved(item.getId());
            item.setFavorite(!item.isFavorite());
            super.notifyDataSetChanged();
        }
    }

    private void showOnMap(Poi item) {
        if (this.listener != null) {
            this.listener.onPoiLocate(item);
        }
    }

    public void setBearingOffset(float offset) {
        this.bearingOffset = offset;
        super.notifyDataSetChanged();
    }

    public void setListener(PoiListener listener) {
        this.listener = listener;
    }

    public void sortPois(Pois.SortOrder order) {
        this.groups.sortAll(order);
        super.notifyDataSetChanged();
    }

    /**
     * Distances are recomputed inside PoiGroups before the redraw, so getChildView reads values
     * for this location.
     */
    public void setCurrentLocation(TrackPoint location) {
        this.currentLocation = location;
        this.groups.updateDistances(this.currentLocation);
        super.notifyDataSetChanged();
    }

    /**
     * Walks the groups in order and stops at the first POI with this id through the labeled break,
     * so only that one is updated; with no match nothing redraws.
     */
    public void setPoiFavorite(Long poiId, boolean flag) {
        groupLoop:
        for (PoiGroup group: this.groups) {
            for (Poi item : group.getPois()) {
                if (item.getId() == poiId) {
                    item.setFavorite(flag);
                    super.notifyDataSetChanged();
                    break groupLoop;
                }
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getPois().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from the POIs themselves, while group ids are plain positions.
        return this.groups.get(groupPosition).getPois().get(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Poi item = this.groups.get(groupPosition).getPois().get(childPosition);

        PoiViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (PoiViewHolder) convertView.getTag();
            // A recycled row is kept only when its tag records the same POI id; otherwise a fresh
            // row is inflated.
            if (viewHolder == null || viewHolder.poiId != item.getId()) {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_poi, null);

            viewHolder = new PoiViewHolder();
            viewHolder.poiId = item.getId();
            viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.imgType);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.bearingIcon = (ImageView) convertView.findViewById(R.id.imgBearing);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.txtDistance);
            viewHolder.menuButton = (ImageView) convertView.findViewById(R.id.imgMenu);
            viewHolder.favoriteButton = (ImageView) convertView.findViewById(R.id.imgFavorite);
            viewHolder.infoButton = (ImageView) convertView.findViewById(R.id.imgInfo);

            // The inflated layout may or may not contain imgMenu. With it, actions go through a
            // popup menu; without it, separate favorite and info buttons are used, and the same
            // null check picks the variant again when binding below.
            if (viewHolder.menuButton != null) {
                viewHolder.menuButton.setBackgroundResource(R.drawable.button_background_transparent);
            }
            else {
                viewHolder.favoriteButton.setBackgroundResource(R.drawable.button_background_transparent);
                viewHolder.infoButton.setBackgroundResource(R.drawable.button_background_transparent);
            }
            convertView.setTag(viewHolder);
        }

        viewHolder.typeIcon.setImageResource(item.getIconResId());
        viewHolder.nameView.setText(item.getName());

        if (this.currentLocation == null) {
            viewHolder.bearingIcon.setVisibility(View.INVISIBLE);
            viewHolder.distanceView.setVisibility(View.INVISIBLE);
        }
        else {
            // Arrow color bands: above 100000 plain, above 50000 green, above 1000 blue, otherwise
            // red. For example, 750 gives a red arrow with kilometer text, and 300 a red arrow
            // with a plain number.
            float distance = item.getDistance();

            // Distance styles
            if (distance > 100000) {
                viewHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow);
            }
            else if (distance > 50000) {
                viewHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_green);
            }
            else if (distance > 1000) {
                viewHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_blue);
            }
            else {
                viewHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_red);
            }
            // Below 500 the raw distance goes through formatNumber; from 500 up it goes through
            // formatKilometers.
            if (distance < 500) {
                viewHolder.distanceView.setText(TrackingData.formatNumber(distance));
            }
            else {
                viewHolder.distanceView.setText(TrackingData.formatKilometers(distance));
            }
            viewHolder.distanceView.setVisibility(View.VISIBLE);

            // Rotation is bearing minus offset; for example, bearing 90 with offset 30 turns the
            // arrow to 60 degrees.
            viewHolder.bearingIcon.setRotation(item.getBearing() - this.bearingOffset);
            viewHolder.bearingIcon.setVisibility(View.VISIBLE);
        }

        if (viewHolder.menuButton != null) {
            viewHolder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            // The menu is rebuilt on every tap, so its entries follow the item's current favorite
            // and info state.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(PoiListAdapter.this.context, v);
                    // "Show on map" is offered only for POIs that have info.
                    if (item.hasInfo()) {
                        popup.getMenu().add(0, R.id.action_location_center, 0, PoiListAdapter.this.showOnMapText);
                    }
                    if (item.isFavorite()) {
                        popup.getMenu().add(0, R.id.action_favorites_remove, 0, PoiListAdapter.this.removeFavoriteText);
                    }
                    else {
                        popup.getMenu().add(0, R.id.action_favorites_add, 0, PoiListAdapter.this.addFavoriteText);
                    }
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item1) {
                            int itemId = item1.getItemId();
                            if (itemId == R.id.action_favorites_add) {
                                PoiListAdapter.this.addFavorite(item);
                            }
                            else if (itemId == R.id.action_favorites_remove) {
                                PoiListAdapter.this.removeFavorite(item);
                            }
                            else if (itemId == R.id.action_location_center) {
                                PoiListAdapter.this.showOnMap(item);
                            }
                            // Every menu click is reported as handled, including ids not matched
                            // above.
                            return true;
                        }
                    });
                }
            });
        }
        else {
            // The menu-less layout uses the larger favorite icons.
            viewHolder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoiListAdapter.this.toggleFavorite(item);
                }
            });

            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoiListAdapter.this.showOnMap(item);
                }
            });
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int i) {
        return this.groups.get(i).getPois().size();
    }

    @Override
    public Object getGroup(int i) {
        return this.groups.get(i);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int i) {
        // Positions serve as ids, in line with hasStableIds returning false.
        return i;
    }

    @Override
    public View getGroupView(int i, boolean isExpanded, View convertView, ViewGroup parent) {
        final PoiGroup group = this.groups.get(i);

        GroupViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (GroupViewHolder) convertView.getTag();
            // Group rows are reused only for the same category id, which keeps the click listener
            // set at inflation tied to a group of that category.
            if (viewHolder == null || viewHolder.groupId != group.getCategoryId()) {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_header_poi, null);

            viewHolder = new GroupViewHolder();
            viewHolder.groupId = group.getCategoryId();
            viewHolder.expandIcon = (ImageView) convertView.findViewById(R.id.imgExpand);
            viewHolder.colorIcon = (ImageView) convertView.findViewById(R.id.imgColor);
            viewHolder.visibilityIcon = (ImageView) convertView.findViewById(R.id.imgView);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            convertView.setTag(viewHolder);

            // Set once per inflated row rather than on every bind, relying on the category-id
            // check above.
            viewHolder.visibilityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoiListAdapter.this.onDownloadChanged(group);
                }
            });
        }


        viewHolder.nameView.setText(group.getLabel(this.context));
        viewHolder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
        // The eye icon shows the selection flag that onDownloadChanged toggles.
        viewHolder.visibilityIcon.setImageResource(group.isSelected() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);

        // Category image or icon
        if (group.isBuiltIn()) {
            // Built-in categories get a solid background from getIndex(), passed directly as a
            // color value. Other categories get an icon, and a resource id of 0 leaves the view
            // unchanged.
            viewHolder.colorIcon.setBackgroundColor(group.getIndex());
        }
        else {
            int iconId = group.getIconResId(this.context);
            if (iconId != 0) {
                viewHolder.colorIcon.setImageResource(iconId);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }
}

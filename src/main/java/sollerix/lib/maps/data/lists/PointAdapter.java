/*
 * Adapts a WayPointList into ListView rows that show each point's symbol icon, name, comment,
 * visibility, checked and favorite state through a cached view holder. Visibility and check clicks
 * go to a PointActionListener, and the adapter refreshes after the listener has handled them.
 * Favorite changes are handled here instead: the point's flag is flipped and written to the
 * wpoints table, then the list is refreshed. A row shows either separate info and favorite buttons
 * or, when the inflated layout has a menu icon, a popup menu offering center and add or remove
 * favorite.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPointList;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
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

public class PointAdapter extends BaseAdapter {
    /**
     * Optional callback target; while it is null the notify methods do nothing and do not refresh
     * the list.
     */
    private PointActionListener listener;
    private LayoutInflater inflater;
    private WayPointList points;
    private Context context;
    /**
     * Set up with zero fraction digits and used only in debug builds to print the point id in its
     * row.
     */
    private NumberFormat numberFormat;
    private WayPointIcons iconMapper;
    /**
     * The three action labels are read from resources once here so that each popup menu can reuse
     * them.
     */
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String infoLabel;

    public PointAdapter(Context context, WayPointList points) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Uses the device's default locale, so the debug id follows local digit grouping; for
        // example 12345 may appear as "12,345" under a US locale.
        this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        infoLabel = context.getString(R.string.action_info);
        this.points = points;
        this.iconMapper = new WayPointIcons(context);
    }

    /**
     * Flips the flag in memory first so the SQL writes the new state; a point with favorite false
     * becomes true, and the statement sets favorite = 1 for its id. A writable database is opened
     * for each call and closed afterwards, and the refresh redraws the star icon.
     */
    private void toggleFavorite(WayPoint point) {
        point.setFavorite(!point.isFavorite());
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL(new StringBuilder().append("update wpoints set favorite = ")
                .append(point.isFavorite() ? "1" : "0").append(" where ")
                .append(BaseColumns._ID).append(" = ").append(point.getId()).toString());
        db.close();
        notifyDataSetChanged();
    }

    /**
     * Only forwards the point and its list position; nothing changes locally, so no refresh
     * follows.
     */
    private void notifyCenter(WayPoint point, int index) {
        if (this.listener != null) {
            this.listener.onPointCenter(point, index);
        }
    }

    /**
     * The listener is expected to change the point's checked state, so the list is refreshed only
     * after a listener has actually run.
     */
    private void notifyChecked(WayPoint point) {
        if (this.listener != null) {
            this.listener.onPointChecked(point);
            notifyDataSetChanged();
        }
    }

    private void notifyVisibility(WayPoint point) {
        if (this.listener != null) {
            this.listener.onPointVisibility(point);
            notifyDataSetChanged();
        }
    }

    public WayPointList getPoints() {
        return this.points;
    }

    /**
     * Removes a point item from the adapter.
     *
     * @param pointId The id of the point to remove.
     */
    public void removePoint(long pointId) {
        // Linear scan for the first point with a matching id; if several share the id, only the
        // first is removed. When nothing matches, the index stays -1 and neither the list nor the
        // view changes.
        int itemIndex = -1;
        for (int itemCount = 0; itemCount < this.points.size(); ++itemCount) {
            if (this.points.get(itemCount).getId() == pointId) {
                itemIndex = itemCount;
                break;
            }
        }
        if (itemIndex >= 0) {
            this.points.remove(itemIndex);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Set a point item action listener.
     *
     * @param listener A point item action listener.
     */
    public void setListener(PointActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.points.size();
    }

    @Override
    public Object getItem(int position) {
        return this.points.get(position);
    }

    /**
     * Row ids are the points' database ids, so the ListView identifies rows by point and not by
     * position.
     */
    @Override
    public long getItemId(int position) {
        return this.points.get(position).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final WayPoint point = this.points.get(position);
        PointViewHolder holder = null;
        // A recycled row is kept only if its holder was built for this same point id; otherwise it
        // is dropped and a fresh row is inflated below.
        if (view != null) {
            holder = (PointViewHolder) view.getTag();
            if (holder.pointId != point.getId()) {
                holder = null;
                view = null;
            }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_point, null);
            holder = new PointViewHolder();
            holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);
            holder.commentView = (TextView) view.findViewById(R.id.txtComment);
            holder.checkedIcon = (ImageView) view.findViewById(R.id.imgChecked);
            holder.visibleIcon = (ImageView) view.findViewById(R.id.imgView);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            holder.menuIcon = (ImageView) view.findViewById(R.id.imgMenu);
            holder.infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
            // The id text view is looked up only in debug builds, and the write at the end of this
            // method checks the same flag before using it.
            if (DebugConfig.isDebug()) {
                holder.idView = (TextView) view.findViewById(R.id.txtId);
            }
            // Records which point this holder belongs to, so the reuse check above can compare it
            // with the next point bound to this row.
            holder.pointId = point.getId();
            view.setTag(holder);
        }
        // A result of 0 leaves the type icon unchanged, so a symbol that maps to no drawable keeps
        // whatever image the row already shows.
        int res = this.iconMapper.getDrawableId(point.getSymbol());
        if (res != 0) {
            holder.typeIcon.setImageResource(res);
        }
        holder.nameView.setText(point.getName());
        holder.commentView.setText(point.getComment());
        holder.visibleIcon.setImageResource(point.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        // Listeners are attached again on every bind so that each one captures this call's point
        // and position.
        holder.visibleIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyVisibility(point);
            }
        });

        holder.checkedIcon.setImageResource(point.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        holder.checkedIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyChecked(point);
            }
        });

        holder.favoriteIcon.setImageResource(point.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        // The layout variant decides how actions are reached: without a menu icon, the info and
        // favorite icons act directly.
        if (holder.menuIcon == null) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyCenter(point, position);
                }
            });
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleFavorite(point);
                }
            });
        } else {
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final View tmpView = v;
                    // The menu is built fresh on each click, so the favorite entry matches the
                    // point's state at that moment.
                    PopupMenu popmen = new PopupMenu(context, tmpView);
                    popmen.getMenu().add(0, R.id.action_location_center, 0, infoLabel);
                    if (point.isFavorite()) {
                        popmen.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
                    } else {
                        popmen.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);
                    }
                    popmen.show();
                    // The item listener is attached right after show, before the user can pick an
                    // entry.
                    popmen.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int result = item.getItemId();
                            // Add and remove both call the same toggle, because the menu shows
                            // only the entry that matches the current state.
                            if (result == R.id.action_favorites_add) {
                                toggleFavorite(point);
                            } else if (result == R.id.action_favorites_remove) {
                                toggleFavorite(point);
                            } else if (result == R.id.action_location_center) {
                                notifyCenter(point, position);
                            }
                            // Returning true marks the menu click as handled for every item.
                            return true;
                        }
                    });
                }
            });
        }
        if (DebugConfig.isDebug()) {
            holder.idView.setText(this.numberFormat.format(point.getId()));
        }
        return view;
    }

    /**
     * Callbacks for row actions that the adapter cannot complete itself; centering receives the
     * row position as well.
     */
    public interface PointActionListener {
        /**
         * Notifies the listener that the center action was chosen for a point.
         *
         * @param point The selected way point.
         * @param index The index of the selected way point.
         */
        void onPointCenter(WayPoint point, int index);

        /**
         * Notifies the listener that the check button of the point was clicked.
         *
         * @param point The clicked way point.
         */
        void onPointChecked(WayPoint point);

        /**
         * Notifies the listener that the visibility button of the point was clicked.
         *
         * @param point The clicked way point.
         */
        void onPointVisibility(WayPoint point);
    }

    /**
     * Caches a row's child views together with the id of the point it was built for.
     */
    private class PointViewHolder {
        public long pointId;
        public ImageView typeIcon;
        public TextView nameView;
        public TextView commentView;
        public ImageView checkedIcon;
        public ImageView visibleIcon;
        public ImageView favoriteIcon;
        public TextView idView;
        public ImageView menuIcon;
        public ImageView infoIcon;
    }
}

/*
 * Adapts a RouteList into ListView rows that show each route's type icon, name, color, length,
 * formatted duration, and its checked, visible and favorite state. Check and visibility clicks are
 * handled inside the adapter: checking toggles the route's flag, and visibility leaves the clicked
 * route as the only candidate for display. Favorite changes are written to the routes table, and
 * only centering is passed out to a RouteActionListener. Depending on the layout, centering and
 * favorites are reached either through separate icons or through a popup menu.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.TrackingData;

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

public class RouteAdapter extends BaseAdapter {
    private RouteActionListener listener;
    private LayoutInflater inflater;
    private RouteList routes;
    /**
     * Format string that takes minutes and then seconds, used only by formatDuration.
     */
    private String ascentTimeFormat;
    private Context context;
    private String addFavoriteLabel;
    private String removeFavoriteLabel;
    private String infoLabel;

    public RouteAdapter(Context context, RouteList routes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.routes = routes;
        this.ascentTimeFormat = context.getString(R.string.label_ascent_time);
        this.addFavoriteLabel = context.getString(R.string.action_favorites_add);
        this.removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        this.infoLabel = context.getString(R.string.action_info);
    }

    /**
     * Changes the checked flag only in memory; unlike favorites, no database row is updated here.
     */
    private void toggleShown(int position) {
        Route route = this.routes.get(position);
        route.toggleChecked();
        notifyDataSetChanged();
    }

    /**
     * Same pattern as for favorites elsewhere in this adapter: flip in memory, write 1 or 0 to the
     * routes row with this id, close the database, and refresh.
     */
    private void toggleFavorite(Route route) {
        route.setFavorite(!route.isFavorite());
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL(new StringBuilder().append("update routes set favorite = ")
                .append(route.isFavorite() ? "1" : "0").append(" where ")
                .append(BaseColumns._ID).append(" = ").append(route.getId()).toString());
        db.close();
        notifyDataSetChanged();
    }

    private void notifyCenter(Route route, int index) {
        if (this.listener != null) {
            this.listener.onRouteCenter(route, index);
        }
    }

    /**
     * Splits a total in seconds into whole minutes and the remaining seconds, without splitting
     * out hours; for example, 3725 gives minutes 62 and seconds 5.
     */
    private String formatDuration(long dur) {
        int seconds = (int) (dur % 60);
        int minutes = (int) (dur / 60);
        return String.format(this.ascentTimeFormat, minutes, seconds);
    }

    /**
     * Clears visibility on every route and then toggles the chosen one, so every other route ends
     * up not visible.
     */
    private void selectRoute(int position) {
        for (Route actroute : this.routes) {
            actroute.setVisible(false);
        }
        Route route = this.routes.get(position);
        route.toggleVisible();
        this.notifyDataSetChanged();
    }

    public RouteList getRoutes() {
        return this.routes;
    }

    /**
     * Removes a route item from the adapter.
     *
     * @param routeId The id of the route to remove.
     */
    public void removeRoute(long routeId) {
        // Locks the list itself, so this removal cannot interleave with other code that
        // synchronizes on the same list.
        synchronized (this.routes) {
            int index = -1;
            // The first route whose id matches is removed; if none matches, the index stays -1 and
            // the list is left as it is.
            for (int tmpIndex = 0; tmpIndex < this.routes.size(); ++tmpIndex) {
                if (this.routes.get(tmpIndex).getId() == routeId) {
                    index = tmpIndex;
                    break;
                }
            }
            if (index >= 0) {
                this.routes.remove(index);
                this.notifyDataSetChanged();
            }
        }
    }
    /**
     * Set a route item action listener.
     *
     * @param listener A route item action listener.
     */
    public void setListener(RouteActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.routes.size();
    }

    @Override
    public Object getItem(int position) {
        return this.routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.routes.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Route route = this.routes.get(position);
        RouteViewHolder holder = null;
        View view = convertView;
        // A recycled row is kept only when it carries a holder for the same route id; a different
        // id discards both the holder and the view.
        if (view != null) {
            holder = (RouteViewHolder) view.getTag();
            if (holder != null && holder.routeId != route.getId()) {
                holder = null;
                view = null;
            }
        }
        // A row is rebuilt when there is no view to reuse or when the reused view has no holder
        // tag.
        if (view == null || view.getTag() == null) {
            view = this.inflater.inflate(R.layout.list_item_route_full, null);
            holder = new RouteViewHolder();
            holder.routeId = route.getId();
            holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);
            holder.lengthView = (TextView) view.findViewById(R.id.txtLength);
            holder.timeView = (TextView) view.findViewById(R.id.txtTime);
            holder.checkedIcon = (ImageView) view.findViewById(R.id.imgChecked);
            holder.visibleIcon = (ImageView) view.findViewById(R.id.imgView);
            holder.colorIcon = (ImageView) view.findViewById(R.id.imgColor);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            holder.menuIcon = (ImageView) view.findViewById(R.id.imgMenu);
            holder.infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
        }
        // The type icon is set as a background drawable taken from the route's type, not as the
        // image content.
        holder.typeIcon.setBackgroundResource(route.getType().getIconRes());
        holder.nameView.setText(route.getName());
        holder.colorIcon.setBackgroundColor(route.getColor());
        holder.lengthView.setText(TrackingData.formatDistanceLine(route.getLength()));
        // Duration is cast to whole seconds before formatting, so any fractional part is dropped.
        holder.timeView.setText(this.formatDuration((long) route.getDuration()));
        holder.checkedIcon.setImageResource(route.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        // The click handler captures the position and looks the route up again when clicked, so it
        // acts on whatever route is at that index at that time.
        holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShown(position);
            }
        });

        holder.visibleIcon.setImageResource(route.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.visibleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRoute(position);
            }
        });

        holder.favoriteIcon.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        // Without a menu icon in the layout, the info and favorite icons act directly; otherwise
        // everything goes through the popup menu.
        if (holder.menuIcon == null) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyCenter(route, position);
                }
            });
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(route);
                }
            });
        } else {
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The menu is built on each click so the favorite entry reflects the route's
                    // current state.
                    PopupMenu popmen = new PopupMenu(context, v);
                    popmen.getMenu().add(0, R.id.action_location_center, 0, infoLabel);
                    if (route.isFavorite()) {
                        popmen.getMenu().add(0, R.id.action_favorites_remove, 0, removeFavoriteLabel);
                    } else {
                        popmen.getMenu().add(0, R.id.action_favorites_add, 0, addFavoriteLabel);
                    }
                    popmen.show();
                    popmen.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int actionId = item.getItemId();
                            // Add and remove both toggle, since only the entry matching the
                            // current state is ever shown.
                            if (actionId == R.id.action_favorites_add) {
                                toggleFavorite(route);
                            } else if (actionId == R.id.action_favorites_remove) {
                                toggleFavorite(route);
                            } else if (actionId == R.id.action_location_center) {
                                notifyCenter(route, position);
                            }
                            return true;
                        }
                    });
                }
            });
        }
        return view;
    }

    /**
     * Notification callbacks for data list actions.
     */
    public interface RouteActionListener {
        void onRouteCenter(Route route, int index);
    }

    /**
     * Caches a row's child views along with the id of the route they display.
     */
    private class RouteViewHolder {
        long routeId;
        ImageView typeIcon;
        TextView nameView;
        TextView lengthView;
        TextView timeView;
        ImageView checkedIcon;
        ImageView visibleIcon;
        ImageView colorIcon;
        ImageView favoriteIcon;
        ImageView menuIcon;
        ImageView infoIcon;
    }
}

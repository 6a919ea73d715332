/*
 * Shows a RouteList as list rows for route choice, each with the route type's icon, title and
 * color, its formatted length and its duration. getItem returns the Route itself, which
 * RouteDialogFragment casts and fetches, and item ids are simply positions.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteListAdapter extends BaseAdapter {
    /**
     * Row widgets cached together with the position they were built for.
     */
    private class ViewHolder {
        int       position;
        ImageView icon;
        TextView  name;
        TextView  length;
        TextView  time;
    }

    private LayoutInflater inflater;

    private RouteList routes;

    /**
     * Format from label_ascent_time, filled with minutes and then seconds.
     */
    private String    durationFormat;

    public RouteListAdapter(Context context, RouteList routeList) {
        inflater = LayoutInflater.from(context);
        routes = routeList;

        durationFormat = context.getString(R.string.label_ascent_time);
    }

    private String formatDuration(long seconds) {
        // Example: 3725 seconds gives minutes 62 and secs 5; minutes are not folded into hours.
        int secs = (int) (seconds % 60);
        int minutes = (int) (seconds / 60);

        return String.format(durationFormat, minutes, secs);
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route route = routes.get(position);
        View convertView1 = convertView;
        ViewHolder holder = null;

        if (convertView1 != null) {
            holder = (ViewHolder) convertView1.getTag();

            // A recycled row is reused only when its tag is a ViewHolder built for this same
            // position; otherwise a fresh row is inflated.
            if (holder == null || holder.position != position) {
                convertView1 = null;
                holder = null;
            }
        }

        if (convertView1 == null) {
            convertView1 = inflater.inflate(R.layout.list_item_route, null);

            holder = new ViewHolder();

            holder.position = position;
            holder.icon = (ImageView) convertView1.findViewById(R.id.imgType);
            holder.name = (TextView) convertView1.findViewById(R.id.txtName);
            holder.length = (TextView) convertView1.findViewById(R.id.txtLength);
            holder.time = (TextView) convertView1.findViewById(R.id.txtTime);
        }

        holder.icon.setBackgroundResource(route.getType().getIconRes());
        holder.name.setText(route.getType().getTitleRes());
        holder.name.setTextColor(route.getType().getColor());
        holder.length.setText(TrackingData.formatDistanceLine(route.getLength()));

        holder.time.setText(formatDuration(route.getDuration()));

        return convertView1;
    }

}

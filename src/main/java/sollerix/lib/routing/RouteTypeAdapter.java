/*
 * Offers a fixed choice of three route types, Fastest, Shortest and Hiking, as list rows with
 * icon, title and color. getItem returns the RouteType, which RouteDialogFragment passes to the
 * new Route it builds for non-SolleRix sources.
 */
package sollerix.lib.routing;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteTypeAdapter extends BaseAdapter {
    private class ViewHolder {
        int       position;
        ImageView icon;
        TextView  name;
    }

    private LayoutInflater inflater;

    private Route.RouteType[] types;

    public RouteTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Array order defines which type each list position stands for; downloadRoute relies on
        // getItem(position) matching the row the user tapped.
        types = new Route.RouteType[3];

        types[0] = Route.RouteType.Fastest;
        types[1] = Route.RouteType.Shortest;
        types[2] = Route.RouteType.Hiking;
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public Object getItem(int position) {
        return types[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route.RouteType type = types[position];
        View convertView1 = convertView;
        ViewHolder holder = null;

        if (convertView1 != null) {
            holder = (ViewHolder) convertView1.getTag();

            // A recycled row is reused only when its tag is a ViewHolder for this same position;
            // otherwise a new row is inflated.
            if (holder == null || holder.position != position) {
                convertView1 = null;
                holder = null;
            }
        }

        if (convertView1 == null) {
            convertView1 = inflater.inflate(R.layout.list_item_route_simple, null);

            holder = new ViewHolder();

            holder.position = position;
            holder.icon = (ImageView) convertView1.findViewById(R.id.imgType);
            holder.name = (TextView) convertView1.findViewById(R.id.txtName);
        }

        holder.icon.setBackgroundResource(type.getIconRes());
        holder.name.setText(type.getTitleRes());
        holder.name.setTextColor(type.getColor());

        return convertView1;
    }

}

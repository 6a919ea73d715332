/*
 * Supplies waypoint icons to a spinner or list, one row per entry of WayPointIcons, showing each
 * icon's image and name. getIconPosition maps an icon id to its row, so a selector can be preset
 * from a stored id. Each row carries a holder tag, and a recycled row is kept only when the
 * holder's pointId matches the id of the icon at the requested position.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class WayPointIconAdapter extends BaseAdapter implements SpinnerAdapter
{
    private LayoutInflater inflater;
    private WayPointIcons icons;

    public WayPointIconAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);

        icons = new WayPointIcons(context);
    }

    /**
     * Ids not in the list give position 0, the same position as the first icon.
     */
    public int getIconPosition(int iconId)
    {
        return icons.indexOfId(iconId);
    }

    @Override
    public int getCount()
    {
        return icons.size();
    }

    @Override
    public Object getItem(int i)
    {
        return icons.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Row ids are icon ids, not positions.
        return icons.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        IconViewHolder holder = null;
        View view = convertView;

        WayPointIcon icon = icons.get(position);

        if (convertView != null)
        {
            // The view will be used another time
            // direct access on following views is possible

            holder = (IconViewHolder)convertView.getTag();

            if (holder.pointId != icon.getId())
            {
                // The view has been initialized from another icon
                // More initialization is necessary
                holder = null;
                view = null;
            }
        }

        if (view == null)
        {
            // The view was not initialized

            view = inflater.inflate(R.layout.list_item_point_ico, null);

            holder = new IconViewHolder();

            holder.iconView = (ImageView) view.findViewById(R.id.imgType);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);

            view.setTag(holder);
        }

        holder.iconView.setImageResource(icon.getIconResId());
        holder.nameView.setText(icon.getName());

        return view;
    }

    /**
     * Keeps the row's child views so repeated binding skips the lookups; pointId is the value the
     * reuse check compares.
     */
    private class IconViewHolder
    {
        public long pointId;
        public ImageView iconView;
        public TextView nameView;
    }
}

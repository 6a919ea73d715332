/*
 * Builds spinner rows for MenuEntry items, showing each entry's icon and title, and keeps a
 * selected position that callers set and read.
 */
package sollerix.lib.drawer;

import sollerix.lib.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SelectableItemList extends ItemList {

    /**
     * Only stored here. getView does not use it.
     */
    public int selectedPosition = 0;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(LayoutInflater inflater, int i, View v, ViewGroup parent) {
        // ArrayList.get throws for a position outside the list, unlike the adapter's getItem.
        MenuEntry item = get(i);

        // A recycled view keeps its layout and background, and only the icon and title are
        // rebound.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_nav_tracking_item, null);
            v.setBackgroundResource(R.drawable.listview_selector);
        }

        ((ImageView) v.findViewById(R.id.imgMenu)).setImageResource(item.getIconRes());
        ((TextView) v.findViewById(R.id.txtTitle)).setText(item.getTitle());

        return v;
    }

    public void setSelectedPosition(final int position) {
        selectedPosition = position;
    }
}

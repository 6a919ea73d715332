/*
 * Adapts a list of ListItem rows for an AdapterView, passing id lookup and view creation to each
 * row along with the context given at construction.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ListItem> items;

    public ListItemAdapter(final Context context, final ArrayList<ListItem> items, final boolean summary) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The caller's list is kept by reference, so its current size is read on each call.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return items.get(position).getView(context, position, view, parent);
    }
}

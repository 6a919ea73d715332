/*
 * Adapts an ItemList to a Spinner. Counts and ids come from the list, and each row view is built
 * by the list's own getView using one inflater made from the given context.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class ItemListSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private LayoutInflater inflater;
    /**
     * The list is held, not copied, so changes to it appear after notifyDataSetChanged.
     */
    private ItemList items;

    public ItemListSpinnerAdapter(final Context context, final ItemList items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Any failure in get, such as an index out of range, gives null instead of an exception.
        try {
            return items.get(i);
        } catch (Exception x) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // An out-of-range position gives id 0.
        return (i >= 0 && i < items.size())
                ? items.get(i).getId()
                : 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        // getDropDownView is not overridden, so BaseAdapter's default builds drop-down rows
        // through this same method.
        return items.getView(inflater, i, v, parent);
    }
}

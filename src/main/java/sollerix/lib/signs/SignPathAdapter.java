/*
 * Backs a checkbox list of all sign paths and keeps track of which are selected. The constructor
 * loads every path and checks those named in the given strings. toggle flips one row,
 * getSelectedPaths joins the checked rows into text, and reload refreshes from the database while
 * keeping the selection.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

public class SignPathAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private SignPathList paths;

    public SignPathAdapter(Context context, String[] selected) {
        this.inflater = LayoutInflater.from(context);
        this.paths = new SignPathList();
        markSelected(selected);
    }

    /**
     * Matching is by exact text after trimming, so " 12b" checks path 12b; names with no matching
     * path are ignored, and a null array checks nothing.
     */
    private void markSelected(final String[] selected) {
        if (selected != null) {
            for (String value : selected) {
                value = value.trim();
                for (SignPath path : this.paths)
                    if (path.getPath().equals(value))
                        path.setChecked(true);
            }
        }
    }

    /**
     * Checked paths in list order, joined by commas, such as "3,12b"; an empty string when none
     * are checked.
     */
    public String getSelectedPaths() {
        String result = "";
        for (SignPath path : paths)
            if (path.isChecked()) {
                if (result.length() > 0)
                    result = result + ",";
                result = result + path.getPath();
            }
        return result;
    }

    public void toggle(int position) {
        this.paths.get(position).toggle();
        super.notifyDataSetChanged();
    }

    /**
     * Keeps the current selection across a database refresh and also checks the path with the
     * given id; 0 adds none. An empty selection splits into a single empty string, which normally
     * matches no path.
     */
    public String[] reload(long id) {
        String[] selected = getSelectedPaths().split(",");
        paths.reload();
        markSelected(selected);

        if (id != 0) {
            for (SignPath path : paths)
                if (path.getId() == id) {
                    path.setChecked(true);
                    break;
                }
        }

        super.notifyDataSetChanged();
        return getSelectedPaths().split(",");
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int i) {
        return paths.get(i);
    }

    @Override
    public long getItemId(int i) {
        return paths.get(i).getId();
    }

    // viewholder

    private class ViewHolder {
        public long id;
        public CheckBox checkBox;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final SignPath path = paths.get(i);
        ViewHolder holder = null;

        View view = convertView;

        // A recycled view is reused only if it was built for the same path id; otherwise a new one
        // is inflated.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
            if (holder.id != path.getId())
                view = null;
        }
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_sign_path, null);
            holder = new ViewHolder();
            holder.id = path.getId();
            holder.checkBox = (CheckBox) view.findViewById(R.id.chkPath);
            view.setTag(holder);
        }

        holder.checkBox.setChecked(path.isChecked());
        holder.checkBox.setText(path.getPath());
        return view;
    }

}

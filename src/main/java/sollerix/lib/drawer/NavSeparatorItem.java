/*
 * Describes a titled separator row in the drawer list. Its title is resolved from a string
 * resource and rebound to the row's text view on every getView call.
 */
package sollerix.lib.drawer;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NavSeparatorItem extends ListItem {

    private final int layoutRes = R.layout.list_item_nav_sep;
    private String title = "";
    private TextView titleView;
    /**
     * This field is initialized before the constructor body runs, so setTitleRes in the
     * constructor can resolve the string.
     */
    private Context context = AppBase.getAppContext();

    public NavSeparatorItem(final int titleStringRes) {
        setTitleRes(titleStringRes);
    }

    @Override
    public long getItemId() {
        // Every separator reports the same action_sep id, as do spinner rows.
        return R.id.action_sep;
    }

    @Override
    public View getView(Context context, int position, View view, ViewGroup parent) {
        this.context = context;
        if (null == view || view.getId() != layoutRes) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
        }
        // This runs for reused views too, so a recycled row always shows this item's title.
        titleView = (TextView) view.findViewById(R.id.txtTitle);
        setTitle(title);

        return view;
    }

    public void setTitleRes(final int titleResId) {
        setTitle(context.getString(titleResId));
    }

    public void setTitle(final String title) {
        this.title = null == title ? "" : title.trim();
        if (null != titleView)
            titleView.setText(this.title);
    }
}

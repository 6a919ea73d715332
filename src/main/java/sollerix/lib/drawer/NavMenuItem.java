/*
 * Describes one drawer menu row with an id, an optional icon, a title and an optional description,
 * and binds them into an inflated layout. Setters store their values and, once a view has been
 * built, also push them into the cached child views. The description view is hidden whenever its
 * text is empty.
 */
package sollerix.lib.drawer;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NavMenuItem extends ListItem {

    private int id, layoutRes = R.layout.list_item_nav_menu, iconRes = 0, defaultLayoutRes = layoutRes;
    private String title = "", description = "";

    /**
     * Integer.MAX_VALUE means no color was set, so the layout's own text color stays.
     */
    private int titleColor = Integer.MAX_VALUE, descriptionColor = Integer.MAX_VALUE;
    private TextView titleView, descriptionView;
    private ImageView icon;

    private Context context;

    public NavMenuItem(final int id, final int iconRes, final int titleStringRes) {
        this(id, iconRes, titleStringRes, 0);
    }

    public NavMenuItem(final int id, final int iconRes, final int titleStringRes, final int descriptionRes) {
        super();
        // The context must be set before the setters below, because they resolve string resources
        // through it.
        context = AppBase.getAppContext();
        this.id = id;
        setIconRes(iconRes);
        setTitleRes(titleStringRes);
        setDescriptionRes(descriptionRes);
    }

    /**
     * Takes literal text and a custom layout, and leaves the icon unset and the description empty,
     * so the description stays hidden.
     */
    public NavMenuItem(final int id, final String title, final int layoutRes) {
        context = AppBase.getAppContext();
        this.id = id;
        this.title = null != title ? title : "";
        this.layoutRes = layoutRes;
    }

    private void updateDescription() {
        if (null != descriptionView) {
            if (description.length() == 0)
                descriptionView.setVisibility(View.GONE);
            else {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public long getItemId() {
        return id;
    }

    @Override
    public View getView(final Context context, int position, View view, ViewGroup parent) {
        // Later setTitleRes calls resolve strings through this caller context.
        this.context = context;
        // A recycled view is reused unchanged only when its id equals the layout resource id. Any
        // other view, or none, causes a fresh inflate that rebinds the cached child views and
        // colors.
        if (null == view || view.getId() != layoutRes) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
            view.setBackgroundResource(R.drawable.listview_selector);
            icon = (ImageView) view.findViewById(R.id.imgMenu);
            if (0 != iconRes) {
                icon.setImageResource(iconRes);
            }
            titleView = (TextView) view.findViewById(R.id.txtTitle);
            titleView.setText(title);
            descriptionView = (TextView) view.findViewById(R.id.txtDescription);
            if (Integer.MAX_VALUE != titleColor)
                titleView.setTextColor(titleColor);
            if (Integer.MAX_VALUE != descriptionColor)
                descriptionView.setTextColor(descriptionColor);

            updateDescription();
        }

        return view;
    }

    public void setIconRes(final int iconResId) {
        iconRes = iconResId;
        if (null != icon)
            icon.setImageResource(iconRes);
    }

    public void setTitle(final String title) {
        // Null becomes empty text and surrounding spaces are trimmed, so " Home " shows as "Home".
        this.title = null == title ? "" : title.trim();
        if (null != titleView)
            titleView.setText(this.title);
    }

    public void setTitleRes(final int titleResId) {
        setTitle(context.getString(titleResId));
    }

    public void setDescription(final String description) {
        this.description = null == description ? "" : description.trim();
        updateDescription();
    }

    public void setDescriptionRes(final int descriptionResId) {
        // Resource id 0 means no description: the field is cleared, but a view already shown is
        // not updated.
        if (0 != descriptionResId)
            setDescription(context.getString(descriptionResId));
        else description = "";
    }
}

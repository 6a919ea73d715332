/*
 * Holds one bucket of POIs with its sort order, selection flag and a lazily resolved icon and
 * label. Built-in groups are keyed by a string resource. Category groups take their name, label
 * and icon from a CategoryInfo. Both setSortOrder and updateDistances re-sort the group's own Pois
 * list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

import java.util.Locale;

public class PoiGroup {
    private Pois pois;
    private String name = "";
    private String label = "";
    private Pois.SortOrder sortOrder = Pois.SortOrder.Category;

    private int titleResId;
    private int categoryId;

    /**
     * Resolves the drawable named iconFileName on first use and caches it. A lookup that throws or
     * finds nothing leaves 0, so the next call tries again.
     */
    public int getIconResId(Context context) {
        if (iconResId==0) {
            try {
                iconResId = context.getResources().getIdentifier(iconFileName, "drawable", context.getPackageName());
            } catch (Exception ignored) {
            }
        }
        return iconResId;
    }

    private String iconName;
    private String iconFileName;
    private int iconResId;

    private boolean selected;
    private boolean builtIn;
    private int index;

    public PoiGroup(int titleResId, int index) {
        this.titleResId = titleResId;
        this.index = index;
        // Built-in groups reuse the title resource id as their category id and keep an empty name.
        this.categoryId = titleResId ;
        this.builtIn = true;

        pois = new Pois();
    }

    public PoiGroup(CategoryInfo category, int categoryId) {
        this.name = category.getName();
        this.label = category.getLabel();
        this.iconName = category.getIcon().toLowerCase(Locale.getDefault());
        // The icon name is lower-cased with the default locale and prefixed; for example, an icon
        // "Beach" is looked up as ic_pois_beach.
        this.iconFileName = "ic_pois_" + iconName;

        this.categoryId = categoryId;
        this.builtIn = false;

        pois = new Pois();
    }

    public String getLabel(Context context) {
        // An empty label is filled once from titleResId and then cached; with a null context it
        // stays empty.
        if (label.length() == 0 && context!=null)
            label = context.getString(titleResId);
        return label;
    }

    public void setSortOrder(Pois.SortOrder sortBy) {
        this.sortOrder = sortBy;
        pois.sortBy(sortBy);
    }

    public void updateDistances(TrackPoint pos ){
        for (Poi poi : pois) {
            poi.computeBearingAndDistance(pos);
        }
        // Distances are recomputed before sorting, so a Distance order reflects the new position.
        pois.sortBy(sortOrder);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }




    public boolean isBuiltIn() {
        return builtIn;
    }

    public String getName() {
        return name;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getCategoryId() { return categoryId; }

    public boolean isSelected() {
        return selected;
    }

    public Pois getPois() {
        return pois;
    }

    public int getIndex() {
        return index;
    }
}

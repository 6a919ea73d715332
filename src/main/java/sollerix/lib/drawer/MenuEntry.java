/*
 * Immutable drawer entry whose title and icon are int resource ids resolved elsewhere; id is
 * stored as given and not checked for uniqueness.
 */
package sollerix.lib.drawer;

/**
 * An entry of an ItemList: id, title resource and icon resource
 */
public class MenuEntry {
    private int id;
    private int title;
    private int iconRes;

    public MenuEntry(int id, int title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}

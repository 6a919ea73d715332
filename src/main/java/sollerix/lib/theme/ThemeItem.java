/*
 * Holds one theme entry's id, category, slash path and string resource id; getKey joins category
 * and id for catalog lookups.
 */
package sollerix.lib.theme;

public class ThemeItem {
    private int id;
    private String category;
    private String path;
    private int resId;

    public ThemeItem(int _id, String _category, String _path, int _resId) {
        id = _id;
        category = _category;
        path = _path;
        resId = _resId;
    }

    public String getKey() {
        return category + "_" + id;
    }

}

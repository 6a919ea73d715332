package sollerix.lib.selection;

/**
 * One choice of a SelectionList: a code identifying it, with the string and drawable resources
 * that show it.
 */
public class SelectionItem {

    private int code;
    private int titleRes;
    private int iconRes;

    public SelectionItem(int code, int titleRes, int iconRes) {
        this.code = code;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}

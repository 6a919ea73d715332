/*
 * Menu entry used as a selection choice; all three values go unchanged to MenuEntry.
 */
package sollerix.lib.selection;

import sollerix.lib.drawer.MenuEntry;

/**
 * One choice of a SelectionList: a code identifying it, with the string and drawable resources
 * that show it.
 */
public class SelectionItem extends MenuEntry {

    public SelectionItem(int code, int titleRes, int iconRes) {
        super(code, titleRes, iconRes);
    }
}

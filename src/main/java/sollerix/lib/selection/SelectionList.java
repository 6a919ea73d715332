/*
 * Selectable item list that starts with nothing selected by setting the position to -1.
 */
package sollerix.lib.selection;

import sollerix.lib.drawer.SelectableItemList;

/**
 * Choices offered in a list, with the position of the one currently selected. -1 means none.
 */
public class SelectionList extends SelectableItemList {

    public SelectionList() {
        selectedPosition = -1;
    }
}

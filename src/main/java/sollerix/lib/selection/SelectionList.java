package sollerix.lib.selection;

import java.util.ArrayList;

/**
 * Choices offered in a list, with the position of the one currently selected. -1 means none.
 */
public class SelectionList extends ArrayList<SelectionItem> {

    private int selectedPosition = -1;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}

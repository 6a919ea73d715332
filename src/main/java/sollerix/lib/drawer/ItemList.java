/*
 * An abstract list of MenuEntry values whose subclasses build each row's View from an inflater and
 * a position.
 */
package sollerix.lib.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class ItemList extends ArrayList<MenuEntry> {

    public abstract View getView(LayoutInflater inflater, int position, View v, ViewGroup parent);
}

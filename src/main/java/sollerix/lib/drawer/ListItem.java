/*
 * A base for drawer rows: each row supplies an id and builds or reuses its own row View.
 */
package sollerix.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class ListItem {

    public abstract long getItemId();

    public abstract View getView(final Context context, final int pos, final View view, final ViewGroup parent);
}

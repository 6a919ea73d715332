package sollerix.lib.drawer;

import android.content.res.Configuration;
import android.view.MenuItem;

public interface DrawerController {

    /**
     * Syncs the state of the drawer indicator/affordance with the drawer.
     */
    void syncState();

    /**
     * Sets the listener for navigation drawers events.
     *
     * @param listener The new listener
     */
    void setListener(final Listener listener);

    /**
     * Handle any changes to the configuration of the device.
     *
     * @param newConfig The new, updated configuration
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * Sets the action bar subtitle.
     *
     * @param subtitle text to display
     */
    void setSubtitle(String subtitle);

    /**
     * The user selected a menu item, process it.
     *
     * @param item the selected menu item
     * @return true if the selection was processed
     */
    boolean onOptionsItemSelected(MenuItem item);

    /**
     * Prevents the NavDrawer from controlling the Action bar title/subtitle by default.
     */
    void disableTitleSwap();

    /**
     * Both callbacks get the drawer view's id. onMenuItemSelected fires once per open or close.
     * onMenuItemToggled fires on every slide step and again on close.
     */
    public interface Listener {

        void onMenuItemSelected(int itemId, boolean open);

        void onMenuItemToggled(int itemId, boolean opened);
    }
}

/*
 * Connects a DrawerLayout to the activity's framework action bar through the v7 toggle, and
 * reports drawer events to one DrawerController.Listener. While title swap is on, opening the
 * drawer saves the current title and subtitle and shows the short app name and an open-drawer
 * subtitle. Closing puts the saved pair back. setSubtitle also updates the saved copy, so a
 * subtitle set while the drawer is open is the one restored on close.
 */
package sollerix.lib.drawer;

import sollerix.lib.R;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

/**
 * Wraps the main part of the implementation of the Navigation Drawer pattern.
 */
public class AppCompatDrawerToggle extends ActionBarDrawerToggle implements DrawerController {

    private ActionBar actionBar;
    /**
     * These are the texts restored on close. They are captured at construction and again on each
     * open while title swap is on.
     */
    private CharSequence title, subtitle;
    /**
     * Starts true, and only disableTitleSwap clears it. If it is cleared while the drawer is open,
     * the close skips the restore and the drawer text stays.
     */
    private boolean titleSwapEnabled;
    private Listener listener;

    /**
     * Same as DrawerToggle but on the v7 toggle, which takes no drawer icon. getActionBar() must
     * be non-null here, since the title and subtitle are read at once.
     */
    public AppCompatDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        // One string resource serves as both the open and the close accessibility description.
        super(activity, drawerLayout, R.string.label_null, R.string.label_null);

        this.actionBar = activity.getActionBar();
        this.title = actionBar.getTitle();
        this.subtitle = actionBar.getSubtitle();
        titleSwapEnabled = true;
    }

    /**
     * Fires exactly once per open (true) and once per close (false). Slides report through
     * onMenuItemToggled instead.
     */
    private void notifyListener(final int viewId, final boolean opened) {
        if (null != listener)
            listener.onMenuItemSelected(viewId, opened);
    }

    @Override
    public void syncState() {
        super.syncState();
    }

    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerClosed(final View view) {
        if (titleSwapEnabled) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
        // The once-per-close event goes out before the toggled(false) event, so the listener sees
        // onMenuItemSelected first.
        notifyListener(view.getId(), false);
        if (null != listener)
            listener.onMenuItemToggled(view.getId(), false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The superclass call drives the indicator animation, so it must stay ahead of the
        // listener.
        super.onDrawerSlide(drawerView, slideOffset);
        // Any positive offset counts as open, so a half-open drawer reports true and only offset 0
        // reports false.
        if (null != listener)
            listener.onMenuItemToggled(drawerView.getId(), slideOffset > 0);
    }

    @Override
    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
        if (null != actionBar)
            actionBar.setSubtitle(subtitle);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void disableTitleSwap() {
        titleSwapEnabled = false;
    }

    @Override
    public void onDrawerOpened(final View view) {
        // The listener is told before the swap, so during the callback the bar still shows the
        // page title.
        notifyListener(view.getId(), true);
        if (titleSwapEnabled) {
            // Read fresh on each open, so a title changed while the drawer was closed is the one
            // restored.
            title = actionBar.getTitle();
            subtitle = actionBar.getSubtitle();
            actionBar.setTitle(R.string.app_name_short);
            actionBar.setSubtitle(R.string.drawer_open);
        }
    }
}

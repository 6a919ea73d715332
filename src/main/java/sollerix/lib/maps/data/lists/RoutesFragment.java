/*
 * Lists routes in a data page and keeps their checked flag in the routes table, following the same
 * load flow as the points page. loadData attaches the row click handler and starts LoadRoutesTask,
 * which builds a RouteAdapter from RouteList.loadAll off the UI thread and hands it to
 * applyAdapter on the UI thread. Check operations update each Route and then its row by _id, and
 * deleting a route removes both its routes row and its routepoints rows. Visibility is reported as
 * unsupported, and the visibility operations leave routes unchanged.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.RouteSettingsDialog;
import sollerix.lib.database.Databases;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

public class RoutesFragment extends BaseDataFragment implements RouteSettingsDialog.RouteSettingsListener, RouteAdapter.RouteActionListener {
    private RouteAdapter adapter;
    /**
     * Preference key for this list's saved scroll position, obtained from AppBase when the
     * fragment is constructed.
     */
    private String       prefKey = AppBase.getInstance().registerClassName (this);
    /**
     * Row index set by showRouteDialog, which onRouteSelected later saves as the list position.
     */
    private int          selectedIndex;

    @Override
    protected void loadData() {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter is set before the list has any rows, so this cast reads from a loaded
                // RouteAdapter.
                onRouteSelected((Route) adapter.getItem(position));
            }
        });

        showLoading(true);
        new RoutesFragment.LoadRoutesTask(getActivity(), this).execute();
    }

    /**
     * Attaches the listener before the adapter so row actions reach this fragment, restores the
     * saved position, and only then hides the wait overlay.
     */
    private void applyAdapter (RouteAdapter routeAdapter) {
        adapter = routeAdapter;
        adapter.setListener (this);
        super.getListView().setAdapter(routeAdapter);
        super.getListView().setSelection (Preferences.getInstance().getListItemIndex (prefKey));
        super.notifyDataChanged();
        showLoading(false);
    }

    private class LoadRoutesTask extends AsyncTask<Void, Void, RouteAdapter> {
        private Activity     activity;
        private RoutesFragment owner;

        public LoadRoutesTask (Activity activity, RoutesFragment owner) {
            this.activity = activity;
            this.owner    = owner;
        }

        /**
         * Called from doInBackground, so RouteList.loadAll runs off the UI thread.
         */
        protected RouteAdapter loadRoutes (Void... notUsed) {
            final RouteAdapter adapter  = new RouteAdapter (activity, RouteList.loadAll());
            return adapter;
        }

        protected void onRoutesReady (RouteAdapter routeAdapter) {
            owner.applyAdapter (routeAdapter);
        }

        @Override protected RouteAdapter doInBackground (Void... notUsed) {
            return loadRoutes (notUsed);
        }

        @Override protected void onPostExecute (RouteAdapter result) {
            onRoutesReady (result);
        }
    }

    public RoutesFragment(Context context) {
        super (context);
    }

    @Override
    public void onRouteSelected (Route route) {
        // Marks the route visible in memory before asking the pager to seek to its id; the flag is
        // not written to the table here.
        route.setVisible (true);
        notifySeek (route.getId());
        Preferences.getInstance().setListItemIndex (prefKey, selectedIndex);
    }

    @Override
    public void onRouteRenamed  (Route route, boolean tracksChanged) {
        SQLiteDatabase db = Databases.adventuresWritable();
        // Saves through Route.save and then refreshes the rows so the changed route shows in the
        // list.
        route.save (db,false);
        db.close();
        adapter.notifyDataSetChanged();
        super.notifyVisibilityChanged();
    }

    @Override
    public void onRouteCancelled (Route route) {
    }

    @Override public void onRouteDeleted(Route route) {
        SQLiteDatabase db = Databases.adventuresWritable();
        // Removes the route row and its routepoints rows by route_id, then closes the handle,
        // notifies the pager and drops the row from the adapter.
        db.execSQL ("delete from routes where _id = " + route.getId());
        db.execSQL ("delete from routepoints where route_id = " + route.getId());
        db.close();
        notifyVisibilityChanged();
        adapter.removeRoute (route.getId());
    }

    public void showRouteDialog(Route route, int index) {
        selectedIndex = index;
        RouteSettingsDialog dialog = new RouteSettingsDialog();
        dialog.setRoute(route);
        dialog.setListener (this);
        // The dialog reports back through this fragment's RouteSettingsListener methods.
        dialog.show (super.getFragmentManager(), "Route");
    }

    @Override
    public void setAllChecked(boolean clear) {
        // Does nothing before a load or without a writable database; for example, passing true
        // stores checked = 1 for every route.
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Route route : adapter.getRoutes()) {
                    route.setChecked (clear);
                    db.execSQL
                        (   "UPDATE routes SET checked = " + (clear ? 1 : 0)
                        +   " WHERE " + "_id"
                        +   " = "     + route.getId()
                        );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllChecked(boolean checked) {
        // Returns false when nothing has loaded; an empty list returns true, because no route
        // differs.
        if (adapter != null) {
            for (Route route : adapter.getRoutes()) {
                if (route.isChecked() != checked)
                    return false;
            }

            return true;
        }

        else
            return false;
    }

    @Override
    public void setAllVisible(boolean clear) {
    }

    @Override
    public boolean areAllVisible(boolean visible) {
        return false;
    }

    @Override
    public void invertAllChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Route route : adapter.getRoutes()) {
                    // Toggles first and then stores the new state, so a checked route is written
                    // as 0.
                    route.toggleChecked();

                    db.execSQL
                            (   "UPDATE routes SET checked = " + (route.isChecked() ? 1 : 0)
                            +   " WHERE " + "_id"
                            +   " = "     + route.getId()
                            );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void invertAllVisible() {
    }

    @Override
    public String getTitle() {
        return getAppContext().getString(R.string.label_routes);
    }

    @Override
    public void onRouteCenter (Route route, int index) {
        showRouteDialog (route, index);
    }

    @Override
    public boolean hasCheckedItems() {
        // Stops at the first checked route; returns false before the first load.
        boolean has = false;
        if (adapter != null) {
            Iterator<Route> it = adapter.getRoutes().iterator();

            while (it.hasNext()) {
                Route r = it.next();
                if (r.isChecked()) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    @Override
    public boolean isVisibilitySupported() {
        return false;
    }

    @Override
    public int getDeleteMessageRes() {
        return R.string.menu_delete_data_msg_tracks;
    }

    @Override public void deleteChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                // Each checked route loses its row and its points; the list is then rebuilt by a
                // fresh LoadRoutesTask.
                for (Route route : adapter.getRoutes()) {
                    boolean checked = route.isChecked();
                    if (checked) {
                        db.execSQL("DELETE FROM routes WHERE _id = " + route.getId());
                        db.execSQL("delete from routepoints where route_id = " + route.getId());
                    }
                }

                db.close();
                showLoading(true);
                new RoutesFragment.LoadRoutesTask(getActivity(), this).execute();
            }
        }
    }

    @Override
    public boolean hasItems() {
        // Returns false both before the first load and when the list is empty.
        return  adapter != null && adapter.getCount() > 0;
    }
}

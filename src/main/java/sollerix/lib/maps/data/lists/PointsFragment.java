/*
 * Shows waypoints in a data page and keeps their checked and visible flags in the wpoints table in
 * step with the in-memory WayPoint objects. loadData installs the row click handler and starts
 * LoadPointsTask, whose result arrives on the UI thread in applyAdapter, which restores the saved
 * scroll position and reports a data change. Bulk and per-row flag edits first update each
 * WayPoint, then write the same value with an UPDATE by _id, and then refresh the adapter or
 * notify the pager. PointAdapter row actions open a PointDialog, whose save, cancel and delete
 * results come back through the PointDialog.Listener methods.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.PointDialog;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

public class PointsFragment extends BaseDataFragment implements PointDialog.Listener, PointAdapter.PointActionListener {
    private PointAdapter adapter;
    /**
     * Key under which Preferences stores this list's scroll position; AppBase supplies it when the
     * fragment is constructed.
     */
    private String       prefKey = AppBase.getInstance().registerClassName (this);
    /**
     * Row index set by showPointDialog, which onSelect later saves as the list position.
     */
    private int          selectedIndex;

    @Override
    protected void loadData() {
        // The handler reads adapter, which stays null until applyAdapter runs; the list has no
        // rows to click before then.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelect((WayPoint) adapter.getItem(position));
            }
        });

        showLoading(true);
        // The task hands its result over in onPostExecute, so the list view is only touched on the
        // UI thread.
        new LoadPointsTask(getActivity(), this).execute();
    }

    /**
     * Runs on the UI thread after a load. The listener is set before the adapter is attached so
     * row actions reach this fragment, and the wait overlay is hidden only after the saved
     * position has been applied.
     */
    private void applyAdapter (PointAdapter pointAdapter) {
        adapter = pointAdapter;
        adapter.setListener (this);
        super.getListView().setAdapter(pointAdapter);
        super.getListView().setSelection (Preferences.getInstance().getListItemIndex (prefKey));
        super.notifyDataChanged();
        showLoading(false);
    }

    private class LoadPointsTask extends AsyncTask<Void, Void, PointAdapter> {
        private Activity     activity;
        private PointsFragment owner;

        public LoadPointsTask (Activity activity, PointsFragment owner) {
            this.activity = activity;
            this.owner    = owner;
        }

        /**
         * Called from doInBackground, off the UI thread; here it wraps a new WayPointList in the
         * adapter.
         */
        protected PointAdapter loadPoints (Void... notUsed) {
            final PointAdapter  adapter  = new PointAdapter(activity, new WayPointList());
            return adapter;
        }

        protected void onPointsReady (PointAdapter pointAdapter) {
            owner.applyAdapter (pointAdapter);
        }

        @Override protected PointAdapter doInBackground (Void... notUsed) {
            return loadPoints (notUsed);
        }

        @Override protected void onPostExecute (PointAdapter result) {
            onPointsReady (result);
        }
    }

    public PointsFragment(Context context) {
        super (context);
    }

    @Override
    public void onSelect (WayPoint point) {
        // Asks the pager to seek to the point's id, then saves selectedIndex under prefKey so that
        // applyAdapter scrolls back to it on the next load.
        notifySeek (point.getId());
        Preferences.getInstance().setListItemIndex (prefKey, selectedIndex);
    }

    @Override
    public void onSave (WayPoint point, boolean tracksChanged) {
        // Writes the edited point through a short-lived writable handle, which is closed before
        // the rows are refreshed.
        SQLiteDatabase db = Databases.adventuresWritable();
        point.save (db);
        db.close();
        adapter.notifyDataSetChanged();
        super.notifyVisibilityChanged();
    }

    @Override
    public void    onCancel (WayPoint point) {
    }

    @Override public void onDelete(WayPoint point) {
        // Notifies the pager, then drops the row from the adapter by the point's id.
        notifyVisibilityChanged();
        adapter.removePoint(point.getId());
    }

    public void showPointDialog(WayPoint point, int index) {
        selectedIndex = index;
        PointDialog dialog = new PointDialog();
        dialog.setPoint(point, false);
        dialog.setListener (this);
        // Shown with this fragment's own manager; the dialog reports back through this fragment's
        // PointDialog.Listener methods.
        dialog.show (super.getFragmentManager(), "Point");
    }

    @Override
    public void setAllChecked(boolean clear) {
        // Does nothing before the first load has set adapter, or when no writable database is
        // returned. Otherwise each point and its row get the same value; for example, passing true
        // writes checked = 1 for every point.
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (WayPoint p : adapter.getPoints()) {
                    p.setChecked (clear);
                    db.execSQL
                        (   "UPDATE wpoints SET checked = " + (clear ? 1 : 0)
                        +   " WHERE " + "_id"
                        +   " = "     + p.getId()
                        );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllChecked(boolean checked) {
        // Returns false when nothing has loaded yet; an empty list returns true for either value,
        // because no point differs.
        if (adapter != null) {
            for (WayPoint poi : adapter.getPoints()) {
                if (poi.isChecked() != checked)
                    return false;
            }

            return true;
        }

        else
            return false;
    }

    @Override
    public void setAllVisible(boolean clear) {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (WayPoint p : adapter.getPoints()) {
                    // Sets the same value in memory and in the row, so passing false writes
                    // visible = 0 for every point.
                    p.setVisible (clear);
                    db.execSQL
                            (   "UPDATE wpoints SET visible = " + (clear ? 1 : 0)
                            +   " WHERE " + "_id"
                            +   " = "     + p.getId()
                    );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllVisible(boolean visible) {
        if (adapter != null) {
            for (WayPoint poi : adapter.getPoints()) {
                if (poi.isVisible() != visible)
                    return false;
            }

            return true;
        }

        else
            return false;
    }

    @Override
    public void invertAllChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (WayPoint p : adapter.getPoints()) {
                    // Toggles first and then writes the new state, so the stored value is the
                    // inverse of the old one; a point that was checked is written as 0.
                    p.toggleChecked();

                    db.execSQL
                            (   "UPDATE wpoints SET checked = " + (p.isChecked() ? 1 : 0)
                                    +   " WHERE " + "_id"
                                    +   " = "     + p.getId()
                            );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void invertAllVisible() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (WayPoint p : adapter.getPoints()) {
                    // Same toggle-then-write order as invertAllChecked, applied to the visible
                    // column.
                    p.toggleVisible();
                    db.execSQL
                            (   "UPDATE wpoints SET visible = " + (p.isVisible() ? 1 : 0)
                            +   " WHERE " + "_id"
                            +   " = "     + p.getId()
                    );
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getTitle() {
        return getAppContext().getString(R.string.label_data_points);
    }

    @Override
    public void onPointCenter (WayPoint wpoint, int index) {
        showPointDialog (wpoint, index);
    }

    @Override
    public void onPointVisibility (WayPoint point) {
        // Flips the flag in memory, stores the new value for that one row, and then tells the
        // pager that visibility changed.
        point.toggleVisible();
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL ("update wpoints set visible = " + (point.isVisible() ? 1 : 0) + " where " + "_id" + " = " + point.getId());
        db.close();
        super.notifyVisibilityChanged();
    }

    @Override
    public void onPointChecked (WayPoint point) {
        // Flips the checked flag, persists it for this row, and then reports a check change, which
        // the pager receives.
        point.toggleChecked();
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL ("update wpoints set checked = " + (point.isChecked() ? 1 : 0) + " where " + "_id" + " = " + point.getId());
        db.close();
        super.notifyCheckChanged();
    }

    @Override
    public boolean hasCheckedItems() {
        // Stops at the first checked point; returns false when nothing has loaded yet.
        boolean has = false;
        if (adapter != null) {
            Iterator<WayPoint> it = adapter.getPoints().iterator();

            while (it.hasNext()) {
                WayPoint p = it.next();
                if (p.isChecked()) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    @Override
    public boolean isVisibilitySupported() {
        return true;
    }

    @Override
    public int getDeleteMessageRes() {
        return R.string.menu_delete_data_msg_pois;
    }

    @Override
    public void deleteChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                // Deletes every checked row, then rebuilds the whole list with a fresh
                // LoadPointsTask instead of editing the adapter in place.
                for (WayPoint point : adapter.getPoints()) {
                    boolean checked = point.isChecked();
                    if (checked)
                        db.execSQL("DELETE FROM wpoints WHERE _id = " + point.getId());
                }

                db.close();
                showLoading(true);
                new LoadPointsTask(getActivity(), this).execute();
            }
        }
    }

    @Override
    public boolean hasItems() {
        // Returns false both before the first load and when the list is empty.
        return  adapter != null && adapter.getCount() > 0;
    }
}

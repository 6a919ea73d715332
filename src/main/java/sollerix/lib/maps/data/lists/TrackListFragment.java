/*
 * Shows tracks in a data list fragment through a TrackAdapter built on a background task, and
 * implements the bulk visibility, check and delete operations by writing tracks rows directly.
 * loadData installs the item click handler, shows the loading state and starts LoadTracksTask; its
 * result returns on the UI thread through applyTracks, which also restores the saved list
 * position. Row clicks open TrackEditDialog, whose save and delete results come back through the
 * TrackListener callbacks, while per-row icon actions arrive from the adapter. Each change opens a
 * writable database, runs its statements, closes it, and then reports a visibility or check change
 * or refreshes the adapter.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;

public class TrackListFragment extends BaseDataFragment implements TrackEditDialog.TrackListener, TrackAdapter.OnTrackActionListener {
    private TrackAdapter adapter;
    /**
     * Set by showTrackDialog and saved as the list position when a track is selected; the item
     * click handler passes 0.
     */
    private int selectedIndex;
    /**
     * Key under which the list position is saved and restored in Preferences.
     */
    private String prefKey = AppBase.getInstance().registerClassName(this);

    public TrackListFragment(Context context) {
        super(context);
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread; the adapter is set before the
     * selection so the restored position refers to the new rows.
     */
    private void applyTracks(TrackAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setListener(this);
        this.getListView().setAdapter(adapter);
        this.getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        notifyDataChanged();
        showLoading(false);
    }

    @Override
    public void onTrackSelected(Track track) {
        this.notifySeek(track.getId());
        // Stores the index given to the last showTrackDialog call, not the position of the
        // selected track.
        Preferences.getInstance().setListItemIndex(prefKey, selectedIndex);
    }

    public void showTrackDialog(Track track, int index) {
        this.selectedIndex = index;
        TrackEditDialog dialog = new TrackEditDialog();
        dialog.configure(track, false);
        dialog.setListener(this);
        dialog.show(this.getFragmentManager(), "Track");
    }

    @Override
    public void onTrackSaved(Track track, boolean delete) {
        SQLiteDatabase db = Databases.adventuresWritable();
        track.save(db);
        db.close();
        adapter.notifyDataSetChanged();
        notifyVisibilityChanged();
    }

    @Override
    public void onTrackCancelled(Track track) {
    }

    @Override
    public boolean isVisibilitySupported() {
        return true;
    }

    @Override
    public String getTitle() {
        return super.getAppContext().getString(R.string.label_data_tracks);
    }

    @Override
    protected void loadData() {
        // The handler reads the adapter field at click time, so it uses whichever adapter the
        // latest load installed.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackDialog((Track) adapter.getItem(position), 0);
            }
        });
        // The loading state stays on until applyTracks receives the task's result.
        showLoading(true);
        new LoadTracksTask(getActivity(), this).execute();
    }

    @Override
    public void onInfoClick(Track track, int index) {
        this.onTrackSelected(track);
    }

    @Override
    public void onVisibilityToggled(Track track) {
        track.toggleVisible();
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL(new StringBuilder().append("update tracks set visible = ")
                .append(track.isVisible() ? "1" : "0").append(" where ")
                .append(BaseColumns._ID).append(" = ").append(track.getId()).toString());
        db.close();
        notifyVisibilityChanged();
    }

    @Override
    public void setAllVisible(boolean visible) {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Track track : adapter.getTracks()) {
                    track.setVisible(visible);
                    db.execSQL("UPDATE tracks SET visible = " + (visible ? 1 : 0) + " WHERE " + BaseColumns._ID + " = " + track.getId());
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
                for (Track track : adapter.getTracks()) {
                    track.toggleVisible();
                    db.execSQL("UPDATE tracks SET visible = " + (track.isVisible() ? 1 : 0) + " WHERE " +
                            BaseColumns._ID + " = " + track.getId());
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllVisible(boolean visible) {
        if (adapter != null) {
            for (Track track : adapter.getTracks()) {
                if (track.isVisible() != visible) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean hasItems() {
        return adapter != null && adapter.getCount() > 0;
    }

    @Override
    public void onTrackDeleted(Track track) {
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL("delete from tracks where " + BaseColumns._ID + " = " + track.getId());
        db.execSQL("delete from trackpoints where track_id = " + track.getId());
        db.close();
        super.notifyVisibilityChanged();
        adapter.removeTrackById(track.getId());
    }

    @Override
    public int getDeleteMessageRes() {
        return R.string.menu_delete_data_msg_tracks;
    }

    @Override
    public boolean hasCheckedItems() {
        if (adapter != null) {
            for (Track track : adapter.getTracks()) {
                if (track.isChecked()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onCheckToggled(Track track) {
        track.toggleChecked();
        SQLiteDatabase db = Databases.adventuresWritable();
        db.execSQL(new StringBuilder().append("update tracks set checked = ")
                .append(track.isChecked() ? "1" : "0").append(" where ")
                .append(BaseColumns._ID).append(" = ").append(track.getId()).toString());
        db.close();
        notifyCheckChanged();
    }

    @Override
    public void setAllChecked(boolean checked) {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Track track : adapter.getTracks()) {
                    track.setChecked(checked);
                    db.execSQL("UPDATE tracks SET checked = " + (checked ? 1 : 0) + " WHERE " + BaseColumns._ID + " = " + track.getId());
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void invertAllChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Track track : adapter.getTracks()) {
                    track.toggleChecked();
                    db.execSQL("UPDATE tracks SET checked = " + (track.isChecked() ? 1 : 0) + " WHERE " +
                            BaseColumns._ID + " = " + track.getId());
                }
                db.close();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean areAllChecked(boolean checked) {
        if (adapter != null) {
            for (Track track : adapter.getTracks()) {
                if (track.isChecked() != checked) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void deleteChecked() {
        if (adapter != null) {
            SQLiteDatabase db = Databases.adventuresWritable();
            if (db != null) {
                for (Track track : adapter.getTracks()) {
                    if (track.isChecked()) {
                        db.execSQL("DELETE FROM tracks WHERE " + BaseColumns._ID + " = " + track.getId());
                        db.execSQL("DELETE FROM trackpoints WHERE track_id = " + track.getId());
                    }
                }
                db.close();
                showLoading(true);
                new LoadTracksTask(getActivity(), this).execute();
            }
        }
    }

    /**
     * Builds the TrackList and its adapter off the UI thread, then hands the adapter to the
     * fragment in onPostExecute, which runs on the UI thread.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, TrackAdapter> {
        private TrackListFragment fragment;
        private Activity activity;

        public LoadTracksTask(Activity activity, TrackListFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected TrackAdapter doInBackground(Void... tmpParams) {
            TrackList trackList = new TrackList();
            return new TrackAdapter(activity, trackList);
        }

        @Override
        protected void onPostExecute(TrackAdapter adapter) {
            fragment.applyTracks(adapter);
        }
    }
}

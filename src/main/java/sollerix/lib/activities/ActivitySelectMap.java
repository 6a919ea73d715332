/*
 * Lets the user pick a map source from a list and hands the chosen source's cache id back to the
 * caller as the activity result. onCreate picks a layout by build type and binds list clicks to
 * selectMap. It then starts MapLoadTask, which builds a MapCacheAdapter off the UI thread;
 * setMapAdapter attaches that adapter and hides the wait frame. Branded builds offer download
 * through a frame that opens MapDownloadDialog, while other builds use a menu item that flags the
 * map activity and closes this screen.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.maps.data.adapters.MapCacheAdapter;
import sollerix.lib.maps.data.adapters.MapEntry;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySelectMap extends BaseActivity
{
    private MapCacheAdapter adapter;
    private ListView listView;
    private FrameLayout waitFrame;

    /**
     * Runs on the UI thread from onPostExecute and replaces the adapter field, so selectMap reads
     * items from the same adapter the list shows.
     */
    private void setMapAdapter(MapCacheAdapter adapter)
    {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        waitFrame.setVisibility(View.GONE);
    }

    private void showDownloadDialog()
    {
        MapDownloadDialog dialog = new MapDownloadDialog();
        dialog.show(super.getFragmentManager(), "ShowDownloadDialog");
    }

    /**
     * Sets the download prompt flag on the live ActivityMap instance if one exists, then closes
     * this screen; with no instance only the close happens.
     */
    private boolean onDownloadMapSelected()
    {
        ActivityMap map = ActivityMap.getInstance();
        if(map != null)
        {
            map.setDownloadPrompt(true);
        }
        return finishActivity();
    }

    @Override
    protected boolean handlesBack()
    {
        return false;
    }

    /**
     * Entries with no region are ignored and the screen stays open. Otherwise the launching intent
     * is reused, with the region's cache id added under "MAP_SOURCE", and returned as RESULT_OK.
     */
    protected void selectMap(int pos)
    {
        MapEntry entry = (MapEntry) adapter.getItem(pos);
        if(entry.getRegion() != null)
        {
            Intent intent = getIntent();
            intent.putExtra("MAP_SOURCE", entry.getRegion().getCacheId());
            finishWithResultIntent(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean vector = AppBase.isBrandedBuild();
        if(vector)
        {
           setContentView(R.layout.activity_select_map_vector);
        }
        else
        {
           setContentView(R.layout.activity_select_map);
        }

        ActionBar actionBar = super.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(R.string.label_maps_select);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Keeps adapter non-null before the load task finishes; the list gets no adapter until
        // setMapAdapter runs, so no item clicks can reach selectMap before then.
        adapter = new MapCacheAdapter(this);
        waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
        listView = (ListView)super.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectMap(position);
            }
        });

        // frameDownload is looked up only for the branded layout, the one this branch inflates.
        if(vector)
        {
            View frameDownload = super.findViewById(R.id.frameDownload);
            frameDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDownloadDialog();
                }
            });
        }
        new MapLoadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.getMenuInflater().inflate(R.menu.select_map, menu);
        // Hidden on branded builds, which offer download through the frame instead.
        menu.findItem(R.id.action_map_download).setVisible(!AppBase.isBrandedBuild());
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            return finishActivity();
        }
        else if(id == R.id.action_map_download)
        {
            return onDownloadMapSelected();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private class MapLoadTask extends AsyncTask<Void, Void, MapCacheAdapter>
    {
        private ActivitySelectMap activity;
        public MapLoadTask(ActivitySelectMap activity)
        {
            this.activity = activity;
        }

        @Override
        protected MapCacheAdapter doInBackground(Void... params)
        {
            // Runs off the UI thread and also writes the outer adapter field; the returned value
            // is bound to the list on the UI thread.
            adapter = new MapCacheAdapter(activity);
            return adapter;
        }

        @Override
        protected void onPostExecute(MapCacheAdapter mapCacheAdapter)
        {
            activity.setMapAdapter(mapCacheAdapter);
        }
    }
}

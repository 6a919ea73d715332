/*
 * Backs a map-selection list whose rows are either headers or map entries, all read from a
 * MapEntryList the adapter owns. The constructor sets up shared formatting state and then hands
 * that same list to CacheRefresher. On one background thread, CacheRefresher asks each map region
 * to update its file size and posts a message after each one, which makes the adapter redraw on
 * the handler's thread. getView reads those sizes to show a formatted size and to decide whether
 * the delete button appears. The about and delete buttons open an info dialog or a
 * DeleteMapDialog, and confirming a delete redraws the list.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.activities.DeleteMapDialog;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapCacheAdapter extends BaseAdapter {
    ActivitySelectMap activity;
    private LayoutInflater inflater;
    private MapEntryList cacheItems;
    private int highlightColor;
    /**
     * Locale-aware formatter fixed to exactly two decimals, so every formatted size shows two
     * fraction digits.
     */
    private NumberFormat sizeFormat;
    private String zoomsFormat;
    private String deleteCacheText;
    private class ViewHolder {
        public LinearLayout sizeFrame;
        public TextView nameView;
        public TextView zoomsView;
        public TextView sizeView;
        public String mapName;
        public ImageView aboutButton;
        public ImageView deleteButton;
        private ViewHolder() {}
    }

    public MapCacheAdapter(ActivitySelectMap activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        this.sizeFormat = NumberFormat.getInstance(Locale.getDefault());
        this.sizeFormat.setMaximumFractionDigits(2);
        this.sizeFormat.setMinimumFractionDigits(2);

        this.highlightColor = ColorUtils.getContextColor(activity, R.color.list_item_selected);

        this.cacheItems = new MapEntryList();

        // Format string filled in getView with the region's getTileWidth and getTileHeight values.
        this.zoomsFormat = this.activity.getString(R.string.label_zooms_values);
        this.deleteCacheText = activity.getString(R.string.map_delete_cache);

        // Update file sizes in a separate thread
        CacheRefresher worker = new CacheRefresher(this, cacheItems);
        // The worker iterates cacheItems itself, so it reads whatever entries the list holds when
        // run executes.
        worker.start();
    }

    private static class CacheRefresher implements Runnable {
        /**
         * Static, so the shared handler always refreshes the adapter most recently passed to a
         * CacheRefresher constructor.
         */
        private static MapCacheAdapter adapter;
        /**
         * A Handler built without an explicit Looper binds to the looper of the thread that first
         * initializes this class, which is the thread running the MapCacheAdapter constructor, so
         * refresh runs there and not on the worker thread.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                adapter.refresh();
            }
        };

        private MapEntryList items;
        private ExecutorService executor;

        CacheRefresher(MapCacheAdapter adapter, MapEntryList items) {
            CacheRefresher.adapter = adapter;
            this.items = items;
        }

        private void start() {
            // A single-thread pool, so the updateFileSize calls of one scan run one after another,
            // off the thread that built the adapter.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            for (MapEntry item: this.items) {
                // Header rows are skipped, so only map rows are measured.
                if (item.isHeader()) continue;

                MapTileSource region = item.getRegion();
                if (region != null) {
                    region.updateFileSize();
                    // Send message to update UI once one file size is determined
                    Message msg = handler.obtainMessage(-1, null);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    private String formatSize(long size) {
        // size / 1024 is long division done before the float conversion, so kilobytes are
        // truncated to whole numbers, and anything under 1024 bytes becomes 0 and prints as "0
        // KB".
        float fSize = size / 1024;
        String units = " KB";
        // Each step applies only when the value is strictly above 1024. For example, 5,000,000
        // bytes gives 4882 KB, then 4882 / 1024 ≈ 4.77 MB, while 1,048,576 bytes gives exactly
        // 1024 and stays in KB.
        if (fSize > 1024) {
            fSize = fSize / 1024;
            units = " MB";
        }
        if (fSize > 1024) {
            fSize = fSize / 1024;
            units = " GB";
        }
        // Zero bypasses the formatter, so it prints as "0" instead of a two-decimal value.
        String strSize = fSize == 0 ? "0" : this.sizeFormat.format(fSize);
        return strSize + units;
    }

    private void showMapInfo(MapTileSource region) {
        View title = DialogTitles.inflateDefaultTitle(this.inflater, region.getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("\n" + region.getDescription() + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }

    /**
     * The dialog performs the deletion; this adapter only redraws once the listener reports
     * confirmation, so rows are rebound from the regions' current state.
     */
    private void confirmDelete(MapTileSource region) {
        DeleteMapDialog dialog = new DeleteMapDialog();
        dialog.setTarget(region, new DeleteMapDialog.DeleteListener() {
            @Override
            public void onDeleteConfirmed() {
                notifyDataSetChanged();
            }
        });
        dialog.show(this.activity.getSupportFragmentManager(), "DeleteMap");
    }

    /**
     * Entry point the CacheRefresher handler calls to redraw the list.
     */
    public void refresh() {
        super.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return cacheItems.size();
    }

    @Override
    public Object getItem(int position) {
        return cacheItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever entries shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners below capture this row's entry.
        final MapEntry entry = cacheItems.get(position);

        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder)convertView.getTag();
            // A recycled row is kept only if it was last bound to an entry with the same name;
            // otherwise it is dropped and a new one inflated.
            if (!entry.getName().equals(viewHolder.mapName)) convertView = null;
        }

        if (entry.isHeader()) {
            // Header and map layouts are told apart by the root view's class: headers need a
            // LinearLayout and map rows a RelativeLayout, so a recycled view of the other kind is
            // replaced.
            if (convertView == null || convertView.getClass() != LinearLayout.class) {
                convertView = this.inflater.inflate(R.layout.list_item_header, null);

                viewHolder = new ViewHolder();
                viewHolder.mapName = entry.getName();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            }
        }
        else {
            if (convertView == null || convertView.getClass() != RelativeLayout.class) {
                convertView = this.inflater.inflate(R.layout.list_item_map, null);

                viewHolder = new ViewHolder();
                viewHolder.mapName = entry.getName();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.txtName);
                viewHolder.sizeView = (TextView)convertView.findViewById(R.id.txtSize);
                viewHolder.zoomsView = (TextView)convertView.findViewById(R.id.txtZooms);
                viewHolder.aboutButton = (ImageView)convertView.findViewById(R.id.imgAbout);
                viewHolder.deleteButton = (ImageView)convertView.findViewById(R.id.imgDelete);
                viewHolder.sizeFrame =  (LinearLayout)convertView.findViewById(R.id.frameSize);
                convertView.setTag(viewHolder);
            }
        }

        // nameView exists in both row kinds and is the only holder field set for headers.
        viewHolder.nameView.setText(entry.getName());

        if (!entry.isHeader()) {
            MapTileSource region = entry.getRegion();

            if (region != null) {
                String zooms = String.format(this.zoomsFormat, region.getTileWidth(), region.getTileHeight());

                long size = region.getFileSize();
                viewHolder.zoomsView.setText(zooms);
                // A negative size leaves whatever size text the view already shows.
                if (size >= 0) {
                    viewHolder.sizeView.setText(formatSize(size));
                }

                // Delete is offered only when the region has a positive size and also reports
                // itself valid.
                boolean hasCache = (size > 0) && region.isValid();
                viewHolder.deleteButton.setVisibility(hasCache ? View.VISIBLE : View.GONE);
            }

            // Listeners are rebound on every call so a recycled view acts on the current entry.
            viewHolder.aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapInfo(entry.getRegion());
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(entry.getRegion());
                }
            });

            // Highlights the row whose cache id matches the tile source stored in Preferences.
            if (entry.getRegion().getCacheId().equals(Preferences.getTileSource())) {
                convertView.setBackgroundColor(highlightColor);
            }
        }

        return convertView;
    }
}

/*
 * Downloads the map tiles that cover an adventure's or a route's bounds, running as a foreground
 * service with a progress notification and a Stop action. onStartCommand checks the request and
 * then calls startDownload. For the ZipTiles format, startDownload hands the whole job to
 * MapDownloader, which downloads and then extracts. For other formats, it builds TileLevels on a
 * background thread and posts it to the main looper, where worker threads start fetching tiles one
 * at a time. The static running flag and the shared attempts counter decide when a level advances
 * and when the service ends. A main-thread loop redraws the notification every second until
 * cleanup clears running.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import org.oscim.core.Tile;

public class AdventureTileDownloadService extends Service {

    /**
     * Chosen in onStartCommand by which id extra is non-zero, and used to decide whether the
     * adventure's or the route's tiles are added to TileLevels.
     */
    private enum SourceType { Adventure, Route }

    /**
     * Static, so isRunning answers for the service as a whole. Every worker, MapDownloader
     * listener and the progress loop checks it before continuing, and cleanup clears it.
     */
    private static boolean running;
    private final int delayMs = 500;
    /**
     * Also sets how many worker chains startWorkers launches, as well as how many empty or offline
     * checks thNextTile allows.
     */
    private final int maxAttempts = 2;
    /**
     * The normalized bounds of the adventure or route, which nextLevel reuses to build each
     * further level.
     */
    private DownloadArea job;
    private Bitmap notificationIcon;
    private Preferences preferences;
    private Adventure adventure;
    private Route route;
    private NumberFormat numberFormat;
    private HttpTileSource tileLoader;
    private TileCache tileCache;
    private TileLevels tileLevels;
    private MapTileSource mapLayer;
    private NotificationCompat.Builder notificationBuilder;
    private String stopAction;
    private int notificationId;
    private SourceType sourceType;
    private Shared.MapFormat mapFormat;
    private Progress progress;
    /**
     * Shared by all workers and reset only when a new level starts: an empty level or lost network
     * on any worker counts, and reaching maxAttempts ends the level or the service.
     */
    private int attempts = 0;

    /**
     * A null intent maps to First. Otherwise the start_command extra, defaulting to 0, is resolved
     * through fromCode.
     */
    private TileLevels.StartCommand parseStartCommand(Intent intent) {
        return intent == null ? TileLevels.StartCommand.First : TileLevels.StartCommand.fromCode(intent.getIntExtra("start_command", 0));
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateNotification(int percent, int value, int messageId, boolean indeterminate) {
        // The first call from onStartCommand passes indeterminate false, so any earlier foreground
        // notification is dropped before startForeground runs again. Level changes pass true and
        // keep it.
        if(percent == 0 && !indeterminate) {
            super.stopForeground(true);
        }

        ensureIcon();

        // A fresh builder on each call, so actions added to the previous notification, such as the
        // Stop button, are not added twice.
        notificationBuilder  = new NotificationCompat.Builder(this);
        notificationBuilder.setLargeIcon(notificationIcon);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_download);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            notificationBuilder.setContentTitle(mapLayer.getName());
        } else {
            notificationBuilder.setContentTitle(super.getString(R.string.service_download_map_tiles_header, mapLayer.getName()));
        }

        // Progress callers pass 100 as percent and the real percentage as value, because
        // setProgress takes the maximum first and then the progress. A ZipTiles update at 25%
        // therefore formats its text with 25 and 100. Tile mode ignores value and shows the loaded
        // and total tile counts instead.
        if(percent == 0) {
            notificationBuilder.setContentText(super.getString(messageId));
        } else {
            if(mapFormat == Shared.MapFormat.ZipTiles) {
                notificationBuilder.setContentText(super.getString(messageId, value, percent));
            } else {
                notificationBuilder.setContentText(super.getString(messageId, numberFormat.format(tileLevels.getLoadedCount()), numberFormat.format(tileLevels.getTotalSize())));
            }
        }

        notificationBuilder.setContentIntent(contentIntent());
        notificationBuilder.setColor(ColorUtils.getContextColor(this, R.color.appthemelight_material_primary_dark));
        notificationBuilder.addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), stopIntent());
        notificationBuilder.setWhen(0L);
        notificationBuilder.setShowWhen(false);

        // Percent 0 is the initial state, posted through startForeground with priority 2 on newer
        // SDKs. Later updates re-notify the same id through NotificationManager.
        if(percent == 0) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) notificationBuilder.setPriority(2);
            super.startForeground(notificationId, notificationBuilder.build());
            notificationBuilder.setProgress(0, 0, true);
        } else {
            notificationBuilder.setProgress(percent, value, false);
            NotificationManager notificationManager = (NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * TileLevels is built off the main thread, but applyLevels and startWorkers run on the main
     * looper.
     */
    private void postLevels(final TileLevels levels) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                applyLevels(levels);
            }
        });
    }

    /**
     * asService only reaches updateNotification's indeterminate argument, where it decides whether
     * foreground state is dropped first.
     */
    private void startDownload(final DownloadArea box, final int tileWidth, final int tileHeight, final TileLevels.StartCommand startCommand, boolean asService) {
        updateNotification(0, 0, R.string.service_download_map_tiles_init, asService);

        if(mapFormat == Shared.MapFormat.ZipTiles) {
            startTileDownload();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null box posts nothing, so no workers start.
                    if(box != null) {
                        TileLevels levels = new TileLevels(box, tileWidth, tileHeight, startCommand);

                        // When next() returns false, the adventure's or route's own tiles are
                        // added before the levels are handed over.
                        if(!levels.next()) {
                            if(sourceType == SourceType.Adventure) {
                                levels.addAdventureTiles(adventure);
                            } else {
                                levels.addRouteTiles(route);
                            }
                        }

                        postLevels(levels);
                    }
                }
            }).start();
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Fires when the notification's Stop action broadcasts stopAction. It records the stop in
     * preferences and shuts the service down.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Preferences.getInstance().setDownloadIsStopped(true);
            finishService();
        }
    };

    /**
     * Success and failure both chain a new thread for the next tile while running is set, which
     * keeps the number of worker chains steady. Returns false once running is cleared.
     */
    private boolean kickOff(TileKey tile) {
        boolean result = false;

        if(running) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    thNextTile();
                }
            }).start();
            result = true;
        }

        return result;
    }

    /**
     * Holds the last totals reported by MapDownloader. titleResId selects the download or
     * extraction wording in the notification.
     */
    private class Progress {
        long total, done;
        int titleResId;

        Progress(int titleResId) {
            this.titleResId = titleResId;
        }
    }

    /**
     * Decoded lazily. cleanup recycles and nulls the bitmap, so a later notification decodes it
     * again.
     */
    private void ensureIcon() {
        if(notificationIcon == null) notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

    }

    /**
     * Levels that arrive after a stop are ignored. A null set finishes the service; any other set
     * becomes the active level and workers start.
     */
    private void applyLevels(final TileLevels levels) {
        if(running) {
            if(levels == null) {
                finishService();
            } else {
                tileLevels = levels;
                startWorkers();
            }
        }
    }

    /**
     * Each call builds its own HttpTileSource instead of using the field, so concurrent workers
     * use separate loaders.
     */
    private void downloadTile(TileKey tile) {
        if(tile != null) {
            // The zoom is narrowed to a byte for the Tile constructor.
            Tile mapTile = new Tile(tile.getX(), tile.getY(), (byte)tile.getZoom());
            byte[] data = null;
            HttpTileSource tileLoader = new HttpTileSource(mapLayer);

            // Retry a few times; responses shorter than 512 bytes count as failed
            for(int i=0; i<5; i++) {
                // An IOException is swallowed and uses up one of the five tries, just like a short
                // or null body does.
                try {
                    tileLoader.fetch(mapTile, false);
                    data = tileLoader.getTileData();
                    tileLoader.requestCompleted(true);

                    if((data == null) || (data.length < 512))
                    {
                        continue;
                    }

                    break;
                } catch (IOException ioex) { }
            }

            // Only bodies of at least 512 bytes are cached, under the layer's maximum zoom and the
            // tile's zoom, x and y. Either way the worker carries on through kickOff.
            if((data != null) && (data.length >= 512)) {
                tileCache.saveTile(data, mapLayer.getMaxZoom(), tile.getZoom(), tile.getX(), tile.getY());
                kickOff(tile);
            } else {
                kickOff(null);
            }
        } else {
            kickOff(null);
        }
    }

    /**
     * Runs inside thNextTile's lock. The service finishes when the levels are complete or next()
     * returns true. Otherwise tileLevels is cleared until applyLevels installs the rebuilt level,
     * attempts restarts at 0, and normalizeBounds() + 1 is passed in the width position with
     * asService true. Always returns true.
     */
    private boolean nextLevel() {
        if(tileLevels.isComplete() || tileLevels.next()) {
            finishService();
        } else {
            int zoom = tileLevels.normalizeBounds() + 1;
            tileLevels = null;
            attempts = 0;
            startDownload(job, zoom, mapLayer.getTileHeight(), TileLevels.StartCommand.Default, true);
        }

        return true;
    }

    /**
     * Runs on a worker thread. nextTile and the empty-result count are serialized on the service
     * lock, while the download itself runs outside it. For example, with maxAttempts 2, the first
     * worker to find no tile sets attempts to 1 and its chain ends; the second empty result makes
     * 2 and calls nextLevel.
     */
    private boolean thNextTile() {
        boolean result = false;

        if(running) {
            if ((tileLevels != null) && preferences.canUseNetwork()) {
                TileKey tile;
                synchronized (this) {
                    tile = tileLevels.nextTile();
                    if ((tile == null) && (++attempts >= maxAttempts))
                        result = nextLevel();
                }
                if (tile != null) {
                    result = true;

                    downloadTile(tile);
                }
            } else {
                // Reached when there is no level yet or the network may not be used. The count is
                // raised outside the lock, and reaching maxAttempts ends the service.
                attempts++;

                if (attempts >= maxAttempts)
                    result = finishService();
            }
        }

        return result;
    }

    /**
     * Starts the notification refresh immediately, plus maxAttempts worker chains. Each chain
     * keeps going through kickOff until thNextTile finds no tile or running is false.
     */
    private void startWorkers() {
        handler.postDelayed(progressUpdater, 0);

        for(int i=0; i<maxAttempts; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    thNextTile();
                }
            }).start();
        }
    }

    /**
     * Always returns true, so callers can pass it on as their own result. stopSelf leads to
     * onDestroy, which runs cleanup a second time.
     */
    private boolean finishService() {
        cleanup();
        super.stopSelf();
        return true;
    }

    /**
     * Built to run more than once: a repeated unregisterReceiver throws and is caught, and the
     * icon is recycled only while it is still present.
     */
    private void cleanup() {
        running = false;

        MapDownloader.cancel();

        handler.removeCallbacks(progressUpdater);

        try { super.stopForeground(true); } catch(Exception ex) {}

        if(notificationIcon != null) {
            if(!notificationIcon.isRecycled()) notificationIcon.recycle();
            notificationIcon = null;
        }

        try { super.unregisterReceiver(stopReceiver); } catch (Exception ex) {}
    }

    /**
     * Tapping the notification opens ActivityMap.
     */
    private PendingIntent contentIntent() {
        PendingIntent result = null;
        Intent resultIntent = new Intent(this, ActivityMap.class);
        result = PendingIntent.getActivity(this, 0, resultIntent, 0);
        return result;
    }

    /**
     * Its action string equals the filter registered in onStartCommand, so the Stop button reaches
     * this service's stopReceiver.
     */
    private PendingIntent stopIntent() {
        PendingIntent result = null;
        Intent broadcastIntent = new Intent(stopAction);
        result = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return result;
    }

    /**
     * The result tells progressUpdater whether to post itself again; it is true only while
     * running.
     */
    private boolean updateProgress() {
        boolean result = false;

        if(running) {
            result = true;

            if (mapFormat == Shared.MapFormat.ZipTiles) {
                if ((progress == null) || (progress.total == 0)) {
                    updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
                } else {
                    // The division happens on longs before conversion: done 250 of total 1000
                    // gives 25000 / 1000 = 25. The value is already whole, so the modulo step
                    // leaves 25.
                    double percent = progress.done * 100L / progress.total;

                    updateNotification(100, (int) (percent - percent % 1), progress.titleResId, true);
                }

            } else {
                // Exceptions from reading tileLevels are dropped, and the next tick tries again.
                try {
                    if (tileLevels == null)
                        updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
                    else
                        updateNotification(100, tileLevels.getPercent(), R.string.service_download_map_tiles, true);
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * In the ZipTiles path the listener only records totals. updateProgress polls them every
     * second.
     */
    private void startTileDownload() {
        handler.postDelayed(progressUpdater, 0);

        new MapDownloader(mapLayer).download(new MapDownloader.Listener() {
            @Override
            public void onStart() {
                running = true;
            }

            @Override
            public void onProgress(long total, long done) {
                if(progress == null)
                    progress = new Progress(R.string.service_download_map_percent);

                progress.total = total;
                progress.done = done;
            }

            @Override
            public void onFinish(boolean success) {
                // Clearing progress lets the extraction phase create its own Progress with the
                // extraction title.
                progress = null;

                if(success) {
                    startExtraction();
                } else {
                    running = false;
                    cleanup();
                }
            }
        });

    }

    /**
     * Second ZipTiles phase, reading from MapDownloader's cache. Whatever the outcome, it ends by
     * clearing running and running cleanup.
     */
    private void startExtraction() {
        new MapDownloader(mapLayer).loadFromCache(new MapDownloader.Listener() {
            @Override
            public void onStart() {
                running = true;
            }

            @Override
            public void onProgress(long total, long done) {
                if(progress == null)
                    progress = new Progress(R.string.service_extract_map_percent);

                progress.total = total;
                progress.done = done;
            }

            @Override
            public void onFinish(boolean success) {
                progress = null;
                running = false;
                cleanup();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Created on the thread that constructs the service, which is the main thread for Android
     * services, so progressUpdater runs there.
     */
    private Handler handler = new Handler();

    /**
     * Re-posts itself every 1000 ms while updateProgress returns true. cleanup also removes any
     * pending post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(updateProgress()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returned when the request is turned down; a started download returns START_NOT_STICKY
        // instead.
        int result = Service.START_STICKY_COMPATIBILITY;

        // Installs the app's crash logger as the default handler, which also covers the worker
        // threads started later.
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getCrashLogger());

        DownloadSettings.setEnabled(true);

        // An adventure id takes precedence, and route_command is read only when it is 0. If both
        // are 0, the service stops.
        long adv = intent.getLongExtra("adv_command", 0);

        if(adv == 0) {
            adv = intent.getLongExtra("route_command", 0);
            sourceType = SourceType.Route;
        } else {
            sourceType = SourceType.Adventure;
        }

        if(adv == 0) {
            super.stopSelf();
        } else {
            mapLayer = MapSourceRegistry.getInstance().findSource(Preferences.getTileSource());

            // Only raster sources are downloaded; any other map type stops the service.
            if(mapLayer.getMapType() != Shared.MapType.Raster) {
                super.stopSelf();
            } else {
                mapFormat = AppBase.getAppInfo().getMapFormat();
                preferences = Preferences.getInstance();

                if (!preferences.canUseNetwork()) {
                    super.stopSelf();
                } else {
                    if(sourceType == SourceType.Adventure) {
                        adventure = new Adventure(adv);
                    } else {
                        route = new Route(adv);
                    }

                    // The notification id is also built into the stop broadcast's action name.
                    notificationId = Shared.AppConfig.getUniqueId() + Shared.requestCodeFile + 2;
                    stopAction = "stopDownload" + notificationId;

                    job = sourceType == SourceType.Adventure ? adventure.getMapBounds() : route.getBounds();

                    if (job != null) {
                        if (!job.isValid()) {
                            super.stopSelf();
                        } else {
                            job = job.normalized();

                            ensureIcon();

                            // Whole numbers with locale formatting, used for the loaded and total
                            // tile counts in the notification text.
                            numberFormat = NumberFormat.getInstance(Locale.getDefault());
                            numberFormat.setMinimumFractionDigits(0);
                            numberFormat.setMaximumFractionDigits(0);

                            // ZipTiles downloads go through MapDownloader and need no per-tile
                            // loader or cache.
                            if (mapFormat != Shared.MapFormat.ZipTiles) {
                                tileLoader = new HttpTileSource(mapLayer);
                                tileCache = new TileCache();
                            }

                            // Registered before the first notification carrying the Stop action is
                            // posted.
                            super.registerReceiver(stopReceiver, new IntentFilter(stopAction));

                            running = true;

                            // asService false makes the first notification drop any earlier
                            // foreground state before going foreground again.
                            startDownload(job, mapLayer.getTileWidth(), mapLayer.getTileHeight(), parseStartCommand(intent), false);

                            result = Service.START_NOT_STICKY;
                        }
                    } else {
                        super.stopSelf();
                    }
                }
            }
        }

        return result;
    }
}

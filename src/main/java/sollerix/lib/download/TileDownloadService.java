/*
 * Caches map tiles for the area around a stored adventure boundary, either as one archive through
 * MapDownloader or tile by tile over HTTP. onStartCommand runs a series of checks, registers a
 * stop broadcast and calls startDownload. On the tile path, a background thread builds TileLevels
 * and hands it to onLevelsReady on the main looper, which may ask the user before starting two
 * worker chains. The chains pull keys from the shared TileLevels under a lock, then fetch, save
 * and record each tile for resuming. A runnable that reposts itself refreshes the notification
 * every second until release clears the static running flag.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.TileCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.AlertDialogHelper;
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

public abstract class TileDownloadService extends Service {
	/**
	 * Holds the totals reported by MapDownloader on the archive path, with the string resource
	 * used to show them; listener callbacks write it and updateNotification reads it.
	 */
	private class ProgressState {
		long total, done;
		int messageId;

		ProgressState(int id) {
			this.messageId = id;
		}
	}

	/**
	 * Static so isRunning can be read without the instance; set in onStartCommand and by
	 * MapDownloader listeners, cleared in release, and checked by each worker and by the
	 * notification loop before going on.
	 */
	private static boolean running;
	private GeoBoundingBox source;
	/**
	 * Tile count above which onLevelsReady asks the user before an additional download.
	 */
	private final int manyTilesThreshold = 500;
	private int notificationId;
	private NotificationCompat.Builder notificationBuilder;
	private Bitmap icon;
	private Handler handler = new Handler();
	private Runnable progressUpdater;
	private String stopAction;
	private ProgressState progress;
	/**
	 * Number of parallel worker chains; failCount reaching this value means every chain has run
	 * out of work or failed.
	 */
	private final int threadCount = 2;
	private int failCount = 0;
	private TileLevels tileLevels;
	private HttpTileSource tileReader;
	private TileCache tileStore;
	private Preferences preferences;
	private MapTileSource mapLayer;
	private NumberFormat numberFormat;
	private Shared.MapFormat mapFormat;

	/**
	 * Receives the broadcast from the notification's stop action; the stopped flag it stores
	 * persists in preferences, and abortWithError shuts the service down.
	 */
	protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Preferences.getInstance().setDownloadIsStopped(true);
			abortWithError();
		}
	};

	public TileDownloadService() {
		// Reposts itself every second as long as updateNotification returns true, which ends once
		// running is false.
		this.progressUpdater = new Runnable() {
			public void run() {
				if (TileDownloadService.this.updateNotification()) {
					TileDownloadService.this.handler.postDelayed(this, 1000L);
				}
			}
		};
	}

	/**
	 * A null intent, or a code that fromCode does not know, maps to First.
	 */
	private TileLevels.StartCommand parseStartCommand(Intent intent) {
		return intent == null ? TileLevels.StartCommand.First
				: TileLevels.StartCommand.fromCode(intent.getIntExtra("start_command", 0));
	}

	/**
	 * A max of 0 is the indeterminate start-up state, and the notification is posted through
	 * startForeground. Any other max posts a determinate bar through NotificationManager under the
	 * same id, replacing the earlier one. When keepForeground is false, the service first leaves
	 * the foreground.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void showNotification(int max, int current, int message, boolean keepForeground) {
		if ((max == 0) && (!keepForeground)) {
			super.stopForeground(true);
		}
		this.loadIcon();
		this.notificationBuilder = new NotificationCompat.Builder(this);
		this.notificationBuilder.setLargeIcon(this.icon);
		this.notificationBuilder.setSmallIcon(R.drawable.ic_notify_download);
		this.notificationBuilder.setContentTitle(
				super.getString(R.string.service_download_map_tiles_header, new Object[] { this.mapLayer.getName() }));
		if (max == 0) {
			this.notificationBuilder.setContentText(super.getString(message));
		} else if (this.mapFormat == Shared.MapFormat.ZipTiles) {
			this.notificationBuilder
					.setContentText(super.getString(message, new Object[] { Integer.valueOf(current), Integer.valueOf(max) }));
		} else {
			this.notificationBuilder.setContentText(super.getString(message, new Object[] {
					this.numberFormat.format(this.tileLevels.getLoadedCount()), this.numberFormat.format(this.tileLevels.getTotalSize()) }));
		}
		this.notificationBuilder.setContentIntent(this.createContentIntent());
		this.notificationBuilder.setColor(ColorUtils.getContextColor(this, R.color.appthemelight_material_primary_dark));
		this.notificationBuilder.addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download),
				this.createStopIntent());
		this.notificationBuilder.setWhen(0L);
		this.notificationBuilder.setShowWhen(false);
		if (max == 0) {
			if (Build.VERSION.SDK_INT > 15) {
				this.notificationBuilder.setPriority(2);
			}
			super.startForeground(this.notificationId, this.notificationBuilder.build());
			this.notificationBuilder.setProgress(0, 0, true);
		} else {
			this.notificationBuilder.setProgress(max, current, false);
			NotificationManager manager = (NotificationManager) super.getSystemService("notification");
			manager.notify(this.notificationId, this.notificationBuilder.build());
		}
	}

	/**
	 * Posts to the main looper so that onLevelsReady, which can show a dialog and start workers,
	 * runs on the main thread rather than on the building thread.
	 */
	private void deliverLevels(final TileLevels levels) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				TileDownloadService.this.onLevelsReady(levels);
			}
		});
	}

	private void startDownload(final GeoBoundingBox box, final int zoom, final TileLevels.StartCommand command,
			boolean keepForeground) {
		this.showNotification(0, 0, R.string.service_download_map_tiles_init, keepForeground);
		// The archive format skips TileLevels entirely; otherwise the grids are computed off the
		// main thread, because the constructor builds a grid for every zoom up to the limit.
		if (this.mapFormat == Shared.MapFormat.ZipTiles) {
			this.startTileDownload();
		} else {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					if (box != null) {
						TileLevels levels = new TileLevels(box, zoom, command);
						TileDownloadService.this.deliverLevels(levels);
					}
				}
			});
			thread.start();
		}
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Continues a worker chain. A non-null key is a tile that was saved; it is persisted through
	 * DownloadSettings so that TileLevels.next can skip to it on a later run. Then a new thread
	 * takes the next tile, so each chain has only one thread alive at a time. Returns false
	 * without continuing once running is cleared.
	 */
	private boolean queueTile(final TileKey key) {
		if (!isRunning()) {
			return false;
		}
		if (key != null) {
			DownloadSettings.save(key.getZoom(), key.getX(), key.getY());
		}

		Thread t = new Thread(new Runnable() {
			public void run() {

				TileDownloadService.this.processNextTile();
			}
		});
		t.start();

		return true;
	}

	private void loadIcon() {
		if (this.icon == null) {
			this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
	}

	/**
	 * Runs on the main thread with the freshly built levels. If DownloadSettings is already
	 * enabled, the area counts as done and the service just stops.
	 */
	private void onLevelsReady(TileLevels levels) {
		if (!running) {
			return;
		}
		if (levels == null) {
			abortWithError();
			return;
		}
		this.tileLevels = levels;
		if (DownloadSettings.isEnabled()) {
			super.stopSelf();
			return;
		}
		int size = levels.getTotalSize();
		// Workers start at once when additional downloads are off, for a First command, or for 500
		// tiles or fewer; only larger additional downloads need confirmation.
		if ((!Shared.AppConfig.isMapAdditionalDownload())
				|| (levels.getStartCommand() == TileLevels.StartCommand.First) || (size <= this.manyTilesThreshold)) {
			startWorkers();
			return;
		}
		AlertDialogHelper alert = new AlertDialogHelper();
		if (!alert.isValid()) {
			abortWithError();
			return;
		}
		// estimated download size, 25 KB per tile
		float startSize = size * 25;
		String unit = " KB";
		// Example: 3000 tiles give 75000 KB, which exceeds 1024 and becomes about 73.24 MB; the
		// second step only applies above 1024 MB.
		if (startSize > 1024.0F) {
			startSize /= 1024.0F;
			unit = " MB";
		}
		if (startSize > 1024.0F) {
			startSize /= 1024.0F;
			unit = " GB";
		}

		// The shared formatter is switched to two decimals for this one string, then reset to
		// whole numbers, which the notification text relies on.
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		String display = numberFormat.format(startSize) + unit;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);

		alert.setMessage(super.getString(R.string.msg_many_tiles, new Object[] { numberFormat.format(size), display }));
		alert.setButtons(R.string.label_yes, R.string.label_no);
		// Yes clears the stored version block and starts workers. No stops and stores the current
		// version code, which onStartCommand compares to refuse later runs of this version. The
		// neutral choice stops without that block.
		alert.setCallback(new AlertDialogHelper.Callback() {
			public void onPositive() {
				TileDownloadService.this.preferences.setDontDownloadMap(0);
				TileDownloadService.this.startWorkers();
			}

			public void onNegative() {
				Preferences pref = Preferences.getInstance();
				pref.setDownloadIsStopped(true);
				pref.setDontDownloadMap(AppBase.getAppInfo().getVersionCode());
				TileDownloadService.this.abortWithError();
			}

			public void onNeutral() {
				TileDownloadService.this.preferences.setDontDownloadMap(0);
				Preferences.getInstance().setDownloadIsStopped(true);
				TileDownloadService.this.abortWithError();
			}
		});
		alert.show();
	}

	private int tileRetry = 5;

	/**
	 * Tries up to tileRetry times and stops early once a response of at least 512 bytes arrives; a
	 * shorter or missing response, or an IOException, counts as a failed attempt. A tile that
	 * fails every attempt goes through queueTile(null), so it is neither saved nor recorded for
	 * resuming, and the chain moves on.
	 */
	private void fetchTile(TileKey key) {
		if (key == null) {
			queueTile(null);
			return;
		}
		byte[] tileData = null;
		HttpTileSource tileReader = new HttpTileSource(this.mapLayer);
		Tile tile = new Tile(key.getX(), key.getY(), (byte) key.getZoom());
		for (int i = 0; i < tileRetry; i++) {
			try {
				tileReader.fetch(tile, false);
				tileData = tileReader.getTileData();
				tileReader.requestCompleted(true);
				if ((tileData != null) && (tileData.length >= 512)) {
					break;
				}
			} catch (IOException e) {
			}
		}
		if ((tileData == null) || (tileData.length < 512)) {
			queueTile(null);
			return;
		}
		tileStore.saveTile(tileData, mapLayer.getMaxZoom(), key.getZoom(), key.getX(), key.getY());

		queueTile(key);
	}

	/**
	 * Called once every worker has run out of keys. If additional downloads are off or the levels
	 * reached their last zoom, the service ends. Otherwise it rebuilds the levels from one zoom
	 * above the highest level just covered, resetting failCount so that both chains can restart;
	 * for example, levels covering 10 to 12 restart at 13.
	 */
	private boolean nextLevel(boolean isFirst) {
		if ((!Shared.AppConfig.isMapAdditionalDownload()) || (this.tileLevels.isComplete())) {
			abortWithError();
			return true;
		}
		int zoom = this.tileLevels.normalizeBounds() + 1;
		this.tileLevels = null;
		this.failCount = 0;
		startDownload(this.source, zoom, TileLevels.StartCommand.Default, true);
		return true;
	}

	/**
	 * Synchronized on the service so the two chains never take the same key from the shared
	 * TileLevels iterator or race on failCount; the fetch itself runs outside the lock.
	 */
	private boolean processNextTile() {
		TileKey key;
		synchronized (this) {
		if (!running) {
			return false;
		}
		// Missing levels or no network use ends this chain; when the second chain ends the same
		// way, it calls abortWithError.
		if ((this.tileLevels == null) || (!this.preferences.canUseNetwork())) {
			this.failCount += 1;
			if (this.failCount >= this.threadCount) {
				return abortWithError();
			}
			return false;
		}
		key = this.tileLevels.nextTile();
		// A null key means this chain found the levels exhausted. Only when both chains have done
		// so does the level set finish: the area is marked enabled unless this was a First run cut
		// short, and nextLevel decides what follows.
		if (key == null) {
			this.failCount += 1;
			if (this.failCount >= this.threadCount) {
				if ((this.tileLevels.getStartCommand() != TileLevels.StartCommand.First) || (this.tileLevels.isComplete())) {
					DownloadSettings.setEnabled(true);
				}
				return nextLevel(true);
			}
			return false;
		}
		}
		fetchTile(key);

		return true;
	}

	/**
	 * Starts the once-a-second notification refresh and threadCount independent chains, each of
	 * which continues itself through queueTile.
	 */
	private void startWorkers() {
		this.handler.postDelayed(this.progressUpdater, 0L);
		for (int i = 0; i < this.threadCount; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					TileDownloadService.this.processNextTile();
				}
			});
			worker.start();
		}
	}

	/**
	 * Shows a dialog, releases resources and stops the service; nextLevel also calls it when the
	 * download ends. Returns true so processNextTile can return its result directly.
	 */
	private boolean abortWithError() {
		AlertDialogHelper alert = new AlertDialogHelper();
		alert.setMessage(super.getString(R.string.msg_download_tiles_genegral));
		alert.setPositiveRes(R.string.label_ok);
		alert.show();
		release();
		super.stopSelf();
		return true;
	}

	/**
	 * Clears running first, so workers and the notification loop stop at their next check. Leaving
	 * the foreground and unregistering the receiver sit in try/catch because release can run more
	 * than once, both from explicit stops and from onDestroy.
	 */
	private void release() {
		running = false;
		MapDownloader.cancel();
		this.handler.removeCallbacks(this.progressUpdater);
		try {
			super.stopForeground(true);
		} catch (Exception ex) {
		}
		if (this.icon != null) {
			if (!this.icon.isRecycled()) {
				this.icon.recycle();
			}
			this.icon = null;
		}
		try {
			super.unregisterReceiver(this.stopReceiver);
		} catch (Exception ex) {
		}
	}

	private PendingIntent createContentIntent() {
		Intent intent = new Intent(this, ActivityMap.class);
		return PendingIntent.getActivity(this, 0, intent, 0);
	}

	private PendingIntent createStopIntent() {
		// The action string is unique per notification id and matches the filter the stop receiver
		// is registered with in onStartCommand.
		Intent intent = new Intent(this.stopAction);
		return PendingIntent.getBroadcast(this, 0, intent, 134217728);
	}

	/**
	 * Returns false only after running is cleared, which ends the progress loop.
	 */
	private boolean updateNotification() {
		if (!running) {
			return false;
		}
		if (this.mapFormat == Shared.MapFormat.ZipTiles) {
			if (this.progress == null || this.progress.total == 0) {
				showNotification(0, 0, R.string.service_download_map_tiles_init, true);
				return true;
			}
			// Long division truncates before the conversion to double, so 37 done of 150 gives
			// 3700/150 = 24, and the modulo step leaves it at 24.
			double percent = this.progress.done * 100 / this.progress.total;
			double adjusted = percent - percent % 1;
			showNotification(100, (int) adjusted, this.progress.messageId, true);
			return true;
		}
		// Exceptions while building the notification are swallowed so the refresh loop keeps
		// running.
		try {
			if (tileLevels == null) {
				showNotification(0, 0, R.string.service_download_map_tiles_init, true);
			} else
				showNotification(100, tileLevels.getPercent(), R.string.service_download_map_tiles, true);

		} catch (Exception ex) {

		}

		return true;
	}

	/**
	 * On the archive path, progress callbacks fill a ProgressState labeled as downloading. On
	 * finish it is set to null, so extraction creates a new one with its own label.
	 */
	private void startTileDownload() {
		this.handler.postDelayed(this.progressUpdater, 0L);
		MapDownloader downloader = new MapDownloader(this.mapLayer);
		downloader.download(new MapDownloader.Listener() {
			public void onStart() {
				running = true;
			}

			public void onProgress(long total, long done) {
				if (progress == null) {
					progress = new ProgressState(R.string.service_download_map_percent);
				}
				progress.total = total;
				progress.done = done;
			}

			public void onFinish(boolean hasTiles) {
				progress = null;
				if (hasTiles) {
					startExtraction();
				} else {
					running = false;
					release();
				}
			}
		});
	}

	/**
	 * Unpacks the cached archive; a success marks the area enabled, and later starts check that
	 * flag and stop.
	 */
	private void startExtraction() {
		MapDownloader downloader = new MapDownloader(this.mapLayer);
		downloader.loadFromCache(new MapDownloader.Listener() {
			public void onStart() {
				running = true;
			}

			public void onProgress(long total, long done) {
				if (progress == null) {
					progress = new ProgressState(R.string.service_extract_map_percent);
				}
				progress.total = total;
				progress.done = done;
			}

			public void onFinish(boolean success) {
				if (success) {
					DownloadSettings.setEnabled(true);
				}
				progress = null;
				running = false;
				release();
			}
		});
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/**
	 * Each failed check stops the service: a debug flag, a stored refusal for this app version, a
	 * non-raster source, an area already enabled, no network use, or a missing or invalid
	 * adventure boundary.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getCrashLogger());

		if (DebugConfig.isTileComplete()) {
			super.stopSelf();
			return 0;
		}

		this.preferences = Preferences.getInstance();
		if (this.preferences.getDontDownloadMap() == AppBase.getAppInfo().getVersionCode()) {
			super.stopSelf();
			return 0;
		}
		this.mapLayer = MapSourceRegistry.getInstance().findSource(Preferences.getTileSource());
		if (this.mapLayer.getMapType() != Shared.MapType.Raster) {
			super.stopSelf();
			return 0;
		}
		this.mapFormat = AppBase.getAppInfo().getMapFormat();
		DownloadSettings.load();
		if (DownloadSettings.isEnabled()) {
			super.stopSelf();
			return 0;
		}
		if (!preferences.canUseNetwork()) {
			super.stopSelf();
			return 0;
		}
		this.notificationId = (Shared.AppConfig.getUniqueId() + Shared.requestCodeFile);
		this.stopAction = ("stopDownload" + this.notificationId);
		this.source = Preferences.getInstance().getAdventureBoundary();
		if ((this.source == null) || (!this.source.isValid())) {
			super.stopSelf();
			return 0;
		}
		// The boundary is widened before any grids are built, and the returned box replaces the
		// stored reference.
		this.source = this.source.expandByKilometer();
		loadIcon();

		this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
		this.numberFormat.setMinimumFractionDigits(0);
		this.numberFormat.setMaximumFractionDigits(0);
		// Only the tile-by-tile path needs an HTTP reader and the tile cache.
		if (mapFormat != Shared.MapFormat.ZipTiles) {
			this.tileReader = new HttpTileSource(mapLayer);
			this.tileStore = new TileCache();
		}
		super.registerReceiver(this.stopReceiver, new IntentFilter(this.stopAction));
		// running must be set before startDownload, because onLevelsReady and the workers return
		// at once while it is false.
		running = true;
		startDownload(source, 0, parseStartCommand(intent), false);
		return Service.START_NOT_STICKY;
	}
}

package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.TimeReceiver;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Background service that downloads pending adventure updates through the shared
 * AdventureTaskManager and mirrors its progress in a notification. onStartCommand stops and
 * reschedules the sync when nothing is pending; otherwise it submits the batch, unless this
 * instance already runs one, and goes to the foreground. The manager then calls the
 * DownloadListener methods, which update the progress bar, and onComplete stops the service and
 * may start the tile download. stopIfIdle and onDestroy release the executor, the icon and the
 * foreground state.
 */
public abstract class AdventureService extends Service implements TimeReceiver.TimeListener,
		AdventureTaskManager.DownloadListener {
	private int notificationId;
	private Bitmap largeIcon;
	private AdventureTaskManager taskManager;
	private final IBinder binder = new LocalBinder(this);
	private boolean showMap;
	private NotificationCompat.Builder notificationBuilder;

	@SuppressLint({
			"InlinedApi", "NewApi"
	})
	private void showNotification(int maximum, int progress, int messageId) {
		// A maximum of 0 means the indeterminate foreground notification: any earlier foreground
		// state is dropped before startForeground posts it again.
		if (maximum == 0) {
			stopForeground(true);
		}

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setLargeIcon(largeIcon);
		notificationBuilder.setSmallIcon(R.drawable.ic_notify_download);
		notificationBuilder.setContentTitle(super.getString(R.string.app_name));
		notificationBuilder.setContentText(super.getString(messageId));
		notificationBuilder.setContentIntent(createContentIntent());
		notificationBuilder.setColor(ColorUtils.getContextColor(this, R.color.appthemelight_material_primary_dark));
		notificationBuilder.setWhen(0L);
		notificationBuilder.setShowWhen(false);
		if (maximum == 0) {
			// Priority 2 is the highest NotificationCompat priority, applied only from API 16 on.
			if (Build.VERSION.SDK_INT > 15) {
				notificationBuilder.setPriority(2);
			}
			startForeground(notificationId, notificationBuilder.build());
		} else {
			// Progress updates are posted under the same id, so they replace the content of the
			// foreground notification instead of adding a second one.
			notificationBuilder.setProgress(maximum, progress, false);
			NotificationManager notificationManager = (NotificationManager) super.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}

	private void releaseResources() {
		if (taskManager != null) {
			taskManager.shutdown();
			taskManager = null;
		}
		if (largeIcon != null) {
			if (!largeIcon.isRecycled()) {
				largeIcon.recycle();
			}
			largeIcon = null;
		}
		// Exceptions here are ignored so that releasing still completes whatever state the service
		// is in.
		try {
			stopForeground(true);
		} catch (Exception e) {
			// doesn't matter
		}
	}

	private PendingIntent createContentIntent() {
		return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), 0);
	}

	@Override
	public void stopIfIdle() {
		// A service without a manager counts as idle as well, so it is stopped in that case too.
		if (taskManager == null || !taskManager.isBusy()) {
			releaseResources();
			super.stopSelf();
		}
	}

	@Override
	public void onAdventureProgress(int count, int witness) {
		// Skips the final report of the refresh phase, e.g. count 3 and witness 3, so the bar
		// never shows a finished refresh before the next phase reports.
		if (witness < count) {
			showNotification(count, witness, R.string.service_download_adventures);
		}
	}

	@Override
	public void onComplete() {
		super.stopSelf();
		// showMap comes from the SKIP_MAP extra of the last start intent that was not null.
		if (showMap) {
			AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
		}
	}

	@Override
	public void onPhotoProgress(int count, int witness) {
		showNotification(count, witness, R.string.service_download_photos);
	}

	@Override
	public void onPoiProgress(int count, int witness) {
		showNotification(count, witness, R.string.service_download_adventure_pois);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for valid adventures to download
		AdventureList adventures = AdventureList.loadPendingUpdates();
		// With nothing pending the service stops right away and relies on the scheduled alarm to
		// start it again.
		if (adventures.size() == 0) {
			super.stopSelf();

			// schedule the next adventure sync
			SyncScheduler.schedule();
			return START_STICKY_COMPATIBILITY;
		}

		if (intent != null) {
			// A sticky restart delivers a null intent, so showMap then keeps its earlier value.
			showMap = !intent.getBooleanExtra("SKIP_MAP", false);
		}

		// install our own crash handler
		Thread.UncaughtExceptionHandler handler = AppBase.getInstance().getCrashLogger();
		Thread.setDefaultUncaughtExceptionHandler(handler);

		notificationId = Shared.appConfig.getUniqueId() + Shared.requestCodeGps;
		largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		// A batch that this running service started keeps its counters and adventures; after a
		// stop or destroy releaseResources has nulled the field, so the next start submits again.
		boolean batchRunning = taskManager != null && taskManager.isBusy();
		taskManager = AdventureTaskManager.getInstance();
		taskManager.setListener(this);
		if (!batchRunning) {
			taskManager.reset();
			taskManager.submitAdventures(adventures);
		}

		// Goes to the foreground with the indeterminate notification on every start, also when an
		// earlier batch is still running.
		showNotification(0, 0, R.string.service_download_adventures);

		return START_STICKY;
	}

	public class LocalBinder extends Binder {
		private AdventureService service;

		public LocalBinder(AdventureService service) {
			this.service = service;
		}
	}
}

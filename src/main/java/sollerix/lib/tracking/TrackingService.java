/*
 * Runs location tracking as an Android service: GpsReceiver delivers fixes, addPoint filters them,
 * stamps a bearing and forwards them to a single TrackingListener, and while recording buffers
 * them and writes batches on a background task. When DebugConfig enables fake GPS, a stored track
 * is replayed on a handler timer instead. onStartCommand publishes a static instance that the
 * static pause, resume and refreshSettings calls need; without it they do nothing. Expected order:
 * startService to begin locating or replay, start or startAdventure to record, finishRecording to
 * flush and stop, then stop or onDestroy.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsEventHandler;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class TrackingService extends Service implements GpsReceiver.FixListener, GpsEventHandler {

	/**
	 * Set in onStartCommand and cleared in onDestroy; the static entry points act only while it is
	 * set.
	 */
	private static TrackingService instance;
    private boolean recording;
    private boolean replayMode;
    private Bitmap icon;
    private ActivityProfile profile;
    /**
     * Last bearing used, carried from point to point in addPoint.
     */
    private float bearing = 0;
    private boolean paused = false;
    /**
     * Points waiting to be written; setRecording and flushPoints replace it, and an
     * end-of-recording flush leaves it null until the next setRecording.
     */
    private TrackPointList pendingPoints;
    private final int startIndex = 0;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every DebugConfig.getGpsStep() until stopReplay removes it from the handler.
     */
    private final Runnable replayTask = new Runnable() {
        @Override
        public void run() {
            logNextPoint();
            handler.postDelayed(this, DebugConfig.getGpsStep());
        }
    };
    private LocalBinder binder;
	private GpsReceiver locationTracker;
    private NotificationCompat.Builder notificationBuilder;
    private TrackingListener listener;
    /**
     * Last accepted point, used by SpeedFilter for its accuracy test and by addPoint for
     * duplicates and bearings; seeded from the receiver when locating starts.
     */
    private TrackPoint lastPoint;
    private boolean locating;
    private Adventure adventure;
    private Track track;
    private int currentIndex;
    private SpeedFilter speedFilter = new SpeedFilter();
    private boolean batteryReceiverRegistered;
    private boolean charging;
    /**
     * Only the status extra decides the charging flag; ACTION_BATTERY_CHANGED is sticky, so
     * registering delivers the current state at once.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            onBatteryChanged(level, scale, status);
        }
    };

    /**
     * Only one listener is held; exceptions from its callbacks are logged, except reset, whose
     * exceptions are swallowed.
     */
    public interface TrackingListener {
        void onPoint(TrackPoint point);
        void reset();
        void onLocationEvent(GpsReceiver.GpsFix fix);
        void onGpsStatus(SatelliteList satellites);
        long getListenerId();
    }

    public TrackingService() {
        binder = new LocalBinder();
        // Fixed at construction, so switching fake GPS needs a new service instance.
        replayMode = DebugConfig.isFakeGps();
    }

    /**
     * Any status other than charging, full included, clears the flag; the flag only matters when
     * stopLocating decides whether to keep an idle GPS running.
     */
    private void onBatteryChanged(float level, float scale, int status) {
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            charging = true;
        } else {
            charging = false;
        }
        applyPowerMode();
    }

    public static void refreshSettings() {
        if (instance != null) {
            instance.applyPowerMode();
        }
    }

    /**
     * Writes only the first list passed, with its own writable connection on a background thread,
     * saving each point with 0 as the second argument.
     */
    private class SaveTrackPointsTask extends AsyncTask<TrackPointList,Void,Void> {

        @Override
        protected Void doInBackground(TrackPointList... params) {
            return saveTrackPoints(params);
        }

        protected Void saveTrackPoints(TrackPointList... pendingPoints) {
            TrackPointList pending = pendingPoints[0];
            SQLiteDatabase db = Databases.adventuresWritable();
            for (TrackPoint point : pending) {
                point.saveToDatabase(db, 0);
            }
            db.close();
            return null;
        }
    }

    /**
     * Catches listener exceptions so an exception in the consumer does not stop fix processing.
     */
    private void dispatchPoint(TrackPoint point) {
        if (listener != null) {
            try {
                listener.onPoint(point);
            } catch (Exception e) {
                AppBase.getInstance().getCrashLogger().logException(e);
            }
        }
    }

    /**
     * Decides which fixes are kept while recording, holding a window of the last five moving
     * points; pointCount counts moving points accepted since the last clear.
     */
    private class SpeedFilter {

        private TrackPointList recentPoints = new TrackPointList();
        private int pointCount;

        public SpeedFilter() {
        }

        public void clear() {
            recentPoints.clear();
            pointCount = 0;
        }

        /**
         * Checks run in order, and the first match decides: the network rule, then the accuracy
         * rule, then a speed under 0.1 is accepted without entering the window; anything else
         * enters the window, dropping the oldest beyond five. Example: lastPoint accuracy 5, new
         * accuracy 12, moved 2 with a distance interval of 3, so it is rejected.
         */
        public boolean accept(TrackPoint point) {
            boolean accepted = false;
            if (pointCount > 3 && "network".equals(point.getProvider())) {
                accepted = false; // network fixes are only used in the early stage
            } else if (lastPoint != null && recording && point.getAccuracy() > lastPoint.getAccuracy() && point.distanceTo(lastPoint) < profile.getDistanceInterval()) {
                accepted = false; // reject a point with lower accuracy if the displacement is not significant;
            } else if (point.getSpeed() < 0.1f) {
                accepted = true;
            } else {
                if (pointCount > 3) {
                    float speed = averageSpeed();
                    if (point.getSpeed() > speed * 2) {
                        // speed outliers are still accepted
                    }
                }
                synchronized (recentPoints) {
                    recentPoints.add(point);
                    if (recentPoints.size() > 5) {
                        recentPoints.remove(0);
                    }
                }
                pointCount++;
                accepted = true;
            }
            return accepted;
        }

        /**
         * Uses only window points faster than 0.1, indexed by window position i. When the sum of i
         * squared exceeds their count it returns (sum of i times speed minus sum of speeds)
         * divided by that difference, otherwise the mean speed. Example: speeds 1, 2, 3 at i 0 to
         * 2 give (8 - 6) / (5 - 3) = 1.
         */
        private float averageSpeed() {
            synchronized (recentPoints) {
                float sum = 0;
                float sumX = 0;
                float sumY = 0;
                float sumXY = 0;
                float sumX2 = 0;
                float sumY2 = 0;
                int n = 0;

                for (int i = 0; i < recentPoints.size(); i++) {
                    float speed = recentPoints.get(i).getSpeed();
                    if (speed > 0.1f) {
                        sum += speed;
                        n++;

                        sumXY += i * speed;
                        sumX2 += speed * speed;
                        sumY2 += (float) (i * i);
                        sumY += speed;
                        sumX += 1;
                    }
                }

                float dx = (sumY2 - sumX * sumX / n);

                if (dx > 0) {
                    float freq = (sumXY - sumX * sumY / n) / dx;
                    return freq;
                }
                return sum / n;
            }
        }
    }

    /**
     * Does nothing while already recording. The profile is stored before setRecording because the
     * new track takes its color and width from it.
     */
    private void startProfile(ActivityProfile profile) {
        if (!recording) {
            this.profile = profile;
            locationTracker.startUsingListener(this.profile.getTimeInterval(), this.profile.getDistanceInterval());
            showNotification();
            setRecording(true);
        }
    }

    /**
     * Always opens ActivityMap with request code 0 and no flags.
     */
    private PendingIntent buildContentIntent(boolean isTrackActivityShowing) {
        return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), 0);
    }

    /**
     * No-op until onStartCommand has published an instance.
     */
    public static void pause() {
        if (instance != null) {
            instance.pauseGps();
        }
    }

    public static void resume() {
        if (instance != null) {
            instance.resumeGps();
        }
    }

    /**
     * Acts only when idle and locating; with stopService true, updates always stop and locating is
     * cleared, even while charging.
     */
    private void stopLocating(boolean stopService) {
        if (!recording && locating) {
            if (!stopService) {
                // keep locating while charging; without smart GPS fall back to a coarse interval
                if (charging) {
                    return;
                }
                if (!Preferences.getInstance().isSmartGps()) {
                    locationTracker.startUsingListener(30, 15);
                    return;
                }
            }
            locationTracker.stopUpdates();
            locating = false;
        }
    }

    /**
     * Ignored in replay mode. Starting clears the filter and builds a track from the preferred
     * activity type and the profile's color and width, then lets a set adventure override type and
     * difficulty; stopping forgets the adventure. Either way the buffer restarts empty, and
     * profile must be set before recording starts.
     */
    private void setRecording(boolean recording) {
        if (!replayMode) {
            if (recording) {
                speedFilter.clear();
                track = new Track();
                TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
                track.setActType(type.getCode());
                track.setAdvType(Adventure.ActivityType.fromTracking(type).getCode());
                track.setTrackTypeDif(1);
                track.setColor(profile.getColor());
                track.setWidth(profile.getWidth());
                if (adventure != null) {
                    track.setAdventure(adventure.getRowId());
                    Adventure.ActivityType advType = adventure.getActivityType();
                    track.setActType(TrackingActivity.ActivityType.fromAdventureType(advType).getCode());
                    track.setAdvType(advType.getCode());
                    track.setTrackTypeDif(adventure.getDifficulty());
                }
            } else {
                adventure = null;
            }
            pendingPoints = new TrackPointList();
            this.recording = recording;
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void showNotification() {
        // Removes any earlier foreground notification before posting the rebuilt one.
        stopForeground(true);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setLargeIcon(icon);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_tracking);
        notificationBuilder.setContentTitle(super.getString(R.string.app_name));
        notificationBuilder.setContentText(super.getString(R.string.menu_tracking_notification));
        notificationBuilder.setContentIntent(buildContentIntent(false));
        notificationBuilder.setColor(ColorUtils.getContextColor(this, R.color.appthemelight_material_primary_dark));
        notificationBuilder.setShowWhen(false);
        // Priority 2 is NotificationCompat's maximum; it is set only above API 15.
        if (Build.VERSION.SDK_INT > 15) {
            notificationBuilder.setPriority(2);
        }
        startForeground(Shared.requestCodeMap, notificationBuilder.build());
    }

    /**
     * While recording, each tick advances one index; while not recording the same point is
     * dispatched again. An index past the end of the point list throws, and the exception is
     * caught and printed.
     */
    private void logNextPoint() {
        if (replayMode) {
            if (recording) {
                if (currentIndex < track.getPointsCount()) {
                    currentIndex++;
                }
            }
            try {
                dispatchPoint(track.getPoints().get(currentIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addPoint(TrackPoint point) {

        if (point != null) {
            // Points pass unfiltered when not recording; when recording, the speed filter runs
            // only for fixes with good PDOP, so poor fixes never enter its window.
            if (!recording || point.hasGoodPdop() && speedFilter.accept(point)) {
                if (lastPoint == null) {
                    if (point.hasBearing()) {
                        bearing = point.getBearing();
                    }
                } else {
                    // An identical point is dropped entirely: it is neither dispatched nor
                    // buffered, and lastPoint is unchanged.
                    if (lastPoint.isSamePoint(point)) {
                        return;
                    }
                    float trail = lastPoint.bearingTo(point);
                    if (trail == 0) {
                        trail = point.getBearing();
                    }

                    // When both the computed and the fix bearing are zero, the previous bearing is
                    // kept and stamped on the point.
                    if (trail != 0) {
                        bearing = lastPoint.bearingTo(point);
                    }

                    point.setBearing(bearing);
                }
                lastPoint = point;
                dispatchPoint(point);

                if (recording) {
                    pendingPoints.add(point);
                    // Every 100 buffered points go to the database in one background write.
                    if (pendingPoints.size() >= 100) {
                        flushPoints(false);
                    }
                }
            }
        }
    }

    /**
     * If already locating and idle, only reapplies the idle intervals. Otherwise builds a new
     * GpsReceiver with this service as fix listener, starts it with the idle intervals and seeds
     * lastPoint from it; a disabled GPS provider does not stop this start.
     */
    private void startLocating() {
        Preferences prefs = Preferences.getInstance();
        if (locating) {
            if (!recording) {
                locationTracker.startUsingListener(prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());
            }
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS provider is off: tell the listener to reset
                if (listener != null) {
                    try {
                        listener.reset();
                    } catch (Exception e) {
                    }
                }
            }
            locationTracker = new GpsReceiver(this);
            locationTracker.setFixListener(this);
            locationTracker.startWithInterval(this, prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());

            lastPoint = locationTracker.getTrackPoint();
            locating = true;
        }
    }

    /**
     * Loads the debug track, marks every point as GPS-provided and dispatches the first point;
     * replayTask.run then dispatches again and schedules the next tick. An empty track starts
     * nothing.
     */
    private void startReplay() {
        currentIndex = startIndex;
        SQLiteDatabase db = Databases.adventuresReadable();
        track = new Track();
        track.loadByIdOrdered(db, DebugConfig.getTrackId(), DebugConfig.isTrackReverse());
        db.close();
        for (TrackPoint point : track.getPoints()) {
            point.setProvider(LocationManager.GPS_PROVIDER);
        }
        if (track.getPointsCount() != 0) {
            dispatchPoint(track.getPoints().get(currentIndex));
            replayTask.run();
        }
    }

    private void stopReplay() {
        try {
            handler.removeCallbacks(replayTask);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: flushPoints(true) hands over the buffer before setRecording(false) installs a
     * fresh one, so recorded points are not mixed into the new buffer; the receiver returns to
     * idle intervals and the foreground notification is removed.
     */
    private void stopRecording() {
        if (recording) {
            Preferences prefs = Preferences.getInstance();
            locationTracker.startUsingListener(prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());
            flushPoints(true);
            setRecording(false);
            speedFilter.clear();
            stopForeground(true);
        }
    }

    public void setListener(TrackingListener listener) {
        this.listener = listener;
    }

    /**
     * Idempotent. While paused, onLocationChanged ignores incoming fixes.
     */
    private void pauseGps() {
        if (!paused) {
            paused = true;
            if (locationTracker != null) {
                locationTracker.stopUpdates();
            }
        }
    }

    /**
     * Feeds lastPoint through addPoint again, restarts updates and reapplies the profile
     * intervals; profile is never cleared in this class, so after a recording ends its intervals
     * still apply.
     */
    private void resumeGps() {
        if (paused) {
            paused = false;
            if (lastPoint != null) {
                addPoint(lastPoint);
            }
            if (locationTracker != null) {
                locationTracker.startUpdates(this);
                if (profile != null) {
                    locationTracker.startUsingListener(profile.getTimeInterval(), profile.getDistanceInterval());
                }
            }
        }
    }

    @Override
    public void onFixUpdated(GpsReceiver.GpsFix fix) {
        if (listener != null) {
            try {
                listener.onLocationEvent(fix);
            } catch (Exception e) {
                AppBase.getInstance().getCrashLogger().logException(e);
            }
        }
    }

    @Override
    public void onFixLost() {
    }

    /**
     * Fixes arriving while paused are dropped, not queued.
     */
    @Override
    public void onLocationChanged(GpsSource source, TrackPoint point) {
        if (!paused) {
            addPoint(point);
        }
    }

    @Override
    public void onStatusChanged(GpsSource source, String provider, int status, Bundle extras) {
        
    }

    @Override
    public void onProviderEnabled(GpsSource source, String provider) {

    }

    @Override
    public void onProviderDisabled(GpsSource source, String provider) {

    }

    @Override
    public void onSatellites(SatelliteList satellites) {
        if (listener != null) {
            try {
                listener.onGpsStatus(satellites);
            } catch (Exception e) {
                AppBase.getInstance().getCrashLogger().logException(e);
            }
        }
    }

    /**
     * In replay mode the profile is ignored; recording only rewinds the replay index and sets the
     * flag.
     */
    public void start(ActivityProfile profile) {
        if (replayMode) {
            currentIndex = startIndex;
            recording =true;
        } else {
            startProfile(profile);
        }
    }

    /**
     * The adventure is set before start so setRecording links the new track to it.
     */
    public void startAdventure(ActivityProfile profile, long advId) {
        adventure = new Adventure(advId);
        start(profile);
    }

    public void stopTrackingMode(boolean stopService) {
        if (replayMode) {
            stopReplay();
        } else {
            stopLocating(stopService);
        }
    }

    /**
     * Swaps only when the ids match, so a listener with another id is ignored; a listener must
     * already be set.
     */
    public void replaceListener(TrackingListener listener) {
        if (this.listener.getListenerId() == listener.getListenerId()) {
            this.listener = listener;
        }
    }

    /**
     * The buffer is swapped before the old list goes to the background task, so new points never
     * land in a list being written. Requires pendingPoints non-null; with endOfRecording it
     * becomes null.
     */
    public void flushPoints(boolean endOfRecording) {
        if (pendingPoints.size() != 0) {
            TrackPointList tmpPending = pendingPoints;
            if (endOfRecording) {
                pendingPoints = null;
            } else {
                pendingPoints = new TrackPointList();
            }
            new SaveTrackPointsTask().execute(tmpPending);
        }
    }

    public void startService() {
        if (replayMode) {
            startReplay();
        } else {
            startLocating();
        }
    }

    public void stop() {

        stopTrackingMode(true);
    }

    public void finishRecording() {
        if (replayMode) {
            currentIndex = startIndex;
            recording = false;
        } else {
            stopRecording();
        }
    }

    public void clearTrack() {
        if (!replayMode) {
            track = null;
        }
    }

    /**
     * Replay mode returns a new empty track on each call, not the replayed one.
     */
    public Track getTrack() {
        return replayMode ? new Track() : track;
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    public boolean isRecording() {
        return recording;
    }

    public void flushPending() {
        flushPoints(false);
    }

    /**
     * Afterwards onBind returns null.
     */
    public void clearBinder() {
        binder = null;
    }

    public class LocalBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Finishes a recording first so its buffered points are flushed before locating stops; icon
     * recycling and receiver removal follow, and instance is cleared last.
     */
    @Override
    public void onDestroy() {
		if(recording) {
			finishRecording();
		}
		stopTrackingMode(true);
        if (icon != null) {
            if (!icon.isRecycled()) {
                icon.recycle();
            }
            icon = null;
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
        unregisterBatteryReceiver();
        instance = null;
    }

    /**
     * With smart GPS, charging state is watched through the battery receiver; without it, locating
     * is started if needed and the receiver removed.
     */
    private void applyPowerMode() {
        if (Preferences.getInstance().isSmartGps()) {
            if (!batteryReceiverRegistered) {
                registerBatteryReceiver();
            }
        } else {
            if (!locating) {
                startLocating();
            }
            if (batteryReceiverRegistered) {
                unregisterBatteryReceiver();
            }
        }
    }

    private void registerBatteryReceiver() {
        if (Preferences.getInstance().isSmartGps() && !batteryReceiverRegistered) {
            try {
                super.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                batteryReceiverRegistered = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * The flag is cleared even when unregistering throws.
     */
    private void unregisterBatteryReceiver() {
        if (batteryReceiverRegistered) {
            try {
                super.unregisterReceiver(batteryReceiver);
            } catch (Exception e) {
            }
            batteryReceiverRegistered = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Publishing the instance first lets the static pause, resume and refreshSettings reach
        // this service.
        instance = this;
        // Installs the crash logger as the default handler for uncaught exceptions on every
        // thread.
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getCrashLogger());
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // setRecording and addPoint use it; a recording started by a tracker that was bound before
        // this request has one from construction.
        speedFilter = new SpeedFilter();
        return START_NOT_STICKY; // don't restart the service if killed
    }
}

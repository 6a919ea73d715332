/*
 * Connects the map screen to the bound TrackingService and turns each location point the service
 * reports into map, track-layer and listener updates. While an adventure is being followed, each
 * recorded GPS point is matched against it through locate(). That match produces
 * TrackingDirections, the off-route dialog, a switch of walking direction, or an automatic stop
 * near the end. Stopping takes the service's track, reloads its points from trackpoints_temp in a
 * background task and opens an edit dialog. Saving from that dialog simplifies the track, writes
 * it with progress and empties the temp table. Most methods need onServiceConnected to have set
 * service first; until then they return early.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DownloadProgressDialog;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.AdventureRecord;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.AlertDialogHelper;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;

/**
 * Receives points and GPS status from the service as TrackingListener, edit-dialog results as
 * TrackListener, and the binding itself as ServiceConnection.
 */
public class Tracker implements
		TrackEditDialog.TrackListener,
		TrackingService.TrackingListener,
		ServiceConnection {

	/**
	 * Static, so every Tracker shares these values; updateScaleFactors overwrites them from base
	 * values times the activity factor. endRadius and nearRadius are compared with
	 * Location.distanceTo results, which are metres.
	 */
	public static int startRadius = 50;
	public static int endRadius = 10;
	public static int nearRadius = 10;
	public static int offRouteRadius = 20;
	public static int reacquireRadius = 10;
	public static int gpsRadius = 50;
	public static int snapRadius = 25;
	public static int maxRadius = 50;
	public static int minRadius = 10;
	public static int turnCount = 3;
	/**
	 * Passed to computeStatistics when track details are shown; updateScaleFactors sets it from
	 * the profile sensitivity, or from the adventure activity's maximum speed.
	 */
	public static float simplifyTolerance = 10f;

	/**
	 * Every callback is skipped while listener is null, which holds when the activity does not
	 * implement this interface and after releaseTracker.
	 */
	public interface TrackerListener {
		void showMessage(int resId, boolean vibrate, boolean ring, boolean longDuration);
		void onGpsFix(GpsReceiver.GpsFix fix);
		void onSatellites(SatelliteList satellites);
		void onAdventureSet(Adventure adventure, DirectionEnum direction);
		void onTrackSaved(Track track);
		void onPointAdded(TrackPoint point);
		void onPointUpdated(TrackPoint point, TrackingData data);
		void onDirectionsChanged(TrackingDirections directions);
		void showTitle(String title);
		void onPointSet(TrackPoint point);
		void onTrackingStarted(TrackPoint point, TrackingData data);
		void refreshMenu();
	}

	/**
	 * loadPointerResources already calls mapLayer.setBitmap, so mapLayer must be non-null here.
	 * bindService answers asynchronously, so service stays null until onServiceConnected runs.
	 */
	public Tracker(FragmentActivity activity, CompassLayer mapLayer, TrackLayer trackLayer) {
		this.activity = activity;
		if (activity instanceof TrackerListener)
			listener = (TrackerListener) activity;
		this.mapLayer = mapLayer;
		this.trackLayer = trackLayer;
		loadPointerResources(R.array.pointers_blue);
		updateScaleFactors();
		Intent intent = new Intent(this.activity, TrackingService.class);
		activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public static enum DirectionEnum { Normal, Reversed }

	private FragmentActivity activity;
	private TrackLayer trackLayer;
	private CompassLayer mapLayer;
	private TrackerListener listener;
	/**
	 * startAdventure keeps both orientations of the chosen route; switchAdventureDirection swaps
	 * currentAdventure between them and flips direction to match.
	 */
	private Adventure forwardAdventure;
	private Adventure reversedAdventure;
	private Adventure currentAdventure;
	private ActivityProfile trackingConfig;
	/**
	 * Becomes true once a point lies within the matching radius. Only then are the off-route
	 * dialog shown and distanceSinceStart accumulated.
	 */
	private boolean onCourse;
	private boolean startNotified;
	private boolean offRoute;
	private boolean gpsPromptShown;
	/**
	 * -1 means the position has not yet been placed on the adventure, so matchAdventure first
	 * searches for a start index.
	 */
	private int adventureIndex;
	private int lastSegment;
	/**
	 * Remaining adventure distance from the previous match; 0 means no baseline yet, so the
	 * moving-away test is skipped.
	 */
	private long remainingDistance = 0;
	/**
	 * Sum of metres by which the remaining distance grew on consecutive matches; once large enough
	 * the direction is switched.
	 */
	private long waitCounter = 0;
	private long distanceSinceStart = 0;
	private TrackPoint lastPoint;
	/**
	 * Last matched position on the route (status.getPrevious()); the end-of-route test and
	 * distanceSinceStart are measured from it.
	 */
	private TrackPoint previousPoint;
	private DirectionEnum direction = DirectionEnum.Normal;
	private Bitmap trackBitmap;
	private TrackingData trackingData = new TrackingData();
	private boolean rotateWithBearing;
	private AlertDialog offRouteDialog;
	private boolean paused;
	private int pointerNormalRes;
	private int pointerActiveRes;
	/**
	 * Creation time, returned by getListenerId as this listener's identity.
	 */
	private long startTime = new DateTime().getMillis();
	private Track currentTrack;
	private TrackingService service = null;

	/**
	 * waitCounter is reset even when the dialog is already up. offRoute makes the dialog appear
	 * once per excursion; only dismissOutOfRouteDialog clears offRoute again. Continue only closes
	 * the dialog and leaves offRoute set, so no new prompt appears until the walker is back on
	 * course. Stop ends the recording without the adventure-removed notice.
	 */
	private void showOutOfRouteDialog() {
		waitCounter = 0;
		if (activity == null || offRoute)
			return;
		offRoute = true;
		String msg = "\n" + activity.getString(R.string.msg_out_of_route) + "\n";
		View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		offRouteDialog = new AlertDialog.Builder(activity)
				.setMessage(msg)
				.setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						continueAfterPrompt();
					}
				})
				.setNegativeButton(R.string.label_stop, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopAfterPrompt();
					}
				})
				.setCustomTitle(title)
				.show();
		if (listener != null)
			listener.showMessage(0, true, true, true);
	}

	/**
	 * The continue message is shown only when the walker had already covered more than 10 while on
	 * course; the dialog reference is cleared so later calls do nothing.
	 */
	private void dismissOutOfRouteDialog() {
		if (offRoute) {
			boolean wasOnCourse = onCourse;
			if (distanceSinceStart > 10 & wasOnCourse && listener != null)
				listener.showMessage(R.string.msg_adventure_continues, false, false, false);
			offRoute = false;
		}
		if (offRouteDialog != null) {
			offRouteDialog.dismiss();
			offRouteDialog = null;
		}
	}

	private void continueAfterPrompt() {
		offRouteDialog.dismiss();
	}

	private void stopAfterPrompt() {
		stopTracking(false);
	}

	/**
	 * Carries only latitude and longitude under the provider name "fake"; sendInitialDirections
	 * uses it as a display target, never as a recorded fix.
	 */
	public static TrackPoint toTrackPoint(AdventurePoint point) {
		Location location = new Location("fake");
		location.setLatitude(point.getLatitude());
		location.setLongitude(point.getLongitude());
		return new TrackPoint(location);
	}

	/**
	 * Deletes every row of the temp table; the caller opens and closes the database.
	 */
	private void clearTempPoints(SQLiteDatabase database) {
		database.execSQL("delete from trackpoints_temp");
	}

	/**
	 * Reads the temp points in the background, then on the UI thread closes the progress dialog
	 * and opens the track details.
	 */
	private class LoadTrackTask extends AsyncTask<Track, Integer, Track> {

		private DownloadProgressDialog progressDialog;
		private boolean showAfterLoad;

		public LoadTrackTask(DownloadProgressDialog progressDialog, boolean showAfterLoad) {
			super();
			this.progressDialog = progressDialog;
			this.showAfterLoad = showAfterLoad;
		}

		@Override
		protected Track doInBackground(Track... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Track track) {
			onLoadFinished(track);
		}

		/**
		 * Rows are read in _id order, so points keep the order they were recorded in; the cursor
		 * is closed before its database.
		 */
		protected Track loadInBackground(Track... params) {
			Track track = params[0];
			SQLiteDatabase database = Databases.adventuresWritable();
			Cursor cursor = database.rawQuery("select * from trackpoints_temp order by _id", null);
			track.getPoints().loadFromCursor(cursor);
			cursor.close();
			database.close();
			return track;
		}

		protected void onLoadFinished(Track track) {
			super.onPostExecute(track);
			progressDialog.dismiss();
			showTrackDetails(track, showAfterLoad);
		}
	}

	/**
	 * Progress uses two kinds of values: -1 marks a new phase, whose text and maximum come from
	 * progressMessageRes and progressSteps; values of 0 or more are point positions.
	 */
	private class SaveTrackTask extends AsyncTask<Track, Integer, Long> {

		private Tracker tracker;
		private DownloadProgressDialog progressDialog;
		private boolean updateMap;
		private Context context;
		private int progressSteps;
		private int progressMessageRes = 0;

		public SaveTrackTask(Context context, Tracker tracker, DownloadProgressDialog progressDialog, boolean updateMap) {
			super();
			this.context = context;
			this.tracker = tracker;
			this.progressDialog = progressDialog;
			this.updateMap = updateMap;
		}

		@Override
		protected Long doInBackground(Track... params) {
			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(Long aLong) {
			onSaveFinished(aLong);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onSaveProgress(progress);
		}

		/**
		 * An empty temp table returns id 0 straight away. Otherwise the order is: simplify, close
		 * the track, save the header, then save each point under the new id. With 120 points the
		 * bar is set to 120 and advances 1 to 120. The temp table is then cleared, signs are
		 * linked to the id when supported, and the map shows the track if requested.
		 */
		protected Long saveInBackground(Track... params) {
			Track track = params[0];
			SQLiteDatabase database = Databases.adventuresWritable();
			Cursor cursor = database.rawQuery("select * from trackpoints_temp order by _id", null);
			track.getPoints().loadFromCursor(cursor);
			cursor.close();
			TrackPointList points = track.getPoints();
			if (points.size() == 0)
				return 0L;
			progressMessageRes = R.string.progress_track_generalize;
			publishProgress(-1);
			track.simplifyPoints();
			track.setClosed(true);
			progressSteps = points.size();
			progressMessageRes = R.string.progress_track_save;
			publishProgress(-1);
			long id = track.save(database);
			if (id > 0) {
		        int position = 0;
		        for (TrackPoint point : track.getPoints()) {
		            point.saveToDatabase(database, id);
		            ++position;
		            publishProgress(position);
		        }
			}
			progressMessageRes = R.string.progress_memory_clean;
			publishProgress(-1);
			tracker.clearTempPoints(database);
			database.close();
			if (AppBase.getAppInfo().isSupportsSigns())
		        Databases.signsDbHelper().assignTrackId(id);
	        if (updateMap) {
				ActivityMap map = ActivityMap.getInstance();
				if (map != null) {
					map.showTrack(track);
				}
	        }
			return id;
		}

		/**
		 * finishTrack clears the drawn track and reports currentTrack as saved to the listener.
		 */
		protected void onSaveFinished(Long aLong) {
			super.onPostExecute(aLong);
			progressDialog.dismiss();
			tracker.finishTrack();
		}

		protected void onSaveProgress(Integer[] progress) {
			super.onProgressUpdate(progress);
			int position = progress[0];
			if (position < 0)
				progressDialog.setDescriptionAndMax(context.getString(progressMessageRes), progressSteps);
			else
				progressDialog.setProgress(position);
		}
	}

	/**
	 * A track with fewer than two points only gets an alert, after clearing the layer and closing
	 * the signs database. Otherwise statistics are computed and TrackEditDialog opens with this
	 * object as its listener, so save, delete and cancel come back to the callbacks below.
	 */
	private void showTrackDetails(Track track, boolean showAdventureName) {
		currentTrack = track;
		if (currentTrack.getPoints().size() < 2) {
			if (trackLayer != null)
				trackLayer.clear();
			Databases.closeSigns();
			View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setCustomTitle(title)
					.setMessage(R.string.alert_no_track_points)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
		else {
			currentTrack.computeStatistics(simplifyTolerance);
			TrackEditDialog dialog = new TrackEditDialog();
			dialog.setTrack(track, true, showAdventureName);
			dialog.setListener(this);
			dialog.show(activity.getSupportFragmentManager(), "Track");
		}
	}

	/**
	 * Skips null points and repeats of the last point. The POI proximity check runs for each new
	 * point, even before the service is bound and while not recording.
	 */
	private void processLocation(TrackPoint p) {
		if (p == null || (lastPoint != null && lastPoint.isSamePoint(p)))
			return;
		PoiProximityChecker.checkNearby(p);
		boolean isRecording = isRecording();
		// while recording only GPS fixes are used
		if (isRecording && !p.getProvider().equals("gps"))
			return;
		// Repeated fixes and the onPointSet call below only happen once the service is bound.
		if (service == null)
			return;
		// onPointSet fires only when the previous point was not a GPS fix, for example the first
		// point or a network position.
		if (lastPoint != null && lastPoint.getProvider().equals("gps")) {
			if (p.isSamePoint(lastPoint))
				return;
		}
		else if (listener != null)
			listener.onPointSet(p);
		// Must run before lastPoint is replaced, because matchAdventure measures bearings from
		// lastPoint to the new point.
		TrackPoint point = matchAdventure(p);
		if (isRecording) {
			// trackingData gets the raw fix even when the map shows a point snapped to the route.
			trackingData.addPoint(p);
			p.setSpeed(trackingData.getCurrentSpeed());
		}
		lastPoint = p;
		// A null match, after a stop or while waiting on direction, still moves the marker to the
		// raw fix.
		if (point == null)
		{
			if (mapLayer != null && !paused)
				mapLayer.setPosition(p, createMarkerBitmap(p));
			return;
		}
		if (mapLayer != null && !paused) {
			mapLayer.setPosition(point, createMarkerBitmap(point));
		}
		// Track-layer points are added even while paused; only the marker and listener updates
		// stop.
		if (isServiceTracking() && trackLayer != null)
			trackLayer.addPoint(point);
		if (listener == null || paused)
			return;
		listener.onPointUpdated(lastPoint, trackingData);
	}

	/**
	 * With a new adventure it rescales the radii, reads the stay-on-road preference, and empties
	 * both the drawn track and the temp table so the new recording starts empty. In every case the
	 * pointer image is reloaded, active or normal as the service state requires.
	 */
	private void refreshTracking(boolean adventureSelected) {
		if (adventureSelected) {
			updateScaleFactors();
			rotateWithBearing = Preferences.getInstance().isGpsStayOnRoad();
			trackLayer.clear();
			clearTempTable();
		}
		loadPointerBitmap();
		mapLayer.setBitmap(createCurrentMarker());
		if (listener != null) {
			if (adventureSelected)
				listener.onTrackingStarted(lastPoint, trackingData);
			else
				listener.onPointAdded(lastPoint);
		}
	}

	// Matches the point against the current adventure, reports directions and returns the point to show
	private TrackPoint matchAdventure(TrackPoint point) {
		// The point is returned unchanged and no directions are sent unless recording, an
		// adventure with a first point is set, and a listener exists.
		if (!isRecording() || currentAdventure == null || currentAdventure.getFirstPoint() == null)
			return point;
		if (listener == null || point == null)
			return point;
		int segChanged = 0;
		TrackPoint result = null;
		float distanceToStart = 0;
		TrackPoint current = null;
		TrackPoint next = null;
		long nextDistance = 0;
		Photo waypoint = null;
		TrackingDirections.TrackingTypeEnum message = TrackingDirections.TrackingTypeEnum.Initializing;
		// Until onCourse the start search radius is unlimited. Failing that, a fix within
		// nearRadius of the first point starts at index 0: with nearRadius 10, a fix 7 away
		// qualifies. A NaN or failed distance becomes 0 and does not qualify.
		if (adventureIndex < 0) {
			int radius = onCourse ? nearRadius : Integer.MAX_VALUE;
			adventureIndex = currentAdventure.findNearIndex(point, radius, Adventure.NearType.Start);
			if (adventureIndex < 0) {
				try {
					distanceToStart = currentAdventure.getFirstPoint().toLocation().distanceTo(point);
				}
				catch (Exception ignored) {}
				if (Double.isNaN(distanceToStart))
					distanceToStart = 0;
				if (distanceToStart > 0 && distanceToStart < nearRadius) {
					adventureIndex = 0;
					segChanged = 1;
				}
			}
		}
		AdventureRecord segment = null;
		AdventureRecord segmentEnd = null;
		Poi poi = null;
		long index = 0;
		float bearing = 0;
		float speed = 0;
		long distance = 0;
		int radius = nearRadius;
		// adventureIndex may still be -1 here when no start was found.
		NavigationStatus status = currentAdventure.locate(adventureIndex, point);
		if (status != null) {
			// Because point is non-null, this adds the fix accuracy and truncates: nearRadius 10
			// plus accuracy 8.4 gives 18.
			radius = adjustRadius(radius, point);
			// The adventure name is shown once per recording; startNotified is cleared only in
			// stopTracking.
			if (!startNotified && status.getFraction() <= radius) {
				if (listener != null) {
					listener.showTitle(currentAdventure.getName());
					onCourse = true;
					waitCounter = 0;
				}
				startNotified = true;
			}
			message = TrackingDirections.TrackingTypeEnum.Tracking;
			int segIndex = -1;
			if (status.getRouteStart() != null)
				segIndex = status.getRouteStart().getIndex();
			if (lastSegment != segIndex)
				segChanged = 1;
			lastSegment = segIndex;
			int newIndex = status.getStartIndex();
			// Falling back to index 0 after progress is treated as the end: recording stops and
			// null is returned.
			if (adventureIndex > 0 && newIndex == 0) {
				stopTracking(true);
				return null;
			}
			adventureIndex = newIndex;
			segment = status.getRouteStart();
			segmentEnd = status.getRouteEnd();
			distance = status.getTime();
			speed = status.getSpeed();
			current = status.getCurrent();
			bearing = status.getEndIndex();
			nextDistance = (long) status.getRatio();
			index = status.getEndIndex();
			next = status.getPrevious();
			// Counts distance between successive matched positions only while on course.
			if (onCourse && previousPoint != null)
				distanceSinceStart += previousPoint.distanceTo(next);
			previousPoint = next;
			double range = status.getFraction();
			// Hysteresis using accuracy 5 and factor 1: the walker goes off route beyond 25 and
			// only comes back at 15 or less, because while offRoute the reacquire limit also
			// applies. Index 0 is never off route.
			if (adventureIndex > 0 && (range > adjustRadius(offRouteRadius, point) || (offRoute && range > adjustRadius(reacquireRadius, point)))) {
				// Before the walker is first on course, leaving the route is recorded silently and
				// the message stays Initializing.
				if (onCourse) {
					showOutOfRouteDialog();
					message = TrackingDirections.TrackingTypeEnum.TrackingOut;
				}
				else {
					offRoute = true;
					message = TrackingDirections.TrackingTypeEnum.Initializing;
				}
				point.setBearing(lastPoint.bearingTo(point));
				point.setDistance(point.distanceTo(next));
				result = point;
			}
			else if (rotateWithBearing && status.getFraction() <= radius) {
				dismissOutOfRouteDialog();
				next.setBearing(next.bearingTo(status.getStart()));
				next.setAltitude(point.getAltitude());
				result = next;
			}
			else {
				dismissOutOfRouteDialog();
				point.setBearing(lastPoint.bearingTo(point));
				result = point;
			}
			if (range < radius)
				onCourse = true;
			waypoint = status.getWaypoint();
			poi = status.getPoi();
		}
		else {
			// Not located on the route: distance and bearing are taken to the adventure's first
			// point.
			Location location;
			if (status == null)
				location = currentAdventure.getFirstPoint().toLocation();
			else
				location = status.getPrevious();
			if (location == null)
				location = currentAdventure.getFirstPoint().toLocation();
			nextDistance = (long) point.distanceTo(location);
			bearing = point.bearingTo(location);
			point.setDistance(nextDistance);
			point.setBearing(lastPoint.bearingTo(point));
			result = point;
		}
		if (message == TrackingDirections.TrackingTypeEnum.Tracking) {
			dismissOutOfRouteDialog();
			onCourse = true;
		}
		// Makes sure later bearing and distance calls have a target when the route was not
		// matched.
		if (next == null)
			next = result;
		// This local hides the lastPoint field for the rest of the method and holds the
		// adventure's final point.
		AdventurePoint lastPoint = currentAdventure.getLastPoint();
		// Automatic finish: after more than 100 covered past index 1, a matched position within
		// endRadius of the final point stops and saves the recording.
		if (distanceSinceStart > 100 && adventureIndex > 1
				&& lastPoint != null
				&& previousPoint.distanceTo(lastPoint.toLocation()) < endRadius) {
			stopTracking(true);
			return result;
		}
		// While off route the reported distance is the fix-to-route distance set on the point
		// above, and the bearing points back to the route.
		if (offRoute) {
			nextDistance = (long) result.getDistance();
			bearing = point.bearingTo(next);
		}
		else if (current != null && nextDistance == 0)
			nextDistance = (long) result.distanceTo(current);
		// If the remaining distance grows, the walker is heading away from the end, so the
		// increase is added to waitCounter. Example: 500 to 512 adds 12. The direction switches
		// after more than 30, or more than 10 when under 10 has been covered. While waiting, null
		// is returned and no directions are sent.
		if (status != null && status.getFraction() <= radius && adventureIndex > 1) {
			long newRemaining = currentAdventure.remainingDistance((Location) result, adventureIndex + 1);
			if (!offRoute && adventureIndex >= 0 && remainingDistance > 0) {
				long diff = remainingDistance - newRemaining;
				if (diff < 0) {
					// moving away from the end: after a while assume the adventure is walked the other way
					waitCounter -= diff;
					message = TrackingDirections.TrackingTypeEnum.Wait;
					if (waitCounter > 30 || (distanceSinceStart < 10 && waitCounter > 10))
						switchAdventureDirection();
					return null;
				}
				waitCounter = 0;
			}
			remainingDistance = newRemaining;
		}
		waitCounter = 0;
		// The slot after bearing holds the distance from the result to the current adventure
		// index.
		TrackingDirections directions = new TrackingDirections(
				message,
				index,
				segChanged != 0,
				result,
				current,
				distance,
				speed,
				status == null ? null : status.getPrevious(),
				nextDistance,
				bearing,
				currentAdventure.distanceToIndex(result, adventureIndex),
				remainingDistance,
				currentAdventure.getLength(),
				segment,
				segmentEnd,
				waypoint,
				poi);
		listener.onDirectionsChanged(directions);
		return result;
	}

	/**
	 * The showDetails flag from the edit dialog decides whether the saved track is drawn on the
	 * map.
	 */
	private void saveTrack(Track track, boolean updateMap) {
		currentTrack = track;
		DownloadProgressDialog progress = new DownloadProgressDialog();
		progress = new DownloadProgressDialog();
		progress.setTitleText(activity.getString(R.string.progress_track_title));
		progress.show(activity.getFragmentManager(), "TrackSaving");
		progress.setDescriptionAndMax(activity.getString(R.string.progress_init_database), 0);
		new SaveTrackTask(activity, this, progress, updateMap).execute(track);
	}

	/**
	 * direction, offRoute, startNotified and previousPoint are kept, so callers that need a full
	 * restart clear those separately.
	 */
	private void resetTrackingState(boolean resetAdventure) {
		adventureIndex = -1;
		lastSegment = -1;
		distanceSinceStart = 0;
		remainingDistance = 0;
		waitCounter = 0;
		onCourse = false;
		if (resetAdventure) {
			currentAdventure = null;
		}
	}

	/**
	 * The pointer is rotated only while the service records, by the point bearing plus the map
	 * bearing. Any exception, such as a null point while recording, yields null.
	 */
	private org.oscim.backend.canvas.Bitmap createMarkerBitmap(TrackPoint point) {
		Bitmap bitmap;
		org.oscim.backend.canvas.Bitmap result = null;
		try {
			bitmap = trackBitmap;
			if (isServiceTracking()) {
				Matrix matrix = new Matrix();
				matrix.postRotate(point.getBearing() + mapLayer.map().getMapPosition().bearing);
				bitmap = Bitmap.createBitmap(
						bitmap,
						0, 0,
						bitmap.getWidth(),
						bitmap.getHeight(),
						matrix,
						true);
			}
			result = AndroidGraphics.drawableToBitmap(new BitmapDrawable(activity.getResources(), bitmap));
		}
		catch (Exception ignored) {}
		return result;
	}

	private void loadTrackForDetails(boolean showAdventureName) {
		DownloadProgressDialog progress = new DownloadProgressDialog();
		progress = new DownloadProgressDialog();
		progress.setTitleText(activity.getString(R.string.progress_track_title));
		progress.show(activity.getFragmentManager(), "TrackSaving");
		progress.setDescriptionAndMax(activity.getString(R.string.progress_init_database), 0);
		new LoadTrackTask(progress, showAdventureName).execute(currentTrack);
	}

	/**
	 * Example: factor 1.5 gives startRadius 75, nearRadius 15, offRouteRadius 30, and turnCount 4
	 * from 4.5 truncated. The tracking profile is built lazily from preferences when no adventure
	 * is set.
	 */
	private void updateScaleFactors() {
		double factor;
		if (currentAdventure == null) {
			if (trackingConfig == null) {
				TrackingActivity.ActivityType activityType = Preferences.getInstance().getActivityType();
				trackingConfig = new ActivityProfile(activityType);
			}
			factor = trackingConfig.getWeight();
			simplifyTolerance = trackingConfig.getSensitivity();
		}
		else {
			factor = currentAdventure.getActivityType().getFactor();
			simplifyTolerance = currentAdventure.getActivityType().getMaxSpeed();
		}
		startRadius = (int) (50 * factor);
		endRadius = (int) (10 * factor);
		nearRadius = (int) (10 * factor);
		offRouteRadius = (int) (20 * factor);
		reacquireRadius = (int) (10 * factor);
		gpsRadius = (int) (50 * factor);
		snapRadius = (int) (25 * factor);
		maxRadius = (int) (50 * factor);
		minRadius = (int) (10 * factor);
		turnCount = (int)(3 * factor);
	}

	/**
	 * A running recording is stopped first, and stopTracking still hands its track to the details
	 * dialog. It returns true only if the service was idle and every start call completed without
	 * exception; trackLayer must be non-null.
	 */
	private boolean restartService() {
		if (isServiceTracking())
			stopTracking(false);
		dismissOutOfRouteDialog();
		if (service != null) {
			try {
				if (!service.isRecording()) {
					trackingData.reset();
					TrackingActivity.ActivityType activityType = Preferences.getInstance().getActivityType();
					trackingConfig = new ActivityProfile(activityType);
					if (currentAdventure != null)
						service.startAdventure(trackingConfig, currentAdventure.getRowId());
					else
						service.start(trackingConfig);
					trackLayer.setColor(trackingConfig.getColor());
					TrackingNotifier.notifyTrackSelected(currentAdventure == null ? 0 : currentAdventure.getRowId());
					return true;
				}
			} catch (Exception ignored) {}
		}
		return false;
	}

	/**
	 * Clears matching progress as well as the adventure, then selects the other orientation, so
	 * the next point searches for a start again.
	 */
	private void switchAdventureDirection() {
		resetTrackingState(true);
		if (direction == DirectionEnum.Normal) {
			currentAdventure = reversedAdventure;
			direction = DirectionEnum.Reversed;
		}
		else {
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}
	}

	/**
	 * Sends one set of directions before any point is matched, using the distance from the last
	 * fix to the first adventure point. It sends nothing if locating jumps back to index 0 after
	 * progress.
	 */
	private void sendInitialDirections() {
		if (currentAdventure == null || lastPoint == null || !isRecording())
			return;
		updateScaleFactors();
		AdventurePoint p = currentAdventure.getFirstPoint();
		if (p == null||listener == null)
			return;
		TrackPoint point = toTrackPoint(p);
		TrackingDirections.TrackingTypeEnum message = TrackingDirections.TrackingTypeEnum.Initializing;
		float distance = lastPoint.distanceTo(point);
		point.setDistance(distance);
		TrackPoint current = null;
		long index = -1;
		float bearing = 0;
		Photo waypoint = null;
		Poi poi = null;
		NavigationStatus status =  currentAdventure.locate(adventureIndex, lastPoint);
		if (status != null) {
			current = status.getCurrent();
			message = TrackingDirections.TrackingTypeEnum.Tracking;
			int newIndex = status.getStartIndex();
			if (adventureIndex > 0 && newIndex == 0)
				return;
			adventureIndex = newIndex;
			bearing = lastPoint.bearingTo(status.getStart());
			waypoint = status.getWaypoint();
			poi = status.getPoi();
		}
		else
			bearing = lastPoint.bearingTo(point);
		point.setBearing(bearing);
		TrackingDirections directions = new TrackingDirections(
				message,
				index,
				false,
				point,
				current,
				0,
				0,
				null,
				0,
				0,
				(long) distance,
				0,
				currentAdventure.getLength(),
				null,
				null,
				waypoint,
				poi);
		listener.onDirectionsChanged(directions);
	}

	/**
	 * Rebuilds the display when binding to a service that is already recording. Pending points are
	 * flushed before the temp table is read so the redrawn track includes them.
	 */
	private void restoreTrack() {
		Track track = null;
		try {
			if (!service.isRecording())
				return;
			service.flushPending();
			lastPoint = service.getLastPoint();
			track = service.getTrack();
		}
		catch (Exception ignored) {}
		if (track != null) {
			currentTrack = track;
			SQLiteDatabase database = Databases.adventuresReadable();
			Cursor cursor = database.rawQuery(
					"select * from trackpoints_temp order by _id",
					null);
			currentTrack.getPoints().loadFromCursor(cursor);
			cursor.close();
			if (mapLayer != null) {
				for (TrackPoint point : currentTrack.getPoints())
					trackLayer.addPoint(point);
			}
			database.close();
			loadPointerBitmap();
			if (mapLayer != null)
				mapLayer.setPosition(lastPoint, createCurrentMarker());
			if (listener != null)
				listener.onTrackingStarted(lastPoint, trackingData);
		}
	}

	private void finishTrack() {
		if (trackLayer != null)
			trackLayer.clear();
		if (listener != null)
			listener.onTrackSaved(currentTrack);
		// Reports zero for a missing adventure or track.
		TrackingNotifier.notifyPointMoved(currentAdventure == null ? 0 : currentAdventure.getRowId(), currentTrack == null ? 0 : currentTrack.getId());
	}

	private void clearTempTable() {
		SQLiteDatabase database = Databases.adventuresWritable();
		clearTempPoints(database);
		database.close();
	}

	/**
	 * Order matters: the service is switched on and recording started before restoreTrack reads
	 * the service's state.
	 */
	private void activateTracking() {
		if (service == null)
			return;
		AppBase.toggleService(AppBase.getInstance().newTrackingIntent(), true);
		startRecording();
		restoreTrack();
	}

	private void deactivateTracking() {
		if (service == null)
			return;
		AppBase.toggleService(AppBase.getInstance().newTrackingIntent(), false);
	}

	private void notifyStateChanged() {
		if (listener != null)
			listener.refreshMenu();
	}

	private boolean isServiceTracking() {
		if (service != null) {
			try {
				return service.isRecording();
			}
			catch (Exception ignored) {}
		}
		return false;
	}

	private void loadPointerBitmap() {
		int resourceId = isServiceTracking() ? pointerActiveRes : pointerNormalRes;
		trackBitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId);
	}

	private org.oscim.backend.canvas.Bitmap createCurrentMarker() {
		return createMarkerBitmap(lastPoint);
	}

	/**
	 * With a location, the fix accuracy is added and truncated to int. Without one, while walking
	 * or with no profile, the radius is scaled by the current dilution value, capped at 10: radius
	 * 10 with 2.5 gives 25, and with 14 gives 100.
	 */
	@SuppressWarnings("SameParameterValue")
	public int adjustRadius(int radius, TrackPoint location) {
		if (location != null) {
			radius += location.getAccuracy();
			return radius;
		}
		if (trackingConfig == null || trackingConfig.isWalking()) {
			GpsReceiver.GpsFix fix = GpsReceiver.getCurrentFix();
			if (fix != null) {
				double hdop = fix.getPdop();
				if (hdop > 1) {
					if (hdop > 10)
						hdop = 10;
					radius *= hdop;
				}
			}
		}
		return radius;
	}

	public Adventure getCurrentAdventure() {
		return currentAdventure;
	}

	/**
	 * The array needs at least two entries: index 0 is the normal pointer and index 1 the pointer
	 * used while recording.
	 */
	public void loadPointerResources(int resArray) {
		TypedArray ta = activity.getResources().obtainTypedArray(resArray);
		int len = ta.length();
		int[] resIds = new int[len];
		for (int i = 0; i < len; ++i)
			resIds[i] = ta.getResourceId(i, 0);
		ta.recycle();
		pointerNormalRes = resIds[0];
		pointerActiveRes = resIds[1];
		loadPointerBitmap();
		mapLayer.setBitmap(createCurrentMarker());
	}

	@Override
	public void onLocationEvent(GpsReceiver.GpsFix fix) {
		if (listener == null)
			return;
		listener.onGpsFix(fix);
	}

	@Override
	public void onGpsStatus(SatelliteList satellites) {
		if (listener == null)
			return;
		listener.onSatellites(satellites);
	}

	/**
	 * A negative startIndex means searching for the start nearest the last fix within startRadius.
	 * A start past the middle selects the reversed copy: with 200 points, index 130 is over 100,
	 * so the adventure is walked reversed. The listener hears the choice before the service is
	 * restarted and initial directions are sent.
	 */
	public void startAdventure(Adventure adventure, int startIndex) {
		resetTrackingState(true);
		adventure.reloadLocal();
		if (startIndex < 0)
			startIndex = adventure.findNearIndex(lastPoint, startRadius, Adventure.NearType.Start);
		forwardAdventure = adventure;
		reversedAdventure = adventure.reversedCopy();
		if (startIndex > adventure.getPoints().size() / 2) {
			currentAdventure = reversedAdventure;
			direction = DirectionEnum.Reversed;
		}
		else {
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}
		if (listener != null)
			listener.onAdventureSet(currentAdventure, direction);
		if (restartService()) {
			refreshTracking(true);
			if (lastPoint != null)
				sendInitialDirections();
		}
	}

	@Override
	public void onPoint(TrackPoint p) {
		processLocation(p);
	}

	/**
	 * The adventure-removed notice is sent only when saving with an adventure. startNotified is
	 * cleared even without a service. Nothing else happens unless the service is recording. The
	 * adventure is kept, but matching progress is reset, listeners get a Stopped message, and the
	 * service's track receives the speed extremes before trackingData is cleared and details are
	 * loaded.
	 */
	public void stopTracking(boolean saveTrack) {
		boolean adventureSelected = currentAdventure != null;
		if (adventureSelected && saveTrack) {
			TrackingNotifier.notifyTrackRemoved(currentAdventure.getRowId());
		}
		startNotified = false;
		if (service == null)
			return;
		try {
			if (!service.isRecording())
				return;
			service.finishRecording();
		}
		catch (Exception ignored) {}
		refreshTracking(false);
		resetTrackingState(false);
		if (listener != null)
			listener.onDirectionsChanged(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Stopped));
		Track track = null;
		try {
			track = service.getTrack();
			service.clearTrack();
		}
		catch (Exception ignored) {}
		if (track != null) {
			track.setSpeedMax(trackingData.getMaxSpeed());
			track.setSpeedMin(trackingData.getMinSpeed());
			currentTrack = track;
			loadTrackForDetails(adventureSelected);
		}
		trackingData.reset();
	}

	public void resetAndRestart() {
		resetTrackingState(true);
		if (restartService()) {
			refreshTracking(true);
		}
	}

	@Override
	public void onTrackSelected(Track track) {
	}

	@Override
	public void onTrackSaved(Track track, boolean showDetails) {
		// The dialog's showDetails value becomes SaveTrackTask's updateMap flag.
		saveTrack(track, showDetails);
	}

	@Override
	public void onTrackDeleted(Track track) {
		if (trackLayer == null)
			return;
		trackLayer.clear();
		trackLayer.map().render();
		// Also removes the track ids previously assigned to signs.
		Databases.signsDbHelper().clearTrackIds();
	}

	/**
	 * Redraws the marker and statistics from the last fix before restarting recording.
	 */
	public void resumeTracking() {
		paused = false;
		if (trackLayer != null)
			trackLayer.setPaused(false);
		if (mapLayer != null)
			mapLayer.setPosition(lastPoint, createMarkerBitmap(lastPoint));
		if (listener != null)
			listener.onPointUpdated(lastPoint, trackingData);
		startRecording();
	}

	@Override
	public void onTrackCancelled(Track track) {
		if (trackLayer == null)
			return;
		trackLayer.clear();
		trackLayer.map().render();
    }

	/**
	 * Only the display pauses while the service records; an idle service also leaves tracking
	 * mode.
	 */
	public void pauseTracking() {
		paused = true;
		if (trackLayer != null)
			trackLayer.setPaused(true);
		if (!isServiceTracking())
			disableRecording();
	}

	/**
	 * The service is switched off only when it is not recording, so an active recording continues
	 * after release. All references are dropped, so the tracker must not be used afterwards.
	 */
	public void releaseTracker() {
		if (!isServiceTracking())
			deactivateTracking();
		if (service != null)
			service.replaceListener(this);
		listener = null;
		activity.unbindService(this);
		trackLayer = null;
		mapLayer = null;
		activity = null;
	}

	public void startRecording() {
		if (service == null)
			return;
		try {
			service.startService();
		}
		catch (Exception ignored) {}
		notifyStateChanged();
	}

	public void disableRecording() {
		if (service == null)
			return;
		try {
			service.stopTrackingMode(false);
		}
		catch (Exception ignored) {}
		notifyStateChanged();
	}

	public void stopRecording() {
		if (service == null)
			return;
		try {
			service.stop();
		}
		catch (Exception ignored) {}
		notifyStateChanged();
	}

	/**
	 * Any exception from the service counts as not recording.
	 */
	public boolean isRecording() {
		if (service == null)
			return false;
		boolean recording = false;
		try {
			recording = service.isRecording();
		}
		catch (Exception ignored) {}
		return recording;
	}

	public TrackingData getTrackingData() {
		return trackingData;
	}

	public TrackPoint getLastPoint() {
		return lastPoint;
	}

	@Override
	public long getListenerId() {
		return startTime;
	}

	/**
	 * gpsPromptShown keeps a second no-GPS prompt from stacking. Positive or neutral closes it and
	 * allows the next one; onNegative leaves the flag set. With an activity, the prompt offers to
	 * open the location settings.
	 */
	@Override
	public void reset() {
		if (gpsPromptShown)
			return;
		gpsPromptShown = true;
		final boolean gpsAlternate = activity != null;
		final AlertDialogHelper helper = new AlertDialogHelper(activity);
		if (gpsAlternate) {
			helper.setButtons(R.string.label_yes, R.string.label_no);
			helper.setMessageRes(R.string.msg_no_gps_ask);
		}
		else {
			helper.setPositiveRes(R.string.label_ok);
			helper.setMessageRes(R.string.msg_no_gps);
		}
		helper.setCallback(new AlertDialogHelper.Callback() {
			@Override
			public void onPositive() {
				if (gpsAlternate) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					activity.startActivity(intent);
				}
				helper.dismiss();
				gpsPromptShown = false;
			}
			@Override
			public void onNegative() {
			}
			@Override
			public void onNeutral() {
				helper.dismiss();
				gpsPromptShown = false;
			}
		});
		helper.show();
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		TrackingService.LocalBinder b = (TrackingService.LocalBinder)binder;
		service = b.getService();
		service.setListener(this);
		processLocation(service.getLastPoint());
		activateTracking();
		// An adventure chosen before the service was bound is followed now.
		if (currentAdventure != null && restartService()) {
			refreshTracking(true);
			if (lastPoint != null)
				sendInitialDirections();
		}
		notifyStateChanged();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		if (service != null) {
			service.setListener((TrackingService.TrackingListener) null);
			service.clearBinder();
			service = null;
		}
		notifyStateChanged();
	}
}

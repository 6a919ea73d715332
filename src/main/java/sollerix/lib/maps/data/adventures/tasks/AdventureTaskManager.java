package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.cache.CacheEntryList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.settings.Preferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that runs a download batch in three phases on a fixed thread pool: each adventure is
 * refreshed, then the photo and trail image cache entries collected from them are downloaded, then
 * each adventure's pois are loaded. The task classes post their STATE_DONE messages back through
 * dispatch, and handleMessage counts them and starts the next phase once a counter reaches its
 * total. Progress and completion go to one DownloadListener, and each refreshed adventure goes to
 * every registered AdventureCallback. create must run before getInstance or dispatch, since both
 * read the static instance.
 */
public class AdventureTaskManager {
	private static AdventureTaskManager instance;
	private static int coreCount = Runtime.getRuntime().availableProcessors();
	private ArrayList<AdventureCallback> adventureCallbacks;
	private DownloadListener listener;
	private ExecutorService executor;
	/**
	 * Twice the processor count, e.g. 8 threads on 4 cores.
	 */
	private final int poolSize;
	private int submittedAdventures;
	/**
	 * Counts completions against submittedAdventures in both the refresh phase and the poi-loading
	 * phase; startAdventureLoads sets it back to 0 between them.
	 */
	private int loadedAdventures;
	private int totalPois;
	private int fetchedPois;
	private AdventureList adventures;
	private CacheEntryList poiList;

	private AdventureTaskManager() {
		adventureCallbacks = new ArrayList<AdventureCallback>();
		poolSize = coreCount * 2;
		ensureExecutor();
	}

	public static void create() {
		instance = new AdventureTaskManager();
	}

	public static void dispatch(int what, Adventure adventure, CacheEntry photo) {
		instance.handleMessage(what, adventure, photo);
	}

	public static AdventureTaskManager getInstance() {
		return instance;
	}

	private void collectPois(Adventure adventure) {
		ensurePoiList();
		for (Photo photo : adventure.getPhotos()) {
			CacheEntry entry = new CacheEntry(photo);
			poiList.add(entry);
		}

		for (CacheEntry trailEntry : adventure.getActivities().getImageFiles()) {
			poiList.add(trailEntry);
		}
	}

	private void notifyAdventureReady(Adventure adventure) {
		for (AdventureCallback caller : adventureCallbacks) {
			caller.onAdventureLoaded(adventure);
		}

	}

	private void ensurePoiList() {
		if (poiList == null) {
			poiList = AppBase.getInstance().getLocationManager();
		}
	}

	private void startPoiFetches() {
		ensurePoiList();
		// An empty entry list ends the batch at once, without the poi-loading phase.
		if (poiList.size() == 0) {
			notifyComplete();
		} else {
			for (CacheEntry poi : poiList) {
				PoiTask task = new PoiTask(poi);
				executor.execute(task);
			}
		}
	}

	private void startAdventureLoads() {
		if (adventures == null || adventures.size() == 0) {
			notifyComplete();
		} else {
			loadedAdventures = 0;
			for (Adventure adventure : adventures) {
				AdventureLoadTask task = new AdventureLoadTask(adventure);
				executor.execute(task);
			}
		}
	}

	private void ensureExecutor() {
		// A pool stopped by shutdown is replaced here, so a submit after shutdown still runs.
		if (executor == null || executor.isShutdown() || executor.isTerminated()) {
			executor = Executors.newFixedThreadPool(poolSize);
		}

	}

	private void notifyAdventureProgress() {
		if (listener != null) {
			// Listener exceptions are swallowed so a failing callback cannot stop the phase
			// sequencing in handleMessage.
			try {
				listener.onAdventureProgress(submittedAdventures, loadedAdventures);
			} catch (Exception e) {
				// we don't care.
			}
		}
	}

	private void notifyPhotoProgress() {
		if (listener != null) {
			try {
				listener.onPhotoProgress(totalPois, fetchedPois);
			} catch (Exception e) {
				// we don't care.
			}
		}
	}

	/**
	 * Reports the adventure counters, which in this phase count the adventures whose pois were
	 * loaded.
	 */
	private void notifyPoiProgress() {
		if (listener != null) {
			try {
				listener.onPoiProgress(submittedAdventures, loadedAdventures);
			} catch (Exception e) {
				// we don't care.
			}
		}
	}

	private void notifyComplete() {
		if (listener != null) {
			try {
				listener.onComplete();
			} catch (Exception e) {
				// we don't care.
			}
		}
	}

	public void submitAdventure(Adventure adventure) {
		ensureExecutor();
		// Each submit raises the total that both the refresh phase and the poi-loading phase wait
		// for.
		submittedAdventures++;
		AdventurePrepareTask task = new AdventurePrepareTask(adventure);
		executor.execute(task);

	}

	public void submitAdventures(AdventureList adventures) {
		this.adventures = adventures;
		for (Adventure adventure : adventures) {
			this.submitAdventure(adventure);
		}
	}

	public void addCallback(AdventureCallback callback) {
		adventureCallbacks.add(callback);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void handleMessage(int what, Adventure adventure, CacheEntry photo) {
		switch (what) {
			case AdventurePrepareTask.STATE_DONE:
				notifyAdventureReady(adventure);
				loadedAdventures++;
				notifyAdventureProgress();
				collectPois(adventure);
				// Example with two adventures: the second refresh message makes loaded 2 equal to
				// submitted 2, and the cache entries of both are then fetched.
				if (submittedAdventures <= loadedAdventures) {
					// all adventures refreshed, start downloading the cache entries
					Preferences.getInstance().clearSelectedTypes();
					ActivityMap.refreshMapStatic();
					// Fixed before any fetch starts, so the later PoiTask messages count up to
					// this total.
					totalPois = poiList.size();
					startPoiFetches();
				}
				break;

			case PoiTask.STATE_DONE:
				fetchedPois++;
				notifyPhotoProgress();
				if (totalPois <= fetchedPois) {
					// all cache entries done, start loading the pois of the adventures
					startAdventureLoads();
				}
				break;

			case AdventureLoadTask.STATE_DONE:
				loadedAdventures++;
				notifyPoiProgress();
				// With two adventures, the second load message brings loaded back to 2 and ends
				// the batch.
				if (submittedAdventures <= loadedAdventures) {
					notifyComplete();
				}
				break;
		}

	}

	public void reset() {
		submittedAdventures = 0;
		loadedAdventures = 0;
		totalPois = 0;
		fetchedPois = 0;
	}

	public void shutdown() {
		executor.shutdownNow();
	}

	public boolean isBusy() {
		// Busy while either counter pair differs; after reset all four are 0, so a fresh manager
		// is idle.
		return submittedAdventures != loadedAdventures || totalPois != fetchedPois;
	}

	public interface AdventureCallback {
		public void onAdventureLoaded(Adventure adventure);
	}

	public interface DownloadListener {
		/**
		 * Reports the progress of refreshing the adventures.
		 *
		 * @param count    The adventure count.
		 * @param progress The amount of adventures refreshed so far.
		 */
		public void onAdventureProgress(int count, int progress);

		/**
		 * Reports the progress of fetching the photos.
		 *
		 * @param count    The number of entries to fetch.
		 * @param progress The amount of entries fetched so far.
		 */
		public void onPhotoProgress(int count, int progress);

		/**
		 * Reports the progress of fetching the pois of the adventures.
		 *
		 * @param count    The adventure count.
		 * @param progress The amount of adventures whose pois were fetched so far.
		 */
		public void onPoiProgress(int count, int progress);

		/**
		 * The task is finished.
		 */
		public void onComplete();
	}
}

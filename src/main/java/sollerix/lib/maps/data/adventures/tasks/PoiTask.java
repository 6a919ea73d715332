package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.cache.CacheEntry;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable that downloads one cache entry on a pool thread and then posts STATE_DONE with it to
 * AdventureTaskManager.dispatch.
 */
public class PoiTask implements Runnable {
	public static final int STATE_DONE = 3;
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdventureTaskManager.dispatch(msg.what, null, (CacheEntry) msg.obj);
		}
	};
	private CacheEntry poi;

	public PoiTask(CacheEntry poi) {
		this.poi = poi;
	}

	private void fetchPoi() {
		if (poi != null) {
			poi.download();
		}
		// Posted even for a null entry, so the fetched count in the manager still reaches its
		// total.
		Message completeMessage = handler.obtainMessage(STATE_DONE, poi);
		handler.sendMessage(completeMessage);
	}

	@Override
	public void run() {
		fetchPoi();
	}

	@Override
	public String toString() {
		return this.poi.getLowerKey();
	}

}

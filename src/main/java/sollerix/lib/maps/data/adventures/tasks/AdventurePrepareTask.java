package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable that refreshes an adventure from the server on a pool thread and then posts STATE_DONE
 * with it, through a static handler, to AdventureTaskManager.dispatch.
 */
public class AdventurePrepareTask implements Runnable {
	/**
	 * Message code 1; it must differ from PoiTask's 3 and AdventureLoadTask's 4 because
	 * handleMessage switches on it.
	 */
	public static final int STATE_DONE = 1;
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdventureTaskManager.dispatch(msg.what, (Adventure) msg.obj, null);
		}
	};
	private Adventure adventure;

	public AdventurePrepareTask(Adventure adventure) {
		this.adventure = adventure;
	}

	private void prepareAdventure() {
		adventure.refreshFromServer();
		Message completeMessage = handler.obtainMessage(STATE_DONE, adventure);
		handler.sendMessage(completeMessage);
	}

	@Override
	public void run() {
		prepareAdventure();
	}

	@Override
	public String toString() {
		return Long.toString(adventure.getTnId());
	}

}

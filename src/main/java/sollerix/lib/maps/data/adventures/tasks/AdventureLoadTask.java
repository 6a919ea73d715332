package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable that loads an adventure's pois from the server and, once the load listener fires, posts
 * STATE_DONE with the adventure to a handler that passes it on to AdventureTaskManager.dispatch.
 */
public class AdventureLoadTask implements Runnable {
	public static final int STATE_DONE = 4;
	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * initialises this class, not on the pool thread that ran the task.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdventureTaskManager.dispatch(msg.what, (Adventure) msg.obj, null);
		}
	};
	private Adventure adventure;

	public AdventureLoadTask(Adventure adventure) {
		this.adventure = adventure;
	}

	private void loadAdventure() {
		adventure.loadPoisFromServer(new Adventure.PoisLoadedListener() {
			@Override
			public void onPoisLoaded() {
				Message completeMessage = handler.obtainMessage(STATE_DONE, adventure);
				handler.sendMessage(completeMessage);
			}
		});
	}

	@Override
	public void run() {
		loadAdventure();
	}

	@Override
	public String toString() {
		return Long.toString(adventure.getTnId());
	}

}

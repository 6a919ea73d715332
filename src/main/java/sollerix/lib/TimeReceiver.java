package sollerix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Asks a listener on every minute tick to stop when it has nothing left to do
 */
public class TimeReceiver extends BroadcastReceiver {

	public interface TimeListener {
		void stopIfIdle();
	}

	private TimeListener listener;

	public TimeReceiver(TimeListener listener) {
		this.listener = listener;
	}

	public static IntentFilter createIntentFilter() {
		return new IntentFilter(Intent.ACTION_TIME_TICK);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null && Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			listener.stopIfIdle();
		}
	}
}

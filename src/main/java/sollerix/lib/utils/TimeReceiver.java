/*
 * Forwards ACTION_TIME_TICK, which Android sends once a minute, to the listener given at
 * construction. Register it in code with the filter from createIntentFilter, because this
 * broadcast only reaches receivers registered that way.
 */
package sollerix.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the system's minute ticks to a listener
 */
public class TimeReceiver extends BroadcastReceiver {

	public interface OnTimeListener {
		void onTimeTick();
	}

	private OnTimeListener listener;

	public TimeReceiver(OnTimeListener listener) {
		this.listener = listener;
	}

	public static IntentFilter createIntentFilter() {
		return new IntentFilter(Intent.ACTION_TIME_TICK);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action check ignores any other broadcast the receiver is registered for, and a null
		// listener makes every tick a no-op.
		if (listener != null && Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			listener.onTimeTick();
		}
	}
}

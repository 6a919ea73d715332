/*
 * Adapts the utils TimeReceiver: the constructor wraps the given TimeListener in an OnTimeListener
 * whose onTimeTick calls stopIfIdle on it.
 */
package sollerix.lib;

/**
 * Asks a listener on every minute tick to stop when it has nothing left to do
 */
public class TimeReceiver extends sollerix.lib.utils.TimeReceiver {

	public interface TimeListener {
		void stopIfIdle();
	}

	public TimeReceiver(final TimeListener listener) {
		super(new OnTimeListener() {
			@Override
			public void onTimeTick() {
				listener.stopIfIdle();
			}
		});
	}
}

package sollerix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//----------------------------------------------------------------------------------------------------------------------
public abstract class BootReceiver
		extends BroadcastReceiver {
	//------------------------------------------------------------------------------------------------------------------
	/*
	 * Base receiver for the boot broadcast; does nothing by default.
	 */
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
// class BootReceiver
//----------------------------------------------------------------------------------------------------------------------

/*
 * Contract for an entry in the info list: its icon, display data, the intent that opens it, and
 * whether it applies to a given adventure and tag values.
 */
package sollerix.lib;

import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public interface InfoItem {
	InfoData createInfoData();
	Intent createIntent(Context context);
	boolean isAvailable(Adventure adventure, JSONObject tagValues);
	int getIconResId();
}

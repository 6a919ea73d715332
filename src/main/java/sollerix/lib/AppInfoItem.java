/*
 * An InfoItem for the app-information screen that supplies an icon, an empty InfoData, and an
 * intent opening ActivityAppInfo.
 */
package sollerix.lib;

import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AppInfoItem implements InfoItem {

	@Override
	public int getIconResId() {
		return R.drawable.ic_start_info;
	}
	
	@Override
	public InfoData createInfoData() {
		return InfoData.create();
	}

	@Override
	public Intent createIntent(Context context) {
		return new Intent(context, ActivityAppInfo.class);
	}

	/**
	 * Returns false for any adventure and tag values, so this item reports itself unavailable
	 * wherever availability is checked.
	 */
	@Override
	public boolean isAvailable(Adventure adventure, JSONObject tagValues) {
		return false;
	}

}

/*
 * Settings screen built from a headers resource. onBuildHeaders lists the sections and drops the
 * app section unless the build is branded, and isValidFragment admits only fragments named in that
 * same resource. Both the back key and the action bar's home button go through
 * finishWithAnimation, so the screen slides out with the reverse of its entry animation.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityPreference extends PreferenceActivity {
	
	@Override
	public void onBackPressed() {
		TrackingData.initialize();
		finishWithAnimation();
		super.onBackPressed();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Android asks this before it attaches a fragment by class name. Only fragment names found
		// in the headers resource are accepted, so no other fragment class can be loaded into this
		// activity.
		List<Header> headers = new ArrayList<Header>();
		super.loadHeadersFromResource(R.xml.preferences_headers, headers);

		for (Header header : headers) {
			if (header.fragment != null && header.fragment.equals(fragmentName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

		ActionBar bar = super.getActionBar();

		bar.setTitle(R.string.app_name);
		bar.setSubtitle(R.string.menu_settings);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button closes the screen the same way the back key does.
		case android.R.id.home:
			return finishWithAnimation();

		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		super.loadHeadersFromResource(R.xml.preferences_headers, target);

		// Remove the app preferences header unless this is a branded build.
		if (AppBase.isBrandedBuild() == false) {

			// Headers are matched by fragment class name. If no header names it, index stays -1
			// and the list is left unchanged.
			String removable = PreferenceApp.class.getName();
			int index = -1;

			for (int i = 0; i < target.size(); i++) {
				if (target.get(i).fragment.equals(removable)) {
					index = i;
					break;
				}
			}

			if (index >= 0) {
				target.remove(index);
			}
		}

	}

	/**
	 * Returns true so onMenuItemSelected can report the home press as handled.
	 */
	private boolean finishWithAnimation() {
		super.finish();
		super.overridePendingTransition(R.anim.back_left, R.anim.back_right);

		return true;
	}	
}

/*
 * Lists activity profiles from ProfileAdapter and opens a RecordingSettingsDialog for the profile
 * that was tapped. The dialog reports back through TrackSettingsListener: a save refreshes the
 * list so edits show, and a cancel changes nothing. The home button closes the screen.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.ProfileAdapter;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ActivityProfiles extends BaseActivity implements RecordingSettingsDialog.TrackSettingsListener {
	private ProfileAdapter profileAdapter;
	
	private void openEditor(int index) {
		// The adapter's profile at the tapped position goes to the dialog, which is shown under
		// the fragment tag "EditProfile".
		ActivityProfile track = (ActivityProfile)profileAdapter.getItem(index);
		RecordingSettingsDialog dialog = new RecordingSettingsDialog();

		dialog.setTrack(track);
		dialog.show(getFragmentManager(), "EditProfile");
	}

	@Override
	protected boolean handlesBack() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_profiles);
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.label_profiles);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
        profileAdapter = new ProfileAdapter(this);
		ListView mListView = (ListView) super.findViewById(R.id.list);
		mListView.setAdapter(profileAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEditor(position);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = false;
		
		// The Up arrow closes the screen through finishActivity; every other item goes to the base
		// class.
		if (itemId == android.R.id.home) {
			result = finishActivity();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onTrackSaved(ActivityProfile track) {
		// Redraws the list so the saved profile's new settings appear.
		profileAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onTrackCancelled(ActivityProfile track) {
	}
}

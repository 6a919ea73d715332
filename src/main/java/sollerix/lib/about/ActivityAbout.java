/*
 * Shows the about screen: the action bar, name and version fields taken from the app info, and a
 * list backed by an AboutAdapter in app-info mode. Clicks on list items reach onItemClicked with
 * the item id; repeated taps on the device id row eventually open a mail chooser with a license
 * request. The home button finishes the activity.
 */
package sollerix.lib.about;

import sollerix.lib.AppBase;
import sollerix.lib.AppInfo;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.util.DeviceInfo;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityAbout extends BaseActivity {
	private AboutAdapter adapter;
	/**
	 * Counts taps on the device id row for the lifetime of this activity instance.
	 */
	private int clickCount;
	/**
	 * Set once the mail has been offered, so later taps do nothing.
	 */
	private boolean licenseSent;
	
	// Tapping the device id entry seven times opens a mail to request a license (once).
	private void onItemClicked(long id) {
		// The click id is the adapter's item id, which matches the value returned by
		// getDeviceIdPosition only for the device id row.
		if (id == adapter.getDeviceIdPosition()) {
			if (licenseSent == false) {
				clickCount++;
				// Fires on the seventh counted tap; the mail body combines the app description and
				// the device UUID under their labels.
				if (clickCount >= 7) {
					licenseSent = true;
					String text = super.getString(R.string.label_app_id)
							+ "\n" + AppBase.getAppInfo().getDescription() + "\n\n"
							+ super.getString(R.string.label_device_id)
							+ "\n" + DeviceInfo.getUuidString();
				
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");		
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" } );
					intent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.label_request_license));
					intent.putExtra(Intent.EXTRA_TEXT, text);
					// Wrapping the intent in a chooser lets the user pick which mail app sends it.
					super.startActivity(Intent.createChooser(intent, super.getString(R.string.label_send_mail)));
				}
			}			
		}		
	}
	
	@Override
	protected boolean handlesBack() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.activity_about);
		
		ActionBar actionBar = super.getActionBar();
		actionBar.setSubtitle(R.string.label_about_title);
		actionBar.setIcon(android.R.drawable.ic_menu_info_details);
		super.setTitle(R.string.app_name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
    	AppInfo appInfo = AppBase.getAppInfo();
		((TextView)super.findViewById(R.id.txtApp)).setText(appInfo.getAppName());
		((TextView)super.findViewById(R.id.txtVersion)).setText(appInfo.getVersionName());
		((TextView)super.findViewById(R.id.txtVersionNumber)).setText(Integer.toString(appInfo.getInfoVersion()));
		((TextView)super.findViewById(R.id.txtVersionCode)).setText(Integer.toString(appInfo.getVersionCode()));
		
		ListView list = (ListView)super.findViewById(R.id.list_about);

		adapter = new AboutAdapter(this, true);
		list.setAdapter(adapter);
		// Forwards the id argument rather than the position, since the adapter identifies rows by
		// item id.
		list.setOnItemClickListener(new ListView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				onItemClicked(id);
			}		
		});
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The up/home button in the action bar closes this screen instead of navigating to a
		// parent activity.
		case android.R.id.home:
			super.finish();
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

}

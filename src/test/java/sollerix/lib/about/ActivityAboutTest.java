/*
 * Tests ActivityAbout after Host.prepare, a stored map_path and AppBase initialization. The
 * version views must show AppBase's version name and code, and the list row with item id 13 must
 * hold DeviceInfo's id. Taps on that row are counted: the seventh starts a chooser around an
 * ACTION_SEND intent whose text ends with the device id, and an eighth tap starts nothing more.
 */
package sollerix.lib.about;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About from the map's drawer: versions, the device id, and the licence request after seven taps
 * on the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
	}

	@Test
	public void aboutShowsVersionsAndDeviceIdAndAsksForALicence() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAbout.class);
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();

		assertEquals(AppBase.getAppInfo().getVersionName(), ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		assertEquals(String.valueOf(AppBase.getAppInfo().getVersionCode()),
				((TextView) about.findViewById(R.id.txtVersionCode)).getText().toString());
		ListView list = (ListView) about.findViewById(R.id.list_about);
		// The row is found by adapter item id rather than by position; if no row has id 13, row
		// stays -1.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItemId(i) == 13)
				row = i;
		AboutItem device = (AboutItem) list.getAdapter().getItem(row);
		assertEquals(sollerix.lib.util.DeviceInfo.getUuidString(), device.getValue());

		// Taps 1 to 6 are each preceded by a check that nothing has started. peek leaves the queue
		// intact, so the seventh tap's start is the one read afterwards.
		for (int tap = 1; tap <= 7; tap++) {
			if (tap < 7)
				assertNull(shadowOf(about).peekNextStartedActivity());
			// With a null view, this calls the list's item click listener directly, passing
			// position row and id 13.
			list.performItemClick(null, row, 13);
		}
		Intent chooser = shadowOf(about).getNextStartedActivity();
		// The chooser carries the mail intent in its EXTRA_INTENT extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(sollerix.lib.util.DeviceInfo.getUuidString()));
		// getNextStartedActivity above removed the chooser from the queue, so null here shows the
		// eighth tap started nothing.
		list.performItemClick(null, row, 13);
		assertNull(shadowOf(about).getNextStartedActivity());
	}
}

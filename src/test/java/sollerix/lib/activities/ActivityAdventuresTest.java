package sollerix.lib.activities;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAdventuresTest {

	@Before
	public void setUp() throws Exception {
		AdventureJobs.prepare();
	}

	@Test
	public void downloadsTheListByTagAndShowsItGrouped() throws Exception {
		final ActivityAdventures screen = AdventureJobs.openAdventures(AdventureJobs.startMap(null));
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		AdventureJobs.waitFor(() -> new AdventureList().size() > 0 && screen.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		System.out.println(ServerStub.requests());
		ListView list = (ListView) screen.findViewById(R.id.list);
		System.out.println(list.getVisibility() + " " + list.getAdapter());
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			System.out.println(list.getAdapter().getItem(i));
	}
}

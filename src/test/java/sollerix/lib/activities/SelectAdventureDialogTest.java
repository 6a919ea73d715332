package sollerix.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: an adventure chosen on the map from SelectAdventureDialog, nearest of the current
 * activity first, and shown in AdventureDetailsDialog, whose link opens the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectAdventureDialogTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AdventureJobs.prepare();
	}

	@Test
	public void selectsTheNearestAdventureAndShowsItsDetails() throws Exception {
		AdventureJobs.downloadList(AdventureJobs.startMap(null));
		AdventureJobs.runAdventureService(app);
		ActivityMap map = AdventureJobs.startMap(null);

		// Hiking near Bafi refuge: the two hikes by distance to their path, the ride after them.
		Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.Hike);
		final List<Adventure> chosen = new ArrayList<Adventure>();
		final SelectAdventureDialog select = new SelectAdventureDialog();
		select.setData(new AdventureList(true), new TrackPoint(38.17, 23.72));
		select.setOnAdventureSelectedListener(new SelectAdventureDialog.OnAdventureSelectedListener() {
			@Override
			public void onAdventureSelected(Adventure adventure) {
				chosen.add(adventure);
			}
		});
		select.show(map.getFragmentManager(), "select");
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) select.getDialog().findViewById(R.id.list);
		AdventureJobs.waitFor(() -> list.getAdapter() != null);
		assertEquals(102, ((Adventure) list.getAdapter().getItem(0)).getTnId());
		assertEquals(101, ((Adventure) list.getAdapter().getItem(1)).getTnId());
		assertEquals(103, ((Adventure) list.getAdapter().getItem(2)).getTnId());
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(102, chosen.get(0).getTnId());
		assertFalse(select.isAdded());

		AdventureDetailsDialog details = new AdventureDetailsDialog();
		details.setAdventure(chosen.get(0), true, true);
		details.show(map.getFragmentManager(), "details");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) details.getDialog();
		assertEquals("3/5", ((TextView) dialog.findViewById(R.id.txtDifficulty)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.adventureGraphBig).getVisibility());
		dialog.findViewById(R.id.imgDetails).performClick();
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), next.getComponent().getClassName());
		assertEquals(102, next.getLongExtra("adventure_id", 0));
	}
}

/*
 * Takes an adventure from the map's "near here" list through to its details screen. The list is
 * first downloaded through one map and the adventure service is run, and then a second map is
 * started. With the activity type set to Hike and the map placed, the drawer entry opens
 * SelectAdventureDialog, whose list is filled in the background. Picking the first row closes that
 * dialog and shows AdventureDetailsDialog. That dialog's details link starts
 * ActivityAdventureDetails with the chosen adventure's id.
 */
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


import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An adventure chosen on the map from SelectAdventureDialog, nearest of the current
 * activity first, and shown in AdventureDetailsDialog, whose link opens the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectAdventureDialogTest {

	/**
	 * The application returned by AdventureSteps.prepare, set afresh before each test.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AdventureSteps.prepare();
	}

	@Test
	public void selectsTheNearestAdventureAndShowsItsDetails() throws Exception {
		AdventureSteps.downloadList(AdventureSteps.startMap(null));
		AdventureSteps.runAdventureService(app);
		// This map is built only after the list is stored and the service has run.
		ActivityMap map = AdventureSteps.startMap(null);

		// Hiking near Bafi refuge: the two hikes by distance to their path, the ride after them.
		Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.Hike);
		// The drawer's "Adventures near here" entry, the map centred at Bafi refuge.
		map.getMapView().setMapPosition(38.17, 23.72, 1 << 13);
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// There is no break: every entry whose id is 13 gets clicked.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == 13)
				shadowOf(menu).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is found by the tag it was shown under in the map's fragment manager.
		final SelectAdventureDialog select = (SelectAdventureDialog) map.getFragmentManager().findFragmentByTag("SelectAdventure");
		final ListView list = (ListView) select.getDialog().findViewById(R.id.list);
		// The adapter is set only once the background work is done, so the rows are read after it
		// exists.
		AdventureSteps.waitFor(() -> list.getAdapter() != null);
		// Ordered 102, 101, 103: the two hikes by distance from the map position, then the ride.
		assertEquals(102, ((Adventure) list.getAdapter().getItem(0)).getTnId());
		assertEquals(101, ((Adventure) list.getAdapter().getItem(1)).getTnId());
		assertEquals(103, ((Adventure) list.getAdapter().getItem(2)).getTnId());
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a row dismisses the selection dialog before the details are shown.
		assertFalse(select.isAdded());

		// The chosen one is shown with its graph; its link opens the details screen.
		AdventureDetailsDialog details = (AdventureDetailsDialog) map.getFragmentManager().findFragmentByTag("AdventureDetails");
		AlertDialog dialog = (AlertDialog) details.getDialog();
		assertEquals("3/5", ((TextView) dialog.findViewById(R.id.txtDifficulty)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.adventureGraphBig).getVisibility());
		dialog.findViewById(R.id.imgDetails).performClick();
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityAdventureDetails.class.getName(), next.getComponent().getClassName());
		// With a default of 0, a missing extra fails the check instead of passing by chance.
		assertEquals(102, next.getLongExtra("adventure_id", 0));
	}
}

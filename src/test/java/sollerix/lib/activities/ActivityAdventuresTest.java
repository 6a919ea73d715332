/*
 * Drives the adventures screen through the shared AdventureSteps helpers. Each test starts the
 * map, opens the list with downloadList, and checks both the requests ServerStub recorded and what
 * the list adapters show. AdventureSteps.prepare runs before every test, so each test starts from
 * the same prepared state. Two tests use reflection to set private fields, AppBase.supportsRegion
 * and Preferences.adventureIds. The first of them checks that no download fragment is created. The
 * second checks that the request switches to a bounding-box query.
 */
package sollerix.lib.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroup;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the map's drawer to the adventures screen, the list downloaded from the server
 * stand-in and shown grouped and sorted.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdventuresTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test. The request and AdventureList counts asserted below assume the
		// state it sets up.
		AdventureSteps.prepare();
	}

	@Test
	public void downloadsTheListByTagAndShowsItGroupedAndSorted() throws Exception {
		// startMap(null) starts the map with no launching intent, and downloadList goes from that
		// map to the adventures screen.
		final ActivityAdventures screen = AdventureSteps.downloadList(AdventureSteps.startMap(null));
		// The request here is by tag. Compare the last test, where turning the region flag off
		// switches the request to a bbox query.
		assertTrue(ServerStub.requests().contains("GET /topoguidemap/php/get_adventures_by_tag_android.php?tag=attiki_demo"));
		// A new AdventureList reads what the download stored: three adventures for the tag,
		// against four in the bbox test.
		assertEquals(3, new AdventureList().size());

		// By region: the list carries no subregion, so one section holds all, hikes by name before the ride.
		ListAdapter rows = ((ListView) screen.findViewById(R.id.list)).getAdapter();
		// The first title is empty because it belongs to the single section header, so the adapter
		// counts 1 + 3 rows and the string starts with "[, ".
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			titles.add(((AdventureListItem) rows.getItem(i)).getTitle());
		assertEquals("[, Kaisariani to Hymettus ridge, Parnitha loop by Bafi refuge, Penteli monastery to Pyrgari]", titles.toString());

		// By difficulty: two groups in the expandable list, each titled with its count.
		shadowOf(screen).clickMenuItem(R.id.action_sort_difficulty);
		// The switch is not immediate, so waitFor polls until the expandable list is visible
		// before its adapter is read.
		AdventureSteps.waitFor(() -> screen.findViewById(R.id.list2).getVisibility() == View.VISIBLE);
		ExpandableListAdapter groups = ((ExpandableListView) screen.findViewById(R.id.list2)).getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		assertEquals("Moderate (1)", ((AdventureGroup) groups.getGroup(0)).getTitle());
		assertEquals("Difficult (2)", ((AdventureGroup) groups.getGroup(1)).getTitle());
		// Inside group 1, the two difficult adventures come in the order 102 then 103.
		assertEquals(102, ((Adventure) groups.getChild(1, 0)).getTnId());
		assertEquals(103, ((Adventure) groups.getChild(1, 1)).getTnId());
	}

	@Test
	public void sortsAndFiltersTheAdventuresTheServiceStored() throws Exception {
		// The list stays open while the adventure service stores the adventures with their subregions.
		final ActivityAdventures screen = AdventureSteps.downloadList(AdventureSteps.startMap(null));
		// After runAdventureService has stored the subregions, sorting by region gives three named
		// groups instead of the one unnamed section of the first test.
		AdventureSteps.runAdventureService(RuntimeEnvironment.getApplication());
		shadowOf(screen).clickMenuItem(R.id.action_sort_difficulty);
		AdventureSteps.waitFor(() -> screen.findViewById(R.id.list2).getVisibility() == View.VISIBLE);
		// Going to difficulty and back to region makes the region list rebuild from the stored
		// subregions. frameWait turning GONE marks the end of that rebuild.
		shadowOf(screen).clickMenuItem(R.id.action_sort_region);
		AdventureSteps.waitFor(() -> screen.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		assertEquals("[Hymettus (1), Parnitha (1), Penteli (1)]", groupTitles(screen));

		// The ride switched off by its type leaves the hikes' subregions.
		((ViewGroup) screen.findViewById(R.id.frameFilter)).getChildAt(1).findViewById(R.id.imgButton).performClick();
		AdventureSteps.waitFor(() -> screen.findViewById(R.id.frameWait).getVisibility() == View.GONE);
		assertEquals("[Hymettus (1), Parnitha (1)]", groupTitles(screen));
	}

	/**
	 * Joins the group titles in adapter order into one bracketed string, so a single assertEquals
	 * compares the whole grouping.
	 */
	private static String groupTitles(ActivityAdventures screen) {
		ExpandableListAdapter groups = ((ExpandableListView) screen.findViewById(R.id.list2)).getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < groups.getGroupCount(); i++)
			titles.add(((AdventureGroup) groups.getGroup(i)).getTitle());
		return titles.toString();
	}

	@Test
	public void withoutTheRegionFlagOrABoxNothingIsDownloaded() throws Exception {
		// Opened as the POI list opens it, with no map box and none stored.
		Field flag = AppBase.class.getDeclaredField("supportsRegion");
		flag.setAccessible(true);
		// The flag is private and the test has no setter for it, so reflection sets it to false on
		// the instance AppBase.getInstance returns.
		flag.set(AppBase.getInstance(), false);
		// The screen is built directly instead of from the map, so no map box reaches it.
		ActivityAdventures screen = Robolectric.buildActivity(ActivityAdventures.class).setup().get();
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		// A download would show up as a fragment tagged DownloadAdventures. Its absence shows the
		// action does nothing here.
		assertNull(screen.getFragmentManager().findFragmentByTag("DownloadAdventures"));
	}

	@Test
	public void withoutTheRegionFlagDownloadsByTheMapsBoundingBox() throws Exception {
		// A build without region support: the flag is off and no id selection applies.
		Field flag = AppBase.class.getDeclaredField("supportsRegion");
		flag.setAccessible(true);
		flag.set(AppBase.getInstance(), false);
		Field ids = Preferences.class.getDeclaredField("adventureIds");
		ids.setAccessible(true);
		// With adventureIds null there is no id selection, so the download has to use the map's
		// box.
		ids.set(Preferences.getInstance(), null);

		ActivityAdventures screen;
		try {
			screen = AdventureSteps.downloadList(AdventureSteps.startMap(null));
		} finally {
			// Set again in finally, so adventureIds is null after the download whether or not it
			// throws.
			ids.set(Preferences.getInstance(), null);
		}
		// The last matching request is kept, so a later get_adventures call would replace an
		// earlier one.
		String request = null;
		for (String r : ServerStub.requests())
			if (r.contains("/topoguidemap/php/get_adventures"))
				request = r;
		// The whole world is in view at the start, so the box takes in the adventure outside Attiki too.
		assertTrue(request, request.startsWith("GET /topoguidemap/php/get_adventures_in_bbox.php?bbox=-"));
		AdventureList all = new AdventureList();
		// Four adventures, one more than the tag download. Adventure 201 is the one outside
		// Attiki, and the list shows one header row plus the four.
		assertEquals(4, all.size());
		assertEquals("Prionia to Spilios Agapitos", all.findById(201).getName());
		assertEquals(1 + 4, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
	}
}

/*
 * Tests adventure downloading and the details screen through AdventureSteps, which prepares the
 * app, opens the map, downloads the list and runs the download service. The first test checks the
 * requests ServerStub received and what was stored for adventure 101, then opens that adventure
 * from the list and follows it to the image viewer. The second test filters the list and steps
 * back through it with previous. Before any content is checked, waitFor polls until the frameWait
 * view is hidden.
 */
package sollerix.lib.activities;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import sollerix.adventures.attiki_demo.AdventureServiceAttikiDemo;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.tracking.TrackPoint;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The adventures downloaded after the list (file, photos, POIs of the path), and
 * one opened from the list in its details screen, down to the photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdventureDetailsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The app is kept because runAdventureService needs it.
		app = AdventureSteps.prepare();
	}

	@Test
	public void downloadsTheAdventuresAndShowsOneInDetails() throws Exception {
		ActivityAdventures screen = AdventureSteps.downloadList(AdventureSteps.startMap(null));
		AdventureServiceAttikiDemo service = AdventureSteps.runAdventureService(app);
		// The service showed a foreground notification while it downloaded.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(ServerStub.requests().contains("GET /maps/php/read_adventure.php?name=hymettus_kaisariani"));
		assertTrue(ServerStub.requests().contains("POST /wms/mobileApps/getPoisOfPath.php"));
		Adventure hymettus = new Adventure(101);
		// A new Adventure for id 101 is loaded here, so the checks below read what the download
		// stored.
		hymettus.ensureLoaded(false);
		assertEquals(12, hymettus.getPoints().size());
		assertEquals(2, hymettus.getArcs().size());
		assertEquals(2, hymettus.getPhotos().size());
		assertTrue(Adventure.photoFile(hymettus.getPhotos().get(0), false).exists());
		// The 3 waypoints of the file, and the 3 POIs and the place along the path added to them.
		assertEquals(3 + 3 + 1, hymettus.getActivities().get(0).getPois().size());

		// The first adventure row of the list opens its details.
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Position 0 is the extra row counted in 1 + 2 in the next test, so position 1 is the
		// first adventure.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(screen).getNextStartedActivity();
		// The details intent carries the adventure's id as the adventure_id long extra.
		assertEquals(101, next.getLongExtra("adventure_id", 0));
		final ActivityAdventureDetails details = Robolectric.buildActivity(ActivityAdventureDetails.class, next).setup().get();
		AdventureSteps.waitFor(() -> details.findViewById(R.id.frameWait).getVisibility() != View.VISIBLE);
		assertEquals(3, ((ViewPager) details.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("2/5", ((TextView) details.findViewById(R.id.txtDifficulty)).getText().toString());
		// The expected texts carry a grouping comma and " m", as formatted under the test's
		// default locale.
		assertEquals("1,020 m", ((TextView) details.findViewById(R.id.txtEleMax)).getText().toString());
		assertEquals("670 m", ((TextView) details.findViewById(R.id.txtEleAsc)).getText().toString());
		// A walk of more than 100 m reloads the adventure shown.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The two points are 0.01 degrees of latitude apart, about 1.1 km, well over 100 m.
		details.onLocationChanged(null, new TrackPoint(37.96, 23.80));
		details.onLocationChanged(null, new TrackPoint(37.97, 23.80));
		ShadowLooper.idleMainLooper();
		// After the reload, the subtitle still names the same adventure.
		assertEquals("Kaisariani to Hymettus ridge", details.getActionBar().getSubtitle().toString());

		// Both photos have thumbnails; the first opens the viewer with its file.
		ViewGroup thumbs = (ViewGroup) details.findViewById(R.id.frameImages);
		assertEquals(2, thumbs.getChildCount());
		// Tapping the first thumbnail starts ActivityImageViewer, passing the photo's title and
		// file path as extras.
		thumbs.getChildAt(0).performClick();
		Intent viewer = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Kaisariani", viewer.getStringExtra("image_title"));
		assertTrue(new File(viewer.getStringExtra("image_filename")).exists());
		// Building and setting up the viewer with that intent must not throw.
		Robolectric.buildActivity(ActivityImageViewer.class, viewer).setup();
	}

	@Test
	public void previousAndNextStepThroughTheListItCameFrom() throws Exception {
		// The ride switched off by its type, the list holds the two hikes; the second opens.
		final ActivityAdventures screen = AdventureSteps.downloadList(AdventureSteps.startMap(null));
		((ViewGroup) screen.findViewById(R.id.frameFilter)).getChildAt(1).findViewById(R.id.imgButton).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.list);
		// The expected count is the extra row plus the two hikes left after the ride is filtered
		// out.
		AdventureSteps.waitFor(() -> list.getAdapter().getCount() == 1 + 2);
		// Position 2 is the second hike, the last one in the filtered list.
		shadowOf(list).performItemClick(2);
		final ActivityAdventureDetails details = Robolectric.buildActivity(ActivityAdventureDetails.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// The test also waits for imgPrevious, because at the second hike a step back is possible.
		AdventureSteps.waitFor(() -> details.findViewById(R.id.imgPrevious).getVisibility() == View.VISIBLE
				&& details.findViewById(R.id.frameWait).getVisibility() != View.VISIBLE);
		assertEquals("Parnitha loop by Bafi refuge", details.getActionBar().getSubtitle().toString());
		// At the last of the two hikes, imgNextD is the view shown for next; at the first hike,
		// imgPreviousD plays that part for previous.
		assertEquals(View.VISIBLE, details.findViewById(R.id.imgNextD).getVisibility());

		// Previous steps to the first hike, the start of that list.
		details.findViewById(R.id.imgPrevious).performClick();
		// Stepping reloads the details, so the test waits again until frameWait is hidden.
		AdventureSteps.waitFor(() -> details.findViewById(R.id.frameWait).getVisibility() != View.VISIBLE);
		assertEquals("Kaisariani to Hymettus ridge", details.getActionBar().getSubtitle().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.imgPreviousD).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.imgNext).getVisibility());
	}
}

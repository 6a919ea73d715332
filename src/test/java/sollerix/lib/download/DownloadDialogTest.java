package sollerix.lib.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TreeSet;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.database.Databases;
import sollerix.lib.net.ServerJobs;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The adventures screen's download: DownloadDialog fetches the list from the server named by the
 * setting (by the app's tag, or by the screen's box when the build has no regions) and the screen
 * stores what it got in the adventures table.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

	@Before
	public void setUp() throws Exception {
		ServerJobs.prepare();
	}

	/** The screen as the map opens it, with the map's visible box. */
	private ActivityAdventures openScreen(double latMin, double lonMin, double latMax, double lonMax) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdventures.class)
				.putExtra("lat_min", latMin).putExtra("lon_min", lonMin).putExtra("lat_max", latMax).putExtra("lon_max", lonMax);
		return Robolectric.buildActivity(ActivityAdventures.class, intent).setup().get();
	}

	private void download(ActivityAdventures screen) throws Exception {
		int before = ServerStub.requests().size();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
		System.out.println("REQ " + ServerStub.requests() + " " + screen.getFragmentManager().findFragmentByTag("DownloadAdventures"));
		// the list, then the info and the manual files of each language
		ServerJobs.waitFor(() -> screen.getFragmentManager().findFragmentByTag("DownloadAdventures") == null
				&& ServerStub.requests().size() > before);
	}

	private void clearAdventures() {
		Databases.adventuresWritable().execSQL("delete from adventures");
	}

	@Test
	public void downloadsTheAdventuresByTagOrByBox() throws Exception {
		ActivityAdventures screen = openScreen(37.90, 23.70, 38.00, 23.85);
		download(screen);
		assertTrue(ServerStub.requests().toString(),
				ServerStub.requests().contains("GET /topoguidemap/php/get_adventures_by_tag_android.php?tag=attiki_demo")
				|| ServerStub.requests().contains("POST /topoguidemap/php/get_adventures_by_tag_android.php?tag=attiki_demo"));
		assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 103L)), ServerJobs.adventureIds());

		// a build without regions asks for the adventures in the box the map shows: Hymettus only
		clearAdventures();
		ReflectionHelpers.setField(AppBase.getInstance(), "configFlag", false);
		screen = openScreen(37.90, 23.70, 38.00, 23.85);
		download(screen);
		assertEquals(new TreeSet<>(Arrays.asList(101L)), ServerJobs.adventureIds());
	}

	@Test
	public void failedDownloadsSayWhyAndStoreNothing() throws Exception {
		// server down
		Shared.AppConfig.setServerUrl(ServerJobs.closedPort());
		ActivityAdventures screen = openScreen(37.90, 23.70, 38.00, 23.85);
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		ServerJobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
		assertTrue(ServerJobs.adventureIds().isEmpty());
	}
}

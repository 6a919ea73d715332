/*
 * Tests how ActivityAdventures downloads adventures through its DownloadDialog, with ServerStub
 * answering. download opens the screen with a map box as extras, taps the download action and
 * waits until the dialog fragment is gone. lastRequest then shows which script was called, and
 * ServerSteps.adventureIds shows what ended up in the adventures table. The first test covers the
 * tag request, the info and help files, the photo and the POIs, and then the box request once
 * supportsRegion is turned off. The second test covers the server unreachable, an HTTP 404 and an
 * empty answer, each storing nothing.
 */
package sollerix.lib.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.net.ServerSteps;
import sollerix.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The adventures screen's download: DownloadDialog fetches the list from the server named by the
 * setting (by the app's tag, or by the map's box when the build has no regions) and the screen
 * stores what it got in the adventures table.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

	@Before
	public void setUp() throws Exception {
		// Sets up the app and ServerStub before each test.
		ServerSteps.prepare();
	}

	/** The screen as the map opens it, with the box the map shows, then its download entry tapped. */
	private ActivityAdventures download(double latMin, double lonMin, double latMax, double lonMax) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdventures.class)
				.putExtra("lat_min", latMin).putExtra("lon_min", lonMin).putExtra("lat_max", latMax).putExtra("lon_max", lonMax);
		final ActivityAdventures screen = Robolectric.buildActivity(ActivityAdventures.class, intent).setup().get();
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		// The dialog's fragment is removed when it finishes, success or failure, so the screen's
		// stored result can be read after this.
		ServerSteps.waitFor(() -> screen.getFragmentManager().findFragmentByTag("DownloadAdventures") == null);
		return screen;
	}

	private static String lastRequest(String script) {
		String found = null;
		// Keeps the last request line that contains the script and cuts it after the first space,
		// so "GET /a.php?x=1" gives "/a.php?x=1"; returns null when none matches.
		for (String r : ServerStub.requests())
			if (r.contains(script))
				found = r.substring(r.indexOf(' ') + 1);
		return found;
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown; otherwise the trimmed message text.
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim();
	}

	@Test
	public void storesTheAdventuresOfTheTagOrOfTheBox() throws Exception {
		// Regions are supported by default here, so the list is requested by the app's tag.
		download(37.90, 23.70, 38.00, 23.85);
		assertEquals("/topoguidemap/php/get_adventures_by_tag_android.php?tag=attiki_demo", lastRequest("get_adventures_by_tag"));
		// the three Attiki adventures, not the Olympus one
		assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 103L)), ServerSteps.adventureIds());
		// then the app's info file, its photo list, and the user manual
		String info = ActivityAppInfo.readFileText(ActivityAppInfo.findInfoFile(RuntimeEnvironment.getApplication(), false));
		assertTrue(info, info.contains("<div class=\"divHeader\" id=\"adventure_101\">Kaisariani to Hymettus ridge</div>"));
		CacheEntry photo = AppBase.getInstance().getLocationManager().get(0);
		assertEquals("kaisariani.png", photo.getLowerKey());
		photo.download();
		byte[] png = CacheEntry.readContent(new File(photo.getFilePath()));
		assertEquals(160, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// and the info file's POIs, stored when the dialog is done
		ServerSteps.waitFor(() -> ServerSteps.count("select count(*) from htmlpois where poi_id = 'p1'") == 1);
		assertTrue(ActivityAppInfo.readFileText(ActivityAppInfo.findHelpFile(RuntimeEnvironment.getApplication(), true))
				.contains("<div class=\"divHeader\" id=\"adventures\">Adventures</div>"));

		// a build without regions asks for the box: only Hymettus lies in it
		ServerSteps.clearAdventures();
		// Set by reflection: with supportsRegion false the download asks for the box instead of
		// the tag.
		ReflectionHelpers.setField(AppBase.getInstance(), "supportsRegion", false);
		download(37.90, 23.70, 38.00, 23.85);
		// The box goes out as lon_min,lat_min,lon_max,lat_max, each with 1e-11 added, so 23.70
		// becomes 23.70000000001.
		assertEquals("/topoguidemap/php/get_adventures_in_bbox.php?bbox=23.70000000001,37.90000000001,23.85000000001,38.00000000001",
				lastRequest("get_adventures_in_bbox"));
		assertEquals(new TreeSet<>(Arrays.asList(101L)), ServerSteps.adventureIds());
	}

	@Test
	public void failedOrEmptyDownloadsStoreNothing() throws Exception {
		// The working server URL is kept so it can be restored for the third case.
		String stub = Shared.AppConfig.getServerUrl();
		// server down: the dialog's error reaches the screen as a message
		Shared.AppConfig.setServerUrl(ServerSteps.closedPort());
		download(37.90, 23.70, 38.00, 23.85);
		assertTrue(shownMessage(), shownMessage().length() > 0);
		assertTrue(ServerSteps.adventureIds().isEmpty());

		// HTTP error: a server without the script
		Shared.AppConfig.setServerUrl(stub + "/old");
		download(37.90, 23.70, 38.00, 23.85);
		assertTrue(shownMessage(), shownMessage().startsWith("HTTP error 404"));
		assertTrue(ServerSteps.adventureIds().isEmpty());

		// empty answer: no adventure in a box at sea
		Shared.AppConfig.setServerUrl(stub);
		// The box is sent again so that the request is for a box with no adventures in it.
		ReflectionHelpers.setField(AppBase.getInstance(), "supportsRegion", false);
		download(36.00, 25.00, 36.10, 25.10);
		// Checks only the start of the query: longitude 25.00 first, then latitude 36.00, each
		// with the 1e-11 offset.
		assertTrue(lastRequest("get_adventures_in_bbox").contains("bbox=25.00000000001,36.00000000001"));
		assertTrue(ServerSteps.adventureIds().isEmpty());
	}
}

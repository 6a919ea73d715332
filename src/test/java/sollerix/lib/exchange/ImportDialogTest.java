/*
 * Tests for reading GPX, KML and TML files and storing their contents in the database, both
 * through the data screen's import list and through a file opened from outside the app. Two
 * fixture strings are used: the GPX has two way points, a two-point route and a three-point track,
 * and the KML has one point placemark and a three-point line. write stores a fixture under the
 * app's root path, and openFromOutside passes the file through ActivityMain into ActivityMap.
 * Counts before and after show what an import added, and the last test checks that unreadable
 * input adds nothing.
 */
package sollerix.lib.exchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import sollerix.Host;
import sollerix.adventures.attiki_demo.ActivityMain;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.net.ServerSteps;
import sollerix.lib.signs.SignList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.net.ServerSteps.count;
import static sollerix.lib.net.ServerSteps.waitFor;

/**
 * Import of GPX, KML and TML files: from the data screen's file list and from a file opened from
 * outside the app, and the files the import refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportDialogTest {

	/**
	 * Two wpt elements, one rte with two rtept elements, and one trk with three trkpt elements, of
	 * which only the first way point and the track points carry an ele.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<wpt lat=\"37.9601\" lon=\"23.8001\"><ele>400</ele><name>Spring</name></wpt>"
			+ "<wpt lat=\"37.9702\" lon=\"23.7902\"><name>Monastery</name></wpt>"
			+ "<rte><name>Way up</name><rtept lat=\"37.9601\" lon=\"23.8001\"/><rtept lat=\"37.9702\" lon=\"23.7902\"/></rte>"
			+ "<trk><name>Ridge</name><trkseg><trkpt lat=\"37.95\" lon=\"23.81\"><ele>300</ele></trkpt>"
			+ "<trkpt lat=\"37.955\" lon=\"23.815\"><ele>350</ele></trkpt><trkpt lat=\"37.96\" lon=\"23.82\"><ele>420</ele></trkpt></trkseg></trk></gpx>\n";
	/**
	 * KML coordinates are written as longitude, latitude, altitude; the Peak placemark is the only
	 * one with a styleUrl.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Hymettus</name>"
			+ "<Placemark><name>Peak</name><styleUrl>#pin</styleUrl><Point><coordinates>23.8,37.95,1020</coordinates></Point></Placemark>"
			+ "<Placemark><name>Path</name><LineString><coordinates>23.79,37.96,500\n23.795,37.955,700\n23.8,37.95,1020</coordinates></LineString></Placemark>"
			+ "</Document></kml>\n";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = ServerSteps.prepare();
		Host.allowOverlays();
	}

	static File write(String dir, String name, String text) throws Exception {
		// A null dir writes straight into the app root path; otherwise the file goes into that
		// named subdirectory.
		File file = new File(dir == null ? StoragePaths.getAppRootPath() : StoragePaths.getAppRootPath() + "/" + dir, name);
		// Creates any missing parent directories so the stream below can open.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Opens the file as ActivityMain's ACTION_VIEW does and waits for the map's import to end. */
	private ActivityMap openFromOutside(File file) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, ActivityMain.class);
		Activity main = Robolectric.buildActivity(ActivityMain.class, view).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// ActivityMain hands the file's path to the map in the FILE_OPEN extra.
		assertEquals(file.getPath(), next.getStringExtra("FILE_OPEN"));
		final ActivityMap map = Robolectric.buildActivity(ActivityMap.class, next).setup().get();
		// The import is over once the IMPORTDATA fragment is no longer found; only then are the
		// tables read.
		waitFor(() -> map.getFragmentManager().findFragmentByTag("IMPORTDATA") == null);
		return map;
	}

	@Test
	public void kmlFromTheFileListAndGpxFromOutsideLandInTheTables() throws Exception {
		write("KML", "hymettus.kml", KML);
		// Counts taken before the import, so the later assertions check only what was added.
		int points = count("select count(*) from wpoints"), tracks = count("select count(*) from tracks");

		final ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		shadowOf(data).clickMenuItem(R.id.action_import_data);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The file list fills after the dialog opens, so this waits until a first item exists.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItem(0) != null);
		assertEquals("hymettus.kml", ((File) list.getAdapter().getItem(0)).getName());
		shadowOf(list).performItemClick(0);
		// After an import the data screen finishes with RESULT_OK and a BOUNDARY_COMMAND extra.
		waitFor(() -> data.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
		assertNotNull(shadowOf(data).getResultIntent().getStringExtra("BOUNDARY_COMMAND"));
		// The KML adds one way point, the Peak, stored as latitude 37.95 and longitude 23.8, and
		// one track holding the line's three points.
		assertEquals(points + 1, count("select count(*) from wpoints"));
		assertEquals(1, count("select count(*) from wpoints where name = 'Peak' and lat = 37.95 and lon = 23.8"));
		assertEquals(tracks + 1, count("select count(*) from tracks"));
		assertEquals(3, count("select count(*) from trackpoints where track_id = (select max(_id) from tracks)"));

		// The map shows what a file opened from outside brought.
		ActivityMap map = openFromOutside(write(null, "walk.gpx", GPX));
		// Three new points in all: one from the KML plus the GPX's two wpt elements, while the
		// route's points go to routepoints.
		assertEquals(points + 3, count("select count(*) from wpoints"));
		assertEquals(1, count("select count(*) from tracks where name = 'Ridge'"));
		assertEquals(3, count("select count(*) from trackpoints where track_id = (select _id from tracks where name = 'Ridge')"));
		assertEquals(2, count("select count(*) from routepoints where route_id = (select _id from routes where name = 'Way up')"));
		// A tolerance of 0.02 degrees around 37.96, 23.80, where the imported points lie.
		assertEquals(37.96, map.getMapView().getMapPosition().getLatitude(), 0.02);
		assertEquals(23.80, map.getMapView().getMapPosition().getLongitude(), 0.02);
	}

	@Test
	public void tmlWrittenByTheExchangeWriterIsReadBackAndImported() throws Exception {
		// The first track read from the KML is the three-point Path line; its colour and width are
		// set so they can be checked after the round trip.
		Track path = ExchangeFormat.readUri(Uri.fromFile(write(null, "path.kml", KML)), app).getTracks().get(0);
		path.setColor(0xff123456);
		path.setWidth(7);
		TrackList tracks = TrackList.createEmpty();
		tracks.add(path);
		File file = new File(StoragePaths.getAppRootPath(), "path.TML");
		// An empty adventure list and an empty sign list, so the TML holds only this track.
		assertTrue(new ExchangeWriter(Shared.ExchangeFile.TML).export(file, new AdventureList(0), tracks, new SignList()));

		// The grid coordinates the writer stores come back as the same WGS84 points.
		ExchangeFormat.ParseResult back = ExchangeFormat.readUri(Uri.fromFile(file), app);
		assertEquals(1, back.getTracks().size());
		// The TML brings back only the track, with no way points and no routes.
		assertEquals(0, back.getWaypoints().size() + back.getRoutes().size());
		Track track = back.getTracks().get(0);
		assertEquals("Path", track.getName());
		assertEquals(0xff123456, track.getColor());
		assertEquals(7, track.getWidth());
		assertEquals(3, track.getPoints().size());
		for (int i = 0; i < 3; i++) {
			// Latitudes and longitudes must match to 1e-6 degrees and altitudes to 0.1.
			assertEquals(path.getPoints().get(i).getLatitude(), track.getPoints().get(i).getLatitude(), 1e-6);
			assertEquals(path.getPoints().get(i).getLongitude(), track.getPoints().get(i).getLongitude(), 1e-6);
			assertEquals(path.getPoints().get(i).getAltitude(), track.getPoints().get(i).getAltitude(), 0.1);
		}

		// Opened from outside, the file lands in the tables like a GPX or KML file.
		int tracksBefore = count("select count(*) from tracks");
		openFromOutside(file);
		assertEquals(tracksBefore + 1, count("select count(*) from tracks"));
		// max(_id) picks the newest track named Path, the one this import just added.
		assertEquals(3, count("select count(*) from trackpoints where track_id = (select max(_id) from tracks where name = 'Path')"));
	}

	@Test
	public void kmlWithoutAltitudesKeepsEveryPlacemark() throws Exception {
		// Removes every altitude; ",1020" appears twice and replace removes both, so
		// "23.8,37.95,1020" becomes "23.8,37.95".
		String flat = KML.replace(",1020", "").replace(",500", "").replace(",700", "");
		ExchangeFormat.ParseResult read = ExchangeFormat.readUri(Uri.fromFile(write(null, "flat.kml", flat)), app);
		// Without altitudes the file still gives its one way point and all three line points.
		assertEquals(1, read.getWaypoints().size());
		assertEquals(3, read.getTracks().get(0).getPoints().size());
	}

	@Test
	public void kmlPlacemarkDescriptionIsTheWaypointComment() throws Exception {
		// Adds a description to the Peak placemark, since only that placemark has a styleUrl to
		// insert before.
		String described = KML.replace("<styleUrl>", "<description>Summit cairn</description><styleUrl>");
		ExchangeFormat.ParseResult read = ExchangeFormat.readUri(Uri.fromFile(write(null, "described.kml", described)), app);
		assertEquals("Summit cairn", read.getWaypoints().get(0).getComment());
	}

	@Test
	public void brokenEmptyAndUnknownFilesImportNothing() throws Exception {
		// Cuts the GPX twenty characters after the start of <trk>, inside the track's name, so the
		// XML is never closed.
		File broken = write(null, "broken.gpx", GPX.substring(0, GPX.indexOf("<trk>") + 20));
		File empty = write(null, "empty.kml", "");
		File unknown = write(null, "walk.txt", GPX);
		// The same GPX text under a .txt name is not recognised, and readUri returns null for it.
		assertNull(ExchangeFormat.detectFormat(Uri.fromFile(unknown)));
		assertNull(ExchangeFormat.readUri(Uri.fromFile(unknown), app));
		// An empty file and the cut-off file both give a result without data rather than null,
		// even though the cut-off file still holds its way points.
		assertFalse(ExchangeFormat.readUri(Uri.fromFile(empty), app).hasData());
		assertFalse(ExchangeFormat.readUri(Uri.fromFile(broken), app).hasData());
		// A file that does not exist gives null.
		assertNull(ExchangeFormat.readUri(Uri.fromFile(new File(StoragePaths.getAppRootPath(), "gone.gpx")), app));

		int points = count("select count(*) from wpoints"), tracks = count("select count(*) from tracks");
		// Opening each of the three files from outside must leave the point and track counts as
		// they were.
		for (File file : new File[] { broken, empty, unknown })
			openFromOutside(file);
		assertEquals(points, count("select count(*) from wpoints"));
		assertEquals(tracks, count("select count(*) from tracks"));
	}
}

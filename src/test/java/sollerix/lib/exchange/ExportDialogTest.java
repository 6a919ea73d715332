/*
 * Builds a small store from the KML sample in ImportDialogTest before each test, then exports it
 * in several formats and reads each result back. The first test drives the data screen: it selects
 * every item on both pages, names the export, asks for sharing, and checks the file, the chooser
 * intent and a parse of the file. The other tests call ExchangeWriter and ExchangeFormat.exportTo
 * directly on the parsed track and inspect the XML they write.
 */
package sollerix.lib.exchange;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.DialogSendTo;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.net.ServerSteps;
import sollerix.lib.signs.SignList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.net.ServerSteps.waitFor;

/**
 * Export of the selected points and tracks from the data screen under the name given in
 * ExportNameDialog, its share intent, the TML writer's plain and zipped forms and the GPX writer; each
 * is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

	private Application app;
	/**
	 * The parse of the KML sample, kept so the later tests can compare their exports with the
	 * stored track and waypoint.
	 */
	private ExchangeFormat.ParseResult walk;

	@Before
	public void setUp() throws Exception {
		app = ServerSteps.prepare();
		// The stored data: what ImportDialogTest's KML file brings.
		walk = ExchangeFormat.readUri(Uri.fromFile(ImportDialogTest.write(null, "walk.kml", ImportDialogTest.KML)), app);
		SQLiteDatabase db = Databases.adventuresReadable();
		// Each track is saved with its points and each waypoint on its own, so the data screen
		// lists exactly one point and one track; the round trip below counts on that.
		for (Track track : walk.getTracks())
			track.saveWithPoints(db, true, null);
		for (WayPoint point : walk.getWaypoints())
			point.save(db);
		db.close();
	}

	@Test
	public void selectedPointsAndTracksAreExportedAsKmlSharedAndReadBack() throws Exception {
		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		// Page 1 is visited before page 0, and each page's fragment must have loaded its items
		// before select all, or nothing would be checked.
		for (final int page : new int[] { 1, 0 }) {
			pager.setCurrentItem(page);
			final BaseDataFragment fragment = ((DataPagerAdapter) pager.getAdapter()).getPages()[page];
			waitFor(() -> fragment.hasItems());
			shadowOf(data).clickMenuItem(R.id.action_select_all);
			assertTrue(fragment.hasCheckedItems());
		}

		shadowOf(data).clickMenuItem(R.id.action_data_export);
		// Idling the main looper lets the export action show the name dialog before it is fetched
		// as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.txtName)).setText("ridge walk");
		((CheckBox) name.findViewById(R.id.chkShare)).setChecked(true);
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The export runs in a fragment tagged Export; once it is gone the file has been written
		// and the share started.
		waitFor(() -> data.getFragmentManager().findFragmentByTag("Export") == null);

		// The file lands in the KML exchange directory under the typed name, space included, with
		// the .kml ending added.
		File file = new File(ExchangeFormat.getDirectoryFor(Shared.ExchangeFile.KML), "ridge walk.kml");
		assertTrue(file.exists());
		// With sharing checked, the activity starts a chooser that wraps an ACTION_SEND whose
		// stream is the exported file's Uri.
		Intent chooser = shadowOf(data).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// DialogSendTo reports the user's choice of a share over an SMS.
		final DialogSendTo.SendToInterface.SendToType[] chosen = new DialogSendTo.SendToInterface.SendToType[1];
		DialogSendTo sendTo = new DialogSendTo();
		// The type is stored in a one-element array because a lambda can only capture effectively
		// final locals.
		sendTo.setSendToListener(type -> chosen[0] = type);
		sendTo.show(data.getSupportFragmentManager(), "SendTo");
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the txtMail view reports Share, and afterwards the dialog is no longer added.
		sendTo.getDialog().findViewById(R.id.txtMail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogSendTo.SendToInterface.SendToType.Share, chosen[0]);
		assertFalse(sendTo.isAdded());

		// Round trip: the file gives back the same points and track.
		ExchangeFormat.ParseResult back = ExchangeFormat.readUri(Uri.fromFile(file), app);
		// Only the waypoint and track that setUp stored come back, and the middle track point
		// keeps its latitude, longitude and altitude within the tolerances.
		assertEquals(1, back.getWaypoints().size());
		assertEquals(1, back.getTracks().size());
		WayPoint peak = back.getWaypoints().get(0);
		assertEquals("Peak", peak.getName());
		assertEquals(37.95, peak.getLatitude(), 1e-6);
		assertEquals(23.8, peak.getLongitude(), 1e-6);
		assertEquals(1020, peak.getAltitude(), 0.1);
		Track track = back.getTracks().get(0);
		assertEquals("Path", track.getName());
		assertEquals(3, track.getPoints().size());
		assertEquals(37.955, track.getPoints().get(1).getLatitude(), 1e-6);
		assertEquals(23.795, track.getPoints().get(1).getLongitude(), 1e-6);
		assertEquals(700, track.getPoints().get(1).getAltitude(), 0.1);
	}

	/**
	 * Uses a default factory, which is not namespace aware, so the tests match elements by their
	 * plain tag names.
	 */
	private static Document xml(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	@Test
	public void tmlAndItsZippedFormsHoldTheTrack() throws Exception {
		Track track = walk.getTracks().get(0);
		File dir = new File(StoragePaths.getAppRootPath(), "TML");
		// The same one-track list is written in all four formats into the TML directory; only DBZ
		// is read through a zip entry, and the other three files are parsed as XML as they are.
		for (Shared.ExchangeFile format : new Shared.ExchangeFile[] { Shared.ExchangeFile.TML, Shared.ExchangeFile.TMZ,
				Shared.ExchangeFile.DBK, Shared.ExchangeFile.DBZ }) {
			File file = new File(dir, format.toFileName("ridge"));
			ExchangeWriter writer = new ExchangeWriter(format);
			TrackList tracks = TrackList.createEmpty();
			tracks.add(track);
			assertTrue(writer.getErrors(), writer.export(file, new AdventureList(), tracks, new SignList()));

			Document doc;
			if (format == Shared.ExchangeFile.DBZ) {
				// The document goes into the archive under the DBK name and is not left beside it.
				ZipFile zip = new ZipFile(file);
				// The entry is looked up by the DBK name ridge.dbk, not by the archive's own name.
				doc = xml(zip.getInputStream(zip.getEntry("ridge.dbk")));
				zip.close();
			} else {
				doc = xml(new FileInputStream(file));
			}
			// The name is read as the second child node of the first POLYLINE element, so the
			// check relies on the exact child order the writer emits.
			assertEquals("Path", doc.getElementsByTagName("POLYLINE").item(0).getFirstChild().getNextSibling().getTextContent());
			// VERTICES holds one entry per point, separated by commas with optional whitespace;
			// three track points give three entries.
			String[] vertices = doc.getElementsByTagName("VERTICES").item(0).getTextContent().trim().split(",\\s*");
			assertEquals(3, vertices.length);
			for (int i = 0; i < 3; i++) {
				TrackPoint point = track.getPoints().get(i);
				CoordinateConverter.Cartesian grid = new CoordinateConverter().wgs84ToGrid(point.getLatitude(), point.getLongitude());
				// Each vertex must start with grid x and y to two decimals and the altitude to
				// one, joined by '#'; Locale.ENGLISH keeps '.' as the decimal mark, so the middle
				// point's part ends in 700.0#.
				assertTrue(vertices[i], vertices[i].startsWith(String.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#", grid.x, grid.y, point.getAltitude())));
			}
		}
	}

	@Test
	public void gpxExportReadsBackTheSamePointsAndTrack() throws Exception {
		Track path = walk.getTracks().get(0);
		// Only the first track point gets a time, which is why the file holds exactly one time
		// element.
		path.getPoints().get(0).setTime(1700000000000L);
		// exportTo returns the path it wrote: the name's .kml ending becomes .gpx, and the file
		// goes into the GPX exchange directory, not the root passed in.
		String written = ExchangeFormat.exportTo(Shared.ExchangeFile.GPX, new File(StoragePaths.getAppRootPath()), walk.getTracks(), walk.getWaypoints(), "ridge.kml");
		assertEquals(new File(ExchangeFormat.getDirectoryFor(Shared.ExchangeFile.GPX), "ridge.gpx").getPath(), written);

		ExchangeFormat.ParseResult back = ExchangeFormat.readUri(Uri.fromFile(new File(written)), app);
		assertEquals(1, back.getWaypoints().size());
		WayPoint peak = back.getWaypoints().get(0);
		assertEquals("Peak", peak.getName());
		assertEquals(37.95, peak.getLatitude(), 1e-6);
		assertEquals(23.8, peak.getLongitude(), 1e-6);
		assertEquals(1, back.getTracks().size());
		Track track = back.getTracks().get(0);
		assertEquals("Path", track.getName());
		assertEquals(3, track.getPoints().size());
		for (int i = 0; i < 3; i++) {
			assertEquals(path.getPoints().get(i).getLatitude(), track.getPoints().get(i).getLatitude(), 1e-6);
			assertEquals(path.getPoints().get(i).getLongitude(), track.getPoints().get(i).getLongitude(), 1e-6);
		}
		// The file holds the altitudes too, with '.' as the decimal mark, and a point's time in UTC.
		Document doc = xml(new FileInputStream(written));
		// The waypoint's altitude is written as 1020 and a track point's as 700.0, so the two
		// element kinds are formatted differently.
		assertEquals("1020", ((Element) doc.getElementsByTagName("wpt").item(0)).getElementsByTagName("ele").item(0).getTextContent());
		assertEquals("700.0", ((Element) doc.getElementsByTagName("trkpt").item(1)).getElementsByTagName("ele").item(0).getTextContent());
		// The millisecond time set above is printed in UTC with a trailing Z.
		assertEquals("2023-11-14T22:13:20Z", doc.getElementsByTagName("time").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagName("time").getLength());
	}
}

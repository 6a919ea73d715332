/*
 * Robolectric tests that drive the data screen, reached from the map's drawer, and check the
 * database rows it changes. Before each test, setUp empties wpoints and saves two unchecked way
 * points and one unchecked two-point track, keeping their ids in fields for later assertions. The
 * state helpers read a row's checked and visible flags as one string, or null once the row is
 * gone. showPage switches the pager and waits for the page's rows, and list works only on the
 * points page after showPage(data, 0) has built its view. Opening the app and the map is left to
 * PoiSteps.
 */
package sollerix.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.adventures.attiki_demo.TileDownloadServiceAttikiDemo;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.settings.Preferences;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.Shared;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data screen from the map's drawer: its pages, the show and select actions on the points page,
 * the export of the selection, and the point dialog that edits and deletes a point.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDataTest {

	private Application app;
	/**
	 * Row ids returned by the saves in setUp; assertions look the rows up again through state().
	 */
	private long spring, chapel, walk;

	@Before
	public void setUp() throws Exception {
		app = PoiSteps.prepare();
		SQLiteDatabase db = Databases.adventuresReadable();
		// Emptying wpoints first means the points page holds exactly the two points saved below,
		// which the row counts of 2 and then 3 depend on.
		db.delete("wpoints", null, null);
		spring = point(db, "Spring", 37.9581, 23.8033);
		chapel = point(db, "Chapel", 38.1589, 23.7236);
		Track track = new Track();
		track.setName("Hymettus walk");
		// Every saved item starts unchecked, so each select or show action can be checked against
		// a known "0/…" starting state.
		track.setChecked(false);
		track.getPoints().add(new TrackPoint(37.9611, 23.7984));
		track.getPoints().add(new TrackPoint(37.9525, 23.8078));
		walk = track.saveWithPoints(db, true, null);
		db.close();
	}

	private static long point(SQLiteDatabase db, String name, double lat, double lon) {
		WayPoint point = new WayPoint(lat, lon);
		point.setName(name);
		point.setChecked(false);
		return point.save(db);
	}

	/** checked and visible of a wpoints row, as "checked/visible". */
	private static String state(long id) {
		return state("wpoints", id);
	}

	/**
	 * The table name is joined into the SQL text and the id is bound as a parameter. A missing row
	 * gives null rather than a string, which is how the delete test tells that a point is gone.
	 */
	private static String state(String table, long id) {
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery("select checked, visible from " + table + " where _id = ?", new String[] { String.valueOf(id) });
		// With checked 1 and visible 0 the result is "1/0"; only the first matching row is read.
		String result = c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
		c.close();
		db.close();
		return result;
	}

	private static void showPage(ActivityData data, int index) throws Exception {
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		pager.setCurrentItem(index);
		final BaseDataFragment page = ((DataPagerAdapter) pager.getAdapter()).getPages()[index];
		// Setting the current item does not wait for the page's rows, so this polls hasItems()
		// before any caller reads the list.
		PoiSteps.waitFor(() -> page.hasItems());
	}

	private ActivityData openPoints() throws Exception {
		ActivityData data = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuData, ActivityData.class);
		showPage(data, 0);
		return data;
	}

	private static ListView list(ActivityData data) {
		DataPagerAdapter adapter = (DataPagerAdapter) ((ViewPager) data.findViewById(R.id.pager)).getAdapter();
		// Always page 0, the points page; its view exists only after that page has been shown.
		ListView list = (ListView) adapter.getPages()[0].getView().findViewById(R.id.list);
		// Makes the ListView build its child row views, so getChildAt(row) returns a real row
		// further down.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void pagesShowAndSelectPointsAndExportTheSelection() throws Exception {
		ActivityData data = PoiSteps.open(PoiSteps.startMap(), PoiSteps.menuData, ActivityData.class);
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		DataPagerAdapter adapter = (DataPagerAdapter) pager.getAdapter();
		// Three pages, and the pager opens on the tracks page, not the points page.
		assertEquals(3, adapter.getCount());
		assertEquals(app.getString(R.string.label_data_tracks), adapter.getPageTitle(pager.getCurrentItem()));
		showPage(data, 1);
		// On the tracks page, select all checks the walk; "1/1" reads as checked and visible, and
		// select none then clears only the checked flag.
		shadowOf(data).clickMenuItem(R.id.action_select_all);
		assertEquals("1/1", state("tracks", walk));
		shadowOf(data).clickMenuItem(R.id.action_select_none);
		assertEquals("0/1", state("tracks", walk));

		showPage(data, 0);
		assertEquals(app.getString(R.string.label_data_points), adapter.getPageTitle(0));
		assertEquals(2, list(data).getAdapter().getCount());

		shadowOf(data).clickMenuItem(R.id.action_select_all);
		assertEquals("1/1", state(spring));
		assertEquals("1/1", state(chapel));
		// Invert after select all turns every checked flag back off, so Spring goes from "1/1" to
		// "0/1" while staying visible.
		shadowOf(data).clickMenuItem(R.id.action_select_invert);
		assertEquals("0/1", state(spring));
		// Show none clears the visible flag; Chapel is already unchecked after the invert, giving
		// "0/0", and show invert brings it back to "0/1".
		shadowOf(data).clickMenuItem(R.id.action_show_none);
		assertEquals("0/0", state(chapel));
		shadowOf(data).clickMenuItem(R.id.action_show_invert);
		assertEquals("0/1", state(chapel));

		// Nothing checked: no export dialog. One row checked by its own button: the export asks a name.
		shadowOf(data).clickMenuItem(R.id.action_data_export);
		assertNull(data.getFragmentManager().findFragmentByTag("ExportName"));
		// The adapter's row order is not assumed, so the row holding Spring is found by comparing
		// ids.
		int row = ((WayPoint) list(data).getAdapter().getItem(0)).getId() == spring ? 0 : 1;
		list(data).getChildAt(row).findViewById(R.id.imgChecked).performClick();
		assertEquals("1/1", state(spring));
		showPage(data, 1);
		// The walk was left unchecked by select none, so invert checks it again and the export
		// holds one point and one track.
		shadowOf(data).clickMenuItem(R.id.action_select_invert);
		assertEquals("1/1", state("tracks", walk));
		shadowOf(data).clickMenuItem(R.id.action_data_export);
		// Idles the main looper so the ExportName dialog fragment is attached before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		ExportNameDialog name = (ExportNameDialog) data.getFragmentManager().findFragmentByTag("ExportName");
		AlertDialog dialog = (AlertDialog) name.getDialog();
		((EditText) dialog.findViewById(R.id.txtName)).setText("walks");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The name typed into the dialog becomes the file name, with the .kml extension, inside
		// the KML exchange directory.
		final File file = new File(ExchangeFormat.getDirectoryFor(Shared.ExchangeFile.KML), "walks.kml");
		PoiSteps.waitFor(() -> file.length() > 0);
		String kml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(kml.contains("Spring"));
		assertTrue(kml.contains("Hymettus walk"));
		// Chapel stayed unchecked, so it is left out of the file while the checked Spring and the
		// checked walk are written.
		assertFalse(kml.contains("Chapel"));
	}

	/** The point dialog of a row of the points page, opened through the row's menu. */
	private static AlertDialog pointDialog(ActivityData data, long id) {
		// Searches the rows one by one for the way point with the given id; an id not in the list
		// runs past the end and throws.
		ListView list = list(data);
		int row = 0;
		while (((WayPoint) list.getAdapter().getItem(row)).getId() != id)
			row++;
		// getView with a null convertView builds a new row view, and clicking its menu icon opens
		// the popup menu.
		list.getAdapter().getView(row, null, list).findViewById(R.id.imgMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the centre-location item, which opens the point
		// dialog looked up below.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_location_center));
		shadowOf(Looper.getMainLooper()).idle();
		// The point dialog lives in the support fragment manager under "Point", while ExportName
		// is on the framework fragment manager.
		return (AlertDialog) ((PointDialog) data.getSupportFragmentManager().findFragmentByTag("Point")).getDialog();
	}

	@Test
	public void pointAddedOnTheMapIsEditedAndDeleted() throws Exception {
		// The map knows where the hiker is: a fix reaches its tracker through the tracking service.
		final ActivityMap map = PoiSteps.startMap();
		// A one-element array lets the anonymous connection hand the bound service back out.
		final TrackingService[] service = new TrackingService[1];
		app.bindService(new Intent(app, TrackingService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((TrackingService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding finishes only when the main looper runs, and service[0] stays null until it has.
		shadowOf(Looper.getMainLooper()).idle();
		TrackPoint here = new TrackPoint(37.9700, 23.7900);
		here.setProvider("gps");
		// A gps fix at 37.9700, 23.7900; the point added from the drawer is later expected at
		// latitude 37.97, the fix's latitude.
		service[0].addPoint(here);
		shadowOf(Looper.getMainLooper()).idle();

		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// Each drawer row is rendered and its text compared with the add-point label, and a
		// matching row is clicked.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (shadowOf(menu.getAdapter().getView(i, null, menu)).innerText().contains(app.getString(R.string.poi_add_poi)))
				shadowOf(menu).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((PointDialog) map.getSupportFragmentManager().findFragmentByTag("Point")).getDialog();
		((EditText) dialog.findViewById(R.id.txtName)).setText("Ridge");
		Spinner icons = (Spinner) dialog.findViewById(R.id.spinnerColor);
		// The stored symbol must equal the adapter's item id at position 2, not the position
		// itself.
		icons.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery("select _id, symbol, lat from wpoints where name = ?", new String[] { "Ridge" });
		assertTrue(c.moveToFirst());
		long ridge = c.getLong(0);
		assertEquals(icons.getAdapter().getItemId(2), c.getLong(1));
		assertEquals(37.97, c.getDouble(2), 1e-6);
		c.close();
		db.close();

		// On the data screen's points page: renamed, then deleted.
		ActivityData data = openPoints();
		// Three rows: the two points from setUp plus Ridge.
		assertEquals(3, list(data).getAdapter().getCount());
		dialog = pointDialog(data, ridge);
		EditText name = (EditText) dialog.findViewById(R.id.txtName);
		assertEquals("Ridge", name.getText().toString());
		name.setText("Hymettus ridge");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A positive click with a changed name saves the point and closes the dialog.
		assertFalse(dialog.isShowing());
		db = Databases.adventuresWritable();
		assertEquals("Hymettus ridge", new WayPoint(db, ridge).getName());
		db.close();

		dialog = pointDialog(data, ridge);
		// The neutral button asks for confirmation in a new dialog, and that dialog's positive
		// button carries out the delete.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A null state means the wpoints row is gone, and the list shrinks back to the two points
		// from setUp.
		assertNull(state(ridge));
		assertEquals(2, list(data).getAdapter().getCount());
	}

	@Test
	public void turnedScreenKeepsOneSetOfPages() throws Exception {
		// setup() takes the activity through create, start and resume.
		ActivityController<ActivityData> controller = Robolectric.buildActivity(ActivityData.class,
				new Intent(app, ActivityData.class)).setup();
		// recreate() rebuilds the activity as a turned screen would. Exactly three non-null
		// fragments and three pager children mean the restored pages were not joined by a second
		// set.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ActivityData data = controller.get();
		int pages = 0;
		for (Object page : data.getSupportFragmentManager().getFragments())
			pages += page == null ? 0 : 1;
		assertEquals(3, pages);
		assertEquals(3, ((ViewPager) data.findViewById(R.id.pager)).getChildCount());
	}

	@Test
	public void downloadStoppedAfterAPointOpenedTheMapSaysSoThere() throws Exception {
		Intent next = new Intent(PoiSteps.startMap(), ActivityData.class);
		ActivityController<ActivityData> controller = Robolectric.buildActivity(ActivityData.class, next).setup();
		ActivityData data = controller.get();
		showPage(data, 0);
		// Clicking the first row of the points page starts the map, which is then built from that
		// started intent.
		list(data).performItemClick(null, 0, 0);
		Robolectric.buildActivity(ActivityMap.class, shadowOf(data).getNextStartedActivity()).setup();
		// The data screen is torn down before the download begins.
		controller.pause().stop().destroy();

		// A box of 0.0005 degrees on each side keeps the tile download small.
		Preferences.getInstance().setAdventureBoundary(new GeoBoundingBox(37.9600, 23.7950, 37.9605, 23.7955));
		// Starting the service records its intent, and that intent is then used to build and start
		// the demo's download service.
		AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
		TileDownloadService service = Robolectric.buildService(TileDownloadServiceAttikiDemo.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// Sends the first action of the service's foreground notification; afterwards the service
		// must no longer be running and an alert must appear.
		shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
		PoiSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(TileDownloadService.isRunning());
		// The alert message is the general download text with a newline on each side.
		assertEquals("\n" + app.getString(R.string.msg_download_tiles_genegral) + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

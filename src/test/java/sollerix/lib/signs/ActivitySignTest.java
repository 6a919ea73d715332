/*
 * Tests for trail signs: creating a sign pole at a point, then editing it, reordering the items on
 * one of its sides and deleting it. They also cover exporting signs to a file and reading that
 * file back, the name autocomplete, and giving pending signs their track id. setUp points the map
 * path at the app's files directory, initializes AppBase and makes background tasks run at once.
 * idle drains the main looper so dialogs and saves have finished before the next step. A pole's
 * sides are signs rows whose parent is the pole's id, and items and count query those tables
 * directly.
 */
package sollerix.lib.signs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Trail signs from the map's drawer: a sign pole made at a point with a side of items, edited,
 * its items reordered and the pole deleted; the signs list; the export and reading it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySignTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		// commit() writes the preference before initialize() runs on the next line.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
		// background tasks run at once on the caller's thread, their results on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle() {
		// Five passes, so messages posted while an earlier pass runs are handled as well.
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper();
	}

	private static ActivitySign open(Intent intent) {
		ActivitySign activity = Robolectric.buildActivity(ActivitySign.class, intent).setup().get();
		idle();
		return activity;
	}

	private static SignEditDialog side(ActivitySign activity, int sector) {
		// A click on a sector opens the side's edit dialog under the tag "Sign"; null is returned
		// if none opened.
		activity.onSectorClick(sector);
		idle();
		return (SignEditDialog) activity.getSupportFragmentManager().findFragmentByTag("Sign");
	}

	private static SignItem item(String name, int icon) {
		// The English name is the native name plus " en", and the "E4" paths value shows up again
		// in the export test.
		SignItem item = new SignItem(Sign.Direction.fromAngle(0));
		item.setNameNat(name);
		item.setNameEn(name + " en");
		item.setIcon(icon);
		item.setPaths("E4");
		return item;
	}

	private static void clickOk(SignEditDialog dialog) {
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void save(ActivitySign activity, String name) {
		((TextView) activity.findViewById(R.id.txtName)).setText(name);
		((EditText) activity.findViewById(R.id.txtHeight)).setText("2");
		shadowOf(activity).clickMenuItem(R.id.actions_sign_save);
		idle();
	}

	private static String items(long signId) {
		// Joins the item names of all the pole's sides in sort_pos order, giving for example
		// "Kaisariani,Hymettus".
		return DatabaseUtils.stringForQuery(Databases.signsWritable(), "select group_concat(name_nat) from (select i.name_nat from sign_items i"
				+ " join signs s on i.sign_id = s._id where s.parent = ? order by i.sort_pos)", new String[] { String.valueOf(signId) });
	}

	private static long count(String sql, String... args) {
		// Returns the first column of the first row, so it also reads an id, as in the lookup of
		// the pole's _id.
		return DatabaseUtils.longForQuery(Databases.signsWritable(), sql, args);
	}

	@Test
	public void signIsCreatedEditedReorderedAndDeleted() {
		// a new pole at a point, with one side of two destinations
		Intent create = new Intent(app, ActivitySign.class).putExtra("args_sign_point", new TrackPoint(37.97, 23.78));
		ActivitySign activity = open(create);
		SignEditDialog dialog = side(activity, 0);
		assertNotNull(dialog);
		// Items are handed straight to the dialog in this order, which becomes their stored order.
		dialog.onItemAdded(item("Kaisariani", 3));
		dialog.onItemAdded(item("Hymettus", 5));
		clickOk(dialog);
		// without a height nothing is saved and the height is asked for
		((EditText) activity.findViewById(R.id.txtHeight)).setText("");
		((TextView) activity.findViewById(R.id.txtName)).setText("Monastery");
		shadowOf(activity).clickMenuItem(R.id.actions_sign_save);
		idle();
		// An empty height keeps the activity open and shows the height alert, its text wrapped in
		// newlines.
		assertFalse(activity.isFinishing());
		assertEquals("\n" + app.getString(R.string.alert_height) + "\n",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		save(activity, "Monastery");
		assertTrue(activity.isFinishing());
		// parent = 0 marks the top-level pole row, saved with height 2.
		assertEquals(1, count("select count(*) from signs where name_nat = ? and parent = 0 and height = 2", "Monastery"));
		long id = count("select _id from signs where name_nat = ?", "Monastery");
		assertEquals("Kaisariani,Hymettus", items(id));
		// the name is offered by the autocomplete afterwards
		assertEquals(1, new SearchData().search(app, "mon", SearchData.SearchType.Native).getCount());

		// edit: reorder the side's items by dragging the first below the second
		activity = open(new Intent(app, ActivitySign.class).putExtra("args_sign_id", id));
		dialog = side(activity, 0);
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		((SignItemAdapter) list.getAdapter()).drop(0, 1);
		clickOk(dialog);
		// drop(0, 1) moved Kaisariani below Hymettus, and the new order is saved.
		assertEquals("Hymettus,Kaisariani", items(id));
		save(activity, "Monastery gate");
		assertEquals(1, count("select count(*) from signs where name_nat = ?", "Monastery gate"));

		// the signs list of signs without adventure, and deleting the pole there
		ActivitySignsList signsList = Robolectric.buildActivity(ActivitySignsList.class,
				new Intent(app, ActivitySignsList.class).putExtra("args_type", SignContainer.ContainerType.Alone.getId()))
				.setup().get();
		idle();
		ListView rows = (ListView) signsList.findViewById(R.id.list);
		// The list of signs without an adventure holds only this pole.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Monastery gate", ((Sign) rows.getAdapter().getItem(0)).getNameNat());
		// The row's delete button asks for confirmation, and the positive button confirms it.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).performClick();
		idle();
		((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
		// Deleting removes both the pole and every side row whose parent is the pole.
		assertEquals(0, count("select count(*) from signs where _id = ? or parent = ?", String.valueOf(id), String.valueOf(id)));
	}

	@Test
	public void exportWritesThePolesAndTheirSidesAndReadsBack() throws Exception {
		// A complex pole with a position, plus one simple side with no position, added as its
		// child; persist saves them and returns the pole's id.
		Sign pole = new Sign(Sign.Type.Complex, 0, new TrackPoint(37.97, 23.78));
		pole.setNameNat("Spring");
		pole.setHeight(3);
		Sign side = new Sign(Sign.Type.Simple, 0, null);
		// A side turned to 90 degrees is written under SIDE_B in the export.
		side.setDirection(90);
		side.getItems().add(item("Refuge", 4));
		pole.addChild(side);
		long id = pole.persist();
		assertTrue(id > 0);

		ActivitySigns activity = Robolectric.buildActivity(ActivitySigns.class).setup().get();
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		shadowOf(activity).clickMenuItem(R.id.action_data_export);
		idle();
		SignsExportDialog dialog = (SignsExportDialog) activity.getSupportFragmentManager().findFragmentByTag("EXPORTSIGNS");
		((EditText) dialog.getDialog().findViewById(R.id.txtName)).setText("poles");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The export goes into the TML directory with a .dbk extension.
		File file = new File(sollerix.lib.storage.StoragePaths.getAppRootPath(), "TML/poles.dbk");
		assertTrue(file.getPath(), file.exists());
		org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		javax.xml.xpath.XPath path = javax.xml.xpath.XPathFactory.newInstance().newXPath();
		// concat joins the first match of each path, so the pole's type, name and height read
		// "SIGNPOST|Spring|3".
		assertEquals("SIGNPOST|Spring|3", path.evaluate("concat(//type, '|', //SIGNPOST/NAME, '|', //SIGNPOST/HEIGHT)", xml));
		assertEquals("Refuge|4|E4", path.evaluate("concat(//SIDE_B//SIGN/NAME, '|', //SIDE_B//SIGN/ICON, '|', //SIDE_B//SIGN/PATHS)", xml));
		// the success message names the file
		String message = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The success alert names the written file.
		assertTrue(message, message.contains(file.getName()));
	}

	@Test
	public void autocompleteMatchesStoredNamesByPrefixIgnoringCase() {
		// Four saves leave two rows: the copy that differs only in case and the entry with empty
		// names are not stored.
		SearchData.saveEntry("Agios Georgios", "Saint George");
		SearchData.saveEntry("AGIOS GEORGIOS", "saint george");
		SearchData.saveEntry("Agia Marina", "");
		SearchData.saveEntry("", "");
		assertEquals(2, count("select count(*) from autocomplete"));
		SearchData data = new SearchData();
		// Native prefix "ag" matches both names and "agios" only one; the English search "SAINT"
		// ignores case, "george" is not a prefix, and an empty prefix matches nothing.
		assertEquals(2, data.search(app, "ag", SearchData.SearchType.Native).getCount());
		assertEquals(1, data.search(app, "agios", SearchData.SearchType.Native).getCount());
		assertEquals(1, data.search(app, "SAINT", SearchData.SearchType.English).getCount());
		assertEquals(0, data.search(app, "george", SearchData.SearchType.English).getCount());
		assertEquals(0, data.search(app, "", SearchData.SearchType.Native).getCount());

		// signs met while recording wait with track -1 until the track is saved
		Sign pending = new Sign(Sign.Type.Complex, 0, new TrackPoint(38.0, 23.7));
		// A track id of -1 marks a sign met while recording that is still waiting for its track.
		pending.setTrackId(-1);
		pending.persist();
		// assignTrackId(12) gives the waiting sign track 12, and exactly one sign then has that
		// track.
		Databases.signsDbHelper().assignTrackId(12);
		assertEquals(1, count("select count(*) from signs where track_id = ?", "12"));
	}
}

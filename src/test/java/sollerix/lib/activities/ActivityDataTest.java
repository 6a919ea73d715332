package sollerix.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.tracking.WayPoint;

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
	private long spring, chapel;

	@Before
	public void setUp() throws Exception {
		app = PoiJobs.prepare();
		SQLiteDatabase db = Databases.adventuresWritable();
		db.delete("wpoints", null, null);
		spring = point(db, "Spring", 37.9581, 23.8033);
		chapel = point(db, "Chapel", 38.1589, 23.7236);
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
		SQLiteDatabase db = Databases.adventuresReadable();
		Cursor c = db.rawQuery("select checked, visible from wpoints where _id = ?", new String[] { String.valueOf(id) });
		String result = c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
		c.close();
		db.close();
		return result;
	}

	private ActivityData openPoints() throws Exception {
		final ActivityData data = PoiJobs.open(PoiJobs.startMap(), PoiJobs.menuData, ActivityData.class);
		ViewPager pager = (ViewPager) data.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		final BaseDataFragment page = ((DataPagerAdapter) pager.getAdapter()).getPages()[0];
		PoiJobs.waitFor(() -> page.hasItems());
		return data;
	}

	private static ListView list(ActivityData data) {
		DataPagerAdapter adapter = (DataPagerAdapter) ((ViewPager) data.findViewById(R.id.pager)).getAdapter();
		ListView list = (ListView) adapter.getPages()[0].getView().findViewById(R.id.list);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void pagesShowAndSelectPointsAndExportTheSelection() throws Exception {
		ActivityData data = openPoints();
		DataPagerAdapter adapter = (DataPagerAdapter) ((ViewPager) data.findViewById(R.id.pager)).getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals(app.getString(R.string.label_data_points), adapter.getPageTitle(0));
		assertEquals(2, list(data).getAdapter().getCount());

		shadowOf(data).clickMenuItem(R.id.action_select_all);
		assertEquals("1/1", state(spring));
		assertEquals("1/1", state(chapel));
		shadowOf(data).clickMenuItem(R.id.action_select_invert);
		assertEquals("0/1", state(spring));
		shadowOf(data).clickMenuItem(R.id.action_show_none);
		assertEquals("0/0", state(chapel));
		shadowOf(data).clickMenuItem(R.id.action_show_invert);
		assertEquals("0/1", state(chapel));

		// Nothing checked: no export dialog. One row checked by its own button: the export asks a name.
		shadowOf(data).clickMenuItem(R.id.action_data_export);
		assertNull(data.getFragmentManager().findFragmentByTag("ExportName"));
		int row = ((WayPoint) list(data).getAdapter().getItem(0)).getId() == spring ? 0 : 1;
		list(data).getChildAt(row).findViewById(R.id.imgChecked).performClick();
		assertEquals("1/1", state(spring));
		shadowOf(data).clickMenuItem(R.id.action_data_export);
		shadowOf(Looper.getMainLooper()).idle();
		ExportNameDialog name = (ExportNameDialog) data.getFragmentManager().findFragmentByTag("ExportName");
		AlertDialog dialog = (AlertDialog) name.getDialog();
		((EditText) dialog.findViewById(R.id.txtName)).setText("walks");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(data.getFragmentManager().findFragmentByTag("Export") instanceof ExportDialog);
	}

	@Test
	public void pointDialogEditsAndDeletesAPoint() throws Exception {
		ActivityData data = openPoints();
		ListView list = list(data);
		int row = ((WayPoint) list.getAdapter().getItem(0)).getId() == spring ? 0 : 1;
		list.getChildAt(row).findViewById(R.id.imgMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_location_center));
		shadowOf(Looper.getMainLooper()).idle();

		PointDialog dialogFragment = (PointDialog) data.getSupportFragmentManager().findFragmentByTag("Point");
		AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
		EditText name = (EditText) dialog.findViewById(R.id.txtName);
		assertEquals("Spring", name.getText().toString());
		name.setText("Kalopoula spring");
		android.widget.Spinner icons = (android.widget.Spinner) dialog.findViewById(R.id.spinnerColor);
		icons.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SQLiteDatabase db = Databases.adventuresReadable();
		WayPoint saved = new WayPoint(db, spring);
		db.close();
		assertEquals("Kalopoula spring", saved.getName());
		assertEquals(icons.getAdapter().getItemId(2), saved.getSymbol());
		assertFalse(dialog.isShowing());

		list = list(data);
		list.getChildAt(row).findViewById(R.id.imgMenu).performClick();
		org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_location_center));
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ((PointDialog) data.getSupportFragmentManager().findFragmentByTag("Point")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(state(spring));
		assertEquals(1, list(data).getAdapter().getCount());
	}
}

package sollerix.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.database.PoiList;
import sollerix.lib.maps.data.adapters.ListItem;
import sollerix.lib.maps.data.adapters.PoiListAdapter;
import sollerix.lib.maps.data.adventures.Poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A POI with a description, linked to it by its id: the POI list opens it on its own screen, which
 * marks it a favorite and shows it on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLinkPoiTest {

	@Before
	public void setUp() throws Exception {
		PoiJobs.prepare();
		PoiJobs.loadPois(ActivityPoisTest.GROUPS, ActivityPoisTest.POIS);
		PoiList descriptions = new PoiList();
		descriptions.parseHtml("<div id=\"start_p1\"><h3>Kaisariani Monastery</h3><p>Monastery of the 11th century.</p>"
				+ "<p class=\"f\"><a href=\"poi://23.7984/37.9611\">Kaisariani</a></p><br id=\"end_p1\">", false);
		descriptions.saveAll();
	}

	private static int favorite(String tnId) {
		SQLiteDatabase db = Databases.adventuresReadable();
		Cursor c = db.rawQuery("select favorite from pois where tn_id = ?", new String[] { tnId });
		int result = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return result;
	}

	@Test
	public void describedPoiOpensItsScreenBecomesFavoriteAndShowsOnTheMap() throws Exception {
		ActivityPois pois = PoiJobs.open(PoiJobs.startMap(), PoiJobs.menuPois, ActivityPois.class);
		final ExpandableListView list = (ExpandableListView) pois.findViewById(R.id.list);
		PoiJobs.waitFor(() -> list.getExpandableListAdapter() != null);
		PoiListAdapter adapter = (PoiListAdapter) list.getExpandableListAdapter();
		int child = 0;
		while (!"p1".equals(((Poi) adapter.getChild(0, child)).getTnId()))
			child++;
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		Intent next = shadowOf(pois).getNextStartedActivity();
		assertEquals(ActivityLinkPoi.class.getName(), next.getComponent().getClassName());
		assertEquals("p1", next.getStringExtra("poi_id"));

		final ActivityLinkPoi link = Robolectric.buildActivity(ActivityLinkPoi.class, next).setup().get();
		final TextView name = (TextView) link.findViewById(R.id.txtName);
		PoiJobs.waitFor(() -> name.getText().length() > 0);
		assertEquals("Kaisariani Monastery", name.getText().toString());

		link.findViewById(R.id.imgFavorites).performClick();
		assertEquals(1, favorite("p1"));
		ActivityFavorites favorites = PoiJobs.open(PoiJobs.startMap(), PoiJobs.menuFavorites, ActivityFavorites.class);
		final ListView rows = (ListView) favorites.findViewById(R.id.list);
		PoiJobs.waitFor(() -> rows.getAdapter() != null);
		ListAdapter items = rows.getAdapter();
		boolean listed = false;
		for (int i = 0; i < items.getCount(); i++)
			listed |= ((ListItem) items.getItem(i)).getValue() instanceof Poi;
		assertTrue(listed);

		// Near it, within the 2 km the screen starts with: the spring and the other monastery, not
		// the POI itself nor the refuge 23 km away.
		link.findViewById(R.id.imgNearMe).performClick();
		Intent near = shadowOf(link).getNextStartedActivity();
		assertTrue(near.getBooleanExtra("is_near", false));
		ActivityFavorites nearby = Robolectric.buildActivity(ActivityFavorites.class, near).setup().get();
		final ListView nearRows = (ListView) nearby.findViewById(R.id.list);
		PoiJobs.waitFor(() -> nearRows.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nearRows.getAdapter().getCount(); i++)
			if (((ListItem) nearRows.getAdapter().getItem(i)).getValue() instanceof Poi)
				names.add(((Poi) ((ListItem) nearRows.getAdapter().getItem(i)).getValue()).getTnId());
		assertEquals("[p3, p2]", names.toString());

		link.findViewById(R.id.imgMap).performClick();
		Intent map = shadowOf(link).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
		assertEquals("p1", new Poi(map.getLongExtra("ADVENTURES_POI", 0)).getTnId());
		assertTrue(link.isFinishing());
	}
}

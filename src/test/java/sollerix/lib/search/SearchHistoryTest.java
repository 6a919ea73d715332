/*
 * Checks SearchHistory, which keeps queries lower-cased and only once per search type, and whose
 * filter() returns the stored queries of its own type that start with the typed text, ignoring
 * case. Host must be prepared and AppBase initialized before any history is made. A second
 * SearchHistory("pois") sees what the first one stored, so entries outlive the object that added
 * them.
 */
package sollerix.lib.search;

import android.app.Application;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import sollerix.Host;
import sollerix.lib.AppBase;

import static org.junit.Assert.assertEquals;

/**
 * The search history behind the POI search's suggestions: queries kept once, lower-cased, per
 * search type, and offered by prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		AppBase.getInstance().initialize();
	}

	/**
	 * Reads column 1 of each row of filter's cursor as the query text, in cursor order, and closes
	 * the cursor.
	 */
	private List<String> suggestions(SearchHistory history, String typed) {
		Cursor cursor = history.filter(app, typed).getCursor();
		List<String> result = new ArrayList<String>();
		while (cursor.moveToNext())
			result.add(cursor.getString(1));
		cursor.close();
		return result;
	}

	@Test
	public void queriesAreKeptOncePerTypeAndOfferedByPrefix() {
		SearchHistory pois = new SearchHistory("pois");
		assertEquals("μονή", pois.addEntry("ΜΟΝΉ"));
		pois.addEntry("Monastery");
		pois.addEntry("monastery");
		pois.addEntry("bafi");
		pois.addEntry("");
		new SearchHistory("signs").addEntry("mountain");

		SearchHistory again = new SearchHistory("pois");
		// The empty entry is not stored, "Monastery" and "monastery" collapse into one row, and
		// the "signs" entry stays out of the "pois" list, which leaves three queries in this
		// order.
		assertEquals("[bafi, monastery, μονή]", suggestions(again, "").toString());
		assertEquals("[monastery]", suggestions(again, "MO").toString());
		// The Greek prefix "Μο" matches "μονή", so case is ignored for Greek text as well.
		assertEquals("[μονή]", suggestions(again, "Μο").toString());
		// The last query follows the most recent addEntry call, which was the empty one.
		assertEquals("", pois.getLastQuery());
	}
}

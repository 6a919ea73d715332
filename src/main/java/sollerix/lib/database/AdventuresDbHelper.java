/*
 * Declares the "adventures" database at version 17 together with the twelve table definitions it
 * holds. The list is built once and the same list is returned on later calls.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableList;
import sollerix.lib.jsonsql.VersionedDatabase;

import android.content.Context;

public class AdventuresDbHelper extends VersionedDatabase {

	private AdventuresDbHelper (Context context) {
		super("adventures", 17);
	}
	
	/**
	 * This is the only way to get an instance, because the constructor is private.
	 */
	public static AdventuresDbHelper create(Context context) {
		return new AdventuresDbHelper(context);
	}
	
	private TableList tables;
	
	@Override
	protected TableList getTables() {
		if (tables == null) {
			tables = new TableList();
			tables.add(new AdventuresTable());
			tables.add(new TracksTable());
			tables.add(new TrackPointsTable());
			tables.add(new TempTrackPointsTable());
			tables.add(new WpointsTable());
			tables.add(new ProfilesTable());
			tables.add(new PoisTable());
			tables.add(new PoiGroupTable());
			tables.add(new HtmlPoisTable());
			tables.add(new SearchTable());
			tables.add(new RoutesTable());
			tables.add(new RoutePointsTable());
		}
		return tables;
	}

}

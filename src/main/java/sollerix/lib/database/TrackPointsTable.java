/*
 * Names the trackpoints table and adds a leading track_id column ahead of the shared point
 * columns.
 */
package sollerix.lib.database;

public class TrackPointsTable extends TrackPointTableBase {

	public TrackPointsTable() {
		super("trackpoints");
	}

	@Override
	public String getCreateSql() {
		return super.createSql("trackpoints", "track_id NUMBER, ");
	}

}

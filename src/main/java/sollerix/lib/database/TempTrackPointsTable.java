/*
 * Names the temporary track-point table and builds its SQL with the shared point columns and no
 * extra leading column.
 */
package sollerix.lib.database;

public class TempTrackPointsTable extends TrackPointTableBase {

	public TempTrackPointsTable() {
		super("trackpoints_temp");
	}

	@Override
	public String getCreateSql() {
		return super.createSql("trackpoints_temp", "");
	}

}

/*
 * Shared base for the two track-point tables, which have the same point columns and differ only in
 * table name and leading columns.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public abstract class TrackPointTableBase extends TableDefinition {

	protected TrackPointTableBase(String tableName) {
		super(tableName);
	}
	
	/**
	 * baseSql goes between the table header and lat, so it must end with ", ". Pass "" for no
	 * extra columns.
	 */
	public String createSql(String tableName, String baseSql) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.createTableSql(tableName));
		sb.append(baseSql);
		sb.append("lat NUMBER, ");
		sb.append("lon NUMBER, ");
		sb.append("alt NUMBER, ");
		sb.append("bearing NUMBER, ");
		sb.append("speed NUMBER, ");
		sb.append("time NUMBER, ");
		sb.append("accuracy NUMBER, ");
		sb.append("pdop NUMBER )");
		sb.append(";");
		return sb.toString();
	}
}

/*
 * Defines the wpoints table, which holds a waypoint's name, comment, position, symbol and image.
 * It also stores the time and the visible, checked and favorite flags.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class WpointsTable extends TableDefinition {

	public WpointsTable() {
		super("wpoints");
		// The full create statement, favorite included, is registered as the version 4 step.
		super.addStep(4, getCreateSql());
		super.addStep(8, "alter table wpoints add column favorite NUMBER");
		// Unlike most tables, which fill only null values, this update sets favorite to 0 on every
		// row.
		super.addStep(8, "update wpoints set favorite = 0");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("name TEXT, ");
		sb.append("comment TEXT, ");
		sb.append("lat NUMBER, ");
		sb.append("lon NUMBER, ");
		sb.append("alt NUMBER, ");
		sb.append("symbol NUMBER, ");
		sb.append("symbol_path TEXT, ");
		sb.append("image TEXT, ");
		sb.append("time NUMBER, ");
		sb.append("visible NUMBER, ");
		sb.append("checked NUMBER, ");
		sb.append("favorite NUMBER )");
		sb.append(";");
		return sb.toString();
	}
	
	

}

/*
 * Defines the routes table, registered whole at version 10. It holds the name, time, duration and
 * length, and the route type with its endpoints.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class RoutesTable extends TableDefinition {
	public RoutesTable() {
		super("routes");
		super.addStep(10, getCreateSql());
	}

	@Override
	public String getCreateSql() {
		// The columns also cover display settings (color, width, visible, checked, favorite), the
		// elevation and toll options, and a lat/lng bounding box in the last four columns.
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("name TEXT, ");
		sb.append("time NUMBER, ");
		sb.append("duration NUMBER, ");
		sb.append("length NUMBER, ");
		sb.append("route_type NUMBER, ");
		sb.append("from_lat NUMBER, ");
		sb.append("from_lng NUMBER, ");
		sb.append("to_lat NUMBER, ");
		sb.append("to_lng NUMBER, ");
		sb.append("color NUMBER, ");
		sb.append("ele_limit NUMBER, ");
		sb.append("avoid_tolls NUMBER, ");
		sb.append("width NUMBER, ");
		sb.append("visible NUMBER, ");
		sb.append("checked NUMBER, ");
		sb.append("favorite NUMBER, ");
		sb.append("max_lat NUMBER, ");
		sb.append("min_lat NUMBER, ");
		sb.append("max_lng NUMBER, ");
		sb.append("min_lng NUMBER )");
		sb.append(";");
		return sb.toString();
	}
}

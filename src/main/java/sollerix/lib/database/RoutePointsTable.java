/*
 * Defines the routepoints table, whose rows link to a route through route_id and store lat/lng,
 * altitude, speed and a direction id. It is registered whole at version 10.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class RoutePointsTable extends TableDefinition {
	public RoutePointsTable() {
		super("routepoints");
		super.addStep(10, getCreateSql());
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("route_id NUMBER, ");
		sb.append("lat NUMBER, ");
		sb.append("lng NUMBER, ");
		sb.append("alt NUMBER, ");
		sb.append("speed NUMBER, ");
		sb.append("direction_id NUMBER )");
		sb.append(";");
		return sb.toString();
	}

}

/*
 * Defines the tracks table, which holds a track's name and timing, its adventure, route and type
 * fields, and the point count. It also stores speed, distance and altitude statistics.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class TracksTable extends TableDefinition {

	public TracksTable() {
		super("tracks");
		// Version 8 adds favorite; only rows where it is null are set to 0.
		super.addStep(8, "alter table tracks add column favorite NUMBER");
		super.addStep(8, "update tracks set favorite = 0 where favorite IS NULL");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("name TEXT, ");
		sb.append("time NUMBER, ");
		sb.append("duration NUMBER, ");
		sb.append("adventure NUMBER, ");
		sb.append("act_type NUMBER, ");
		sb.append("adv_type NUMBER, ");
		sb.append("track_type_dif NUMBER, ");
		sb.append("points_count NUMBER, ");
		sb.append("route NUMBER, ");
		sb.append("speed NUMBER, ");
		sb.append("speed_max NUMBER, ");
		sb.append("speed_min NUMBER, ");
		sb.append("distance NUMBER, ");
		sb.append("distance3d NUMBER, ");
		sb.append("alt_max NUMBER, ");
		sb.append("alt_min NUMBER, ");
		sb.append("alt_asc NUMBER, ");
		sb.append("alt_desc NUMBER, ");
		sb.append("color NUMBER, ");
		sb.append("width NUMBER, ");
		sb.append("visible NUMBER, ");
		sb.append("checked NUMBER, ");
		sb.append("closed NUMBER, ");
		// The list ends with display and state flags: color, width, visible, checked, closed and
		// the step-added favorite, which closes the parenthesis.
		sb.append("favorite NUMBER )");
		sb.append(";");
		return sb.toString();
	}

}

/*
 * Defines the profiles table: a profile id, a time and a distance interval, and a color and line
 * width. It is registered whole at version 4.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class ProfilesTable extends TableDefinition {

	public ProfilesTable() {
		super("profiles");
		super.addStep(4, getCreateSql());
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("profile_id NUMBER, ");
		sb.append("t_interval NUMBER, ");
		sb.append("d_interval NUMBER, ");
		sb.append("color NUMBER, ");
		sb.append("width NUMBER )");
		sb.append(";");
		return sb.toString();
	}

}

/*
 * Defines the poi_group table: a group key, names in Greek, English and French, and an icon. It is
 * registered as a whole at version 11.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class PoiGroupTable extends TableDefinition {
	public PoiGroupTable() {
		super("poi_group");
		super.addStep(11, getCreateSql());
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("group_key TEXT, ");
		sb.append("name_gr TEXT, ");
		sb.append("name_en TEXT, ");
		sb.append("name_fr TEXT, ");
		sb.append("icon TEXT )");
		sb.append(";");
		return sb.toString();
	}
}

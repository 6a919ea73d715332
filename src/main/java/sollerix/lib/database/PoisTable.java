/*
 * Defines the pois table, which holds per-app points with Greek, English, French and German names
 * and paired companion name columns. It also stores coordinates, level, flags, an owning tn_id, a
 * group and an area. The whole table is registered at version 4, and later versions add columns.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class PoisTable extends TableDefinition {

	public PoisTable() {
		super("pois");
		// The full create statement is registered as the version 4 step.
		super.addStep(4, getCreateSql());
		// Each added column is paired with an update that replaces null with a default, "" for
		// text and 0 or 1 for numbers.
		super.addStep(6, "alter table pois add column hasinfo NUMBER");
		super.addStep(6, "update pois set hasinfo = 0 where hasinfo IS NULL");
		super.addStep(8, "alter table pois add column favorite NUMBER");
		super.addStep(8, "update pois set favorite = 0 where favorite IS NULL");
		super.addStep(8, "alter table pois add column tn_id TEXT");
		super.addStep(8, "update pois set tn_id = '' where tn_id IS NULL");
		super.addStep(11, "alter table pois add column group_id TEXT");
		super.addStep(11, "update pois set group_id = '' where group_id IS NULL");
		// Version 13 adds four name columns in one go, French and German, each with a companion
		// column.
		super.addStep(13, "alter table pois add column name_fr TEXT");
		super.addStep(13, "update pois set name_fr = '' where name_fr IS NULL");
		super.addStep(13, "alter table pois add column name_fr_fap TEXT");
		super.addStep(13, "update pois set name_fr_fap = '' where name_fr_fap IS NULL");
		super.addStep(13, "alter table pois add column name_de TEXT");
		super.addStep(13, "update pois set name_de = '' where name_de IS NULL");
		super.addStep(13, "alter table pois add column name_de_fap TEXT");
		super.addStep(13, "update pois set name_de_fap = '' where name_de_fap IS NULL");
		super.addStep(14, "alter table pois add column app_type NUMBER");
		// Existing points default to app_type 1, the same value the adventures table uses.
		super.addStep(14, "update pois set app_type = 1 where app_type IS NULL");
		super.addStep(15, "alter table pois add column area TEXT");
		super.addStep(15, "update pois set area = '' where area IS NULL");
		super.addStep(16, "alter table pois add column is_sign NUMBER");
		super.addStep(16, "update pois set is_sign = 0 where is_sign IS NULL");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("app_id TEXT, ");
		sb.append("poi_type TEXT, ");
		sb.append("name_gr TEXT, ");
		sb.append("name_gr_cap TEXT, ");
		sb.append("name_en TEXT, ");
		sb.append("name_en_cap TEXT, ");
		sb.append("name_fr TEXT, ");
		sb.append("name_fr_fap TEXT, ");
		sb.append("name_de TEXT, ");
		sb.append("name_de_fap TEXT, ");
		sb.append("lat NUMBER, ");
		sb.append("lon NUMBER, ");
		sb.append("level NUMBER, ");
		sb.append("hasinfo NUMBER, ");
		sb.append("favorite NUMBER, ");
		sb.append("tn_id TEXT, ");
		sb.append("group_id TEXT, ");
		sb.append("app_type NUMBER, ");
		sb.append("area TEXT, ");
		sb.append("is_sign NUMBER )");
		sb.append(";");
		return sb.toString();
	}
}

/*
 * Defines the htmlpois table, which stores per-app POI names taken from HTML together with their
 * coordinates and POI id.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class HtmlPoisTable extends TableDefinition {

	public HtmlPoisTable() {
		super("htmlpois");
		super.addStep(5, getCreateSql());
		super.addStep(12, "alter table htmlpois add column poi_id TEXT");
		// Rows still null after the new column is added get an empty id.
		super.addStep(12, "update htmlpois set poi_id = '' where poi_id IS NULL");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("app_id TEXT, ");
		sb.append("name_local TEXT, ");
		sb.append("name_en TEXT, ");
		sb.append("lat NUMBER, ");
		sb.append("lon NUMBER, ");
		sb.append("poi_id TEXT )");
		sb.append(";");
		return sb.toString();
	}
}

/*
 * Defines the signs table: the owning track and adventure, position, type, parent and direction,
 * names, comment, icon and photo. It also holds the visible, selected and projected flags and the
 * height.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class SignsTable extends TableDefinition {

	public SignsTable() {
		super("signs");
		// Versions 3 and 5 each add one column and set it to 0 on every existing row.
		super.addStep(3, "alter table signs add column projected NUMBER");
		super.addStep(3, "update signs set projected = 0");
		super.addStep(5, "alter table signs add column height NUMBER");
		super.addStep(5, "update signs set height = 0");
	}
	
	/**
	 * projected and height, the step-added columns, are already in the list, so new tables match
	 * upgraded ones.
	 */
	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("track_id NUMBER, ");
		sb.append("created NUMBER, ");
		sb.append("adv_id NUMBER, ");
		sb.append("lat NUMBER, ");
		sb.append("lng NUMBER, ");
		sb.append("type NUMBER, ");
		sb.append("parent NUMBER, ");
		sb.append("direction NUMBER, ");
		sb.append("name_en TEXT, ");
		sb.append("name_nat TEXT, ");
		sb.append("comment TEXT, ");
		sb.append("icon NUMBER, ");
		sb.append("photo TEXT, ");
		sb.append("visible NUMBER, ");
		sb.append("selected NUMBER, ");
		sb.append("projected NUMBER, ");
		sb.append("height NUMBER )");
		sb.append(";");
		return sb.toString();
	}
}

/*
 * Defines the sign_items table, whose rows belong to a sign through sign_id. Each row holds a
 * direction, English and native names, a comment, an icon and paths.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class SignItemsTable extends TableDefinition {
	
	public SignItemsTable() {
		super("sign_items");
		// Version 4 adds sort_pos and sets it to 0 for every existing row, so they all tie until
		// reordered.
		super.addStep(4, "alter table sign_items add column sort_pos NUMBER");
		super.addStep(4, "update sign_items set sort_pos = 0");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("sign_id NUMBER, ");
		sb.append("direction NUMBER, ");
		sb.append("name_en TEXT, ");
		sb.append("name_nat TEXT, ");
		sb.append("comment TEXT, ");
		sb.append("icon NUMBER, ");
		sb.append("paths TEXT, ");
		sb.append("sort_pos NUMBER )");
		sb.append(";");
		return sb.toString();
	}

}

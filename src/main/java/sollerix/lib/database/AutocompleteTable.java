/*
 * Defines the autocomplete table in the signs database, with normal and upper-case text columns
 * for a native and an English form.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class AutocompleteTable extends TableDefinition {

	public AutocompleteTable() {
		super("autocomplete");
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("nat_normal TEXT, ");
		sb.append("nat_upper TEXT, ");
		sb.append("en_normal TEXT, ");
		sb.append("en_upper TEXT )");
		sb.append(";");
		return sb.toString();
	}

}

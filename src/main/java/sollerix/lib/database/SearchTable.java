/*
 * Defines the search table, which stores a search type and a value as text and is registered whole
 * at version 4.
 */
package sollerix.lib.database;

import sollerix.lib.jsonsql.TableDefinition;

public class SearchTable extends TableDefinition {

	public SearchTable () {
		super("search");
		super.addStep(4, getCreateSql());
	}

	@Override
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("search_type TEXT, ");
		sb.append("search_value TEXT )");
		sb.append(";");
		return sb.toString();
	}

}

/*
 * Describes one table: its trimmed, lowercased name and the migration steps registered for it by
 * version. Subclasses supply the create statement, and getStepsAfter picks the steps a database at
 * a given version still needs.
 */
package sollerix.lib.jsonsql;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

public abstract class TableDefinition implements BaseColumns {
	private String tableName = "";
	private MigrationStepList steps = new MigrationStepList();

	protected TableDefinition(String tableName) {
		this.tableName = (tableName==null ? "" : tableName).trim().toLowerCase(Locale.ENGLISH);
	}
	
	public MigrationStepList getStepsAfter(int version) {
		MigrationStepList result = new MigrationStepList();
		for (MigrationStep step : steps) {
			// Strictly greater: for a database at version 3, a step tagged 3 counts as applied and
			// only steps tagged 4 and up are returned.
			if (step.getVersion() > version) {
				result.add(step);
			}
		}
		return result;
	}

	public abstract String getCreateSql();

	protected String createTableSql(String generatedSql) {
		return "CREATE TABLE " + generatedSql + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,";
	}
	
	protected void addStep(int version, String sql) {
		steps.add(new MigrationStep(version, sql));
	}
	
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	protected String buildCreateSql() {
		return createTableSql(tableName);
	}
}

/*
 * Holds one schema migration: the SQL to run and the database version that introduces it.
 */
package sollerix.lib.jsonsql;

public class MigrationStep {
	private int version = 0;
	private String sql = "";

	public MigrationStep(int version, String sql)
	{
		this.version = version;
		this.sql = sql;
	}
	
	public int getVersion() {
		return version;
	}
	
	public String getSql() {
		return sql;
	}
	
}

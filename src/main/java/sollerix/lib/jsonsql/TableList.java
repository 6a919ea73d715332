package sollerix.lib.jsonsql;

import java.util.ArrayList;

/**
 * List of table definitions
 */
public class TableList extends ArrayList<TableDefinition> {};

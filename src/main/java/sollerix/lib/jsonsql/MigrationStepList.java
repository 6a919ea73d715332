package sollerix.lib.jsonsql;

import java.util.ArrayList;

/**
 * List of migration steps
 */
public class MigrationStepList extends ArrayList<MigrationStep> {};

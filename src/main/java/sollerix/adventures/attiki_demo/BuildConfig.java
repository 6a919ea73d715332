package sollerix.adventures.attiki_demo;

/**
 * Build-specific settings of the Attiki demo app; Shared.AppConfig.load reads these fields by
 * reflection and falls back to sollerix.lib.BuildConfig for a missing one
 */
@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection", "CanBeFinal"})
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "sollerix.adventures.attiki_demo";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
	public static final String FLAVOR = "";
	public static final int LibVersion = 25;
	public static final String StoragePath = "";
	public static final boolean MapAdditionalDownload = true;

	// Map vendor part
	public static final String MapFormat = "tileserver";
	public static final String ApplicationType = "adventures";
	public static final String ApplicationTag = "attiki_demo";
	public static final String ApplicationProvider = "";
	public static final String MapFilter = "";
	public static final String ApiKey = "";
	public static final String DefaultMap = "";
	public static final int ApplicationUniqueId = 12;

	public static final boolean SupportsSigns = true;
	public static final boolean SupportsRegion = true;
	public static final boolean FilterAdventures = true;
	public static final int InfoVersion = 2;
}

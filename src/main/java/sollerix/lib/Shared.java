/*
 * Process-wide constants, enums and static helpers shared across the library. AppConfig.load()
 * reads build settings by reflection from the home activity class, falling back to the BuildConfig
 * class, into static fields that other code reads through getters. It must run before those
 * getters return real values. LicenseCheck compares a checksum of the package name with one
 * encoded in the configured key and stores the outcome in Preferences. Other helpers map the
 * language to a locale tag, lock the screen orientation, and turn names into exchange-file names.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("unused")
public class Shared {
			
	public static int requestCodeMap = 0x1001;
	public static int requestCodeGps = 0x1002;
	public static int requestCodeFile = 0x1003;

	/**
	 * Instance handles for the static AppConfig settings (app holds the numeric app id).
	 */
	public static final AppConfig appConfig = new AppConfig();
	/**
	 * Both names refer to the same instance. AppConfig has only static members, so either handle
	 * reads the same settings.
	 */
	public static final AppConfig app = appConfig;

	// SBAS satellites: NMEA ids, PRNs and names
	public static final Set<Integer> sbasNmeaIds = new HashSet<>(Arrays.asList(new Integer[]{33, 35, 44, 47, 39, 37, 42, 50}));
	/**
	 * These sets are for membership tests only. Being HashSets they keep no order, so an id cannot
	 * be paired with its PRN or name through them.
	 */
	public static final Set<Integer> sbasPrns = new HashSet<>(Arrays.asList(new Integer[]{120, 122, 131, 134, 126, 124, 129, 137}));
	public static final Set<String> sbasSatelliteNames = new HashSet<>(Arrays.asList(new String[]{"INMARSAT 3 F2 (AOR-E)",
			"INMARSAT 3 F4 (AOR-W)", "INMARSAT 3 F1 (IOR)", "INMARSAT 3 F3 (POR)", "INMARSAT IOR-W (III-F5)", "Artemis",
			"MTSAT-1R", "MTSAT-2"}));
	
    public enum StatisticsType {
    	TypeA(0),
    	TypeB(1),
    	TypeC(2);
    	
    	private int id;
    	
    	public int getId() {
    		return this.id;
    	}
    	
    	private StatisticsType(int id) {
    		this.id = id;
    	}
    	
    	/**
    	 * Unknown ids fall back to TypeA; for example, fromId(7) returns TypeA.
    	 */
    	public static StatisticsType fromId(int id) {
    		StatisticsType result = StatisticsType.TypeA;
    		for (StatisticsType type : StatisticsType.values()) {
    			if (type.id == id) {
    				result = type;
    	    		break;
    			}
    		}
    		return result;
    	}
    }
    
    public enum AppType {
    	None(-1, ""),
    	Root(0,  "root"),
    	Adventures(1, "adventures"),
    	SelfGuided(2, "selfguided"),
    	TopoNavigator(3, "toponavigator"),
    	Ubicarta(4, "ubicarta");

		private int id;
		private String tag;

		private AppType(int id, String tag) {
			this.id = id;
			this.tag = tag;
		}
		
		public int getId() {
			return this.id;
		}
		
		/**
		 * The default is TopoNavigator's id, 3, not Root's 0.
		 */
		public static int getDefaultId() {
			return AppType.TopoNavigator.id;
		}
		
		/**
		 * Matching is exact and case-sensitive. A null or unmatched tag gives None, and so does
		 * "", because None's own tag is empty.
		 */
		public static AppType fromTag(String tag) {
			AppType result = AppType.None;
			if (tag != null) {
				for (AppType type : AppType.values()) {
					if (type.tag.equals(tag)) {
						result = type;
						break;
					}
				}
			}
			return result;
		}
    }
    
    public enum ProviderType {
    	Api(0, ""),
    	Sollerix(1, "sollerix"),
    	Ubicarta(2, "ubicarta");

		private int id;
		private String tag;

		private ProviderType(int id, String tag) {
			this.id = id;
			this.tag = tag;
		}
		
		/**
		 * A null, unknown or empty tag gives Api, whose tag is the empty string.
		 */
		public static ProviderType fromTag(String tag) {
			ProviderType result = Api;
			if (tag != null) {
				for (ProviderType type : ProviderType.values()) {
					if (type.tag.equals(tag)) {
						result = type;
						break;
					}
				}
			}
			return result;
		}

		public String getTag() {
			return tag;
		}
    }

    public enum MapFormat {
    	Unknown(0, ""),
    	TileServer(1, "tileserver"),
    	ZipTiles(2, "ziptiles");

		private int id;
		private String formatTag;

		private MapFormat(int id, String formatTag) {
			this.id = id;
			this.formatTag = formatTag;
		}
		
		/**
		 * There is no null check, but formatTag.equals(null) is false for every format, so a null
		 * tag yields Unknown.
		 */
		public static MapFormat fromTag(String tag) {
			MapFormat result = MapFormat.Unknown;
			for (MapFormat format : MapFormat.values()) {
				if (format.formatTag.equals(tag)) {
					result = format;
					break;
				}
			}
			return result;
		}
    }

    private static String language = "en";
    public static String getLanguage() {
    	return Shared.language;
    }
    
	public enum CoordinatesType {
		DD(R.string.label_settings_position_dd, R.string.label_settings_position_info_dd, 0),
		DMM(R.string.label_settings_position_dmm, R.string.label_settings_position_info_dmm, 1),
		DMS(R.string.label_settings_position_dms, R.string.label_settings_position_info_dms, 2),
		EGSA(R.string.label_settings_position_egsa, R.string.label_settings_position_info_egsa, 3),
		UTM(R.string.label_settings_position_utm, R.string.label_settings_position_info_utm, 4);
		
		private int labelRes;
		private int infoRes;
		private int id;
		
		CoordinatesType(int labelRes, int infoRes, int id) {
			this.labelRes = labelRes;
			this.id = id;
			this.infoRes = infoRes;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Unknown ids fall back to DMM, not to the first constant DD.
		 */
		public static CoordinatesType fromId(int id) {
			CoordinatesType result = CoordinatesType.DMM;
			for (CoordinatesType coordinatesType : CoordinatesType.values()) {
				if (coordinatesType.getId() == id) {
					result = coordinatesType;
					break;
				}
			}
			return result;
		}
	}
	
	public enum MapType {
		Unknown(0),
		Raster(1),
		VectorVtm(2),
		VectorJson(3),
		MapsForge(4),
		SolleRix(5);
		
		private int id;
		
		MapType(int id) {
			this.id = id;
		}
	}
	
	/**
	 * Expands the language code to a region tag; for example, "el" gives "el-gr". Any code not
	 * listed gives "en-us".
	 */
	public static String getLocaleTag() {
		String tag = "en-us";
		if (Shared.language.equals("en")) {
			tag = "en-us";
		} else if (Shared.language.equals("el")) {
			tag = "el-gr";
		} else if (Shared.language.equals("fr")) {
			tag = "fr-fr";
		} else if (Shared.language.equals("de")) {
			tag = "de-de";
		} 
		return tag;
	}
	
	public static void initAppConfig() {
		AppConfig.load();
	}
	
	@SuppressLint("InlinedApi")
	public static void lockOrientation(Activity activity, boolean isRotationLocked) {
		if (Build.VERSION.SDK_INT > 17) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			activity.setRequestedOrientation(getScreenOrientation(activity));
		}
	}

	public static void lockSensorOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	
	public static void lockOrientation(Activity activity) {
		lockOrientation(activity, false);
	}
	
	/**
	 * Combines the configuration orientation with the display rotation. A landscape configuration
	 * at ROTATION_180 gives REVERSE_LANDSCAPE, and a portrait one at ROTATION_90 gives
	 * REVERSE_PORTRAIT. If the orientation is neither portrait nor landscape, the result stays
	 * LANDSCAPE.
	 */
	public static int getScreenOrientation(Activity activity) {
		int result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		final int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		final int orientation = activity.getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			switch (rotation) {
				case Surface.ROTATION_0:
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
					
				case Surface.ROTATION_90:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
					
				case Surface.ROTATION_180:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
					
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			switch (rotation) {
				case Surface.ROTATION_0:
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
					
				case Surface.ROTATION_90:
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
					
				case Surface.ROTATION_180:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
					
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
			break;
		}
		return result;
	}

	/**
	 * Needs AppConfig loaded first, since the check reads the configured key and provider.
	 */
	public static void initLicenseCheck() {
		LicenseCheck.checkPackage();
	}
	
	private static class LicenseCheck {
		/**
		 * Nothing is returned; the outcome reaches other code only through savePreference.
		 */
		static void checkPackage() {
			String appName = AppBase.getInstance().getPackageName().toLowerCase(Locale.getDefault());
			short nameCheck = checksum(appName);
			boolean result = false;
			
			String apiKey = unmask(AppConfig.getApiKey());
			// A key that is missing, or shorter than 16 characters after unmasking, sends the
			// check to the provider-based fallback instead.
			if (apiKey != null && apiKey.length() >= 16) {
				// high and low byte of the expected checksum are XOR pairs of key bytes 2/3 and 6/7
				byte[] bytes = new byte[2];
				bytes[1] = (byte)((parseHexByte(apiKey.substring(4, 6))^parseHexByte(apiKey.substring(6, 8))));
				bytes[0] = (byte)((parseHexByte(apiKey.substring(12, 14))^parseHexByte(apiKey.substring(14, 16))));
				// The shift sign-extends bytes[1], but the cast to short keeps only the low 16
				// bits. So a high byte of 0x26 and a low byte of 0x9A give 0x269A, and 0xF0 with
				// 0x9A gives short 0xF09A.
				int sum = ((bytes[1]<<8)+(bytes[0]&0x00FF));
				result = (short)sum == nameCheck;
			} else {
				result = fallbackCheck(appName);
			}
			savePreference(result);
		}
		
		/**
		 * Takes two hex digits per character. An odd trailing digit is dropped, and a pair that
		 * fails to parse becomes character 0 via parseHexByte.
		 */
		private static String hexToString(String hex) {
			String result = "";
			int length = hex.length()/2;
			for (int i=0; i<length; i++) {
				char character = (char)parseHexByte(hex.substring(i*2, (i*2)+2));
				result += character;
			}
			return result;
		}
		
		private static void savePreference(boolean value) {
			String appName = hexToString("6170704D61736B");
			// Stores 0xFFFF when the check passes and 0xFFFF0 when it fails, under the key built
			// by hexToString.
			int flag = (value == true ? 0xFFFF : 0xFFFF0);	
			Preferences.getInstance().putInt(appName, flag);
		}
		
		/**
		 * Without a usable key, the outcome depends only on the provider: anything other than Api
		 * passes.
		 */
		private static boolean fallbackCheck(String appName) {
			return AppConfig.getProvider() != ProviderType.Api; 
		}
		
		/**
		 * Any parse failure yields 0 instead of throwing. Values 0x80 to 0xFF wrap to negative
		 * bytes.
		 */
		private static byte parseHexByte(String value) {
			byte result = 0;
			try {
				result = (byte)Integer.decode("0x"+value).intValue();
			} catch (Exception ex) {}
			return result;
		}
		
		// sum of the bytes of the value, wrapping at 16 bits
		private static short checksum(String value) {
			// getBytes uses the default charset. Bytes above 0x7F are added as negative values.
			byte[] bytes = value.getBytes();
			short sum = 0;
			for (byte current : bytes) {
				sum = (short)(sum + current);
			}
			return sum;
		}
		
		// shifts every byte of the stored key back by 17
		private static String unmask(String value) {
			String result = null;
			// A null value returns null, which sends checkPackage to the fallback.
			if (value != null) {
				byte[] bytes = value.getBytes();
				result = "";
				for (byte current : bytes) {
					result += (char)(current-17);
				}
			}
			return result;
		}
	}
	
	public static class AppConfig {
		private static ProviderType provider;
		private static String tag;
		/**
		 * The TileServer default holds only until load(), which writes Unknown when the MapFormat
		 * setting is missing.
		 */
		private static MapFormat mapFormat = MapFormat.TileServer;
		private static int infoVersion;
		private static int libVersion;
		/**
		 * Zero until load(); hasAppId treats zero as no id.
		 */
		private static int applicationUniqueId = 0;
		private static AppType appType = AppType.None;
		private static String[] mapFilter;
		private static String defaultMap;
		private static boolean filterAdventures;
		private static String apiKey;
		private static String storagePath;
		private static boolean mapAdditionalDownload;
		private static boolean supportsSigns;
		private static boolean supportsRegion;
		// Address of the content, routing and registration server; every URL to it is built on this.
		private static String serverUrl = "http://203.0.113.10";
		// When set, replaces the scheme and host of the tile and file URLs of outside hosts.
		private static String tileHost = null;
		
		//BuildConfig		
		private static String applicationId = "";
		private static int versionCode = 0;
		private static String versionName = "";
		private static boolean debug = false;
		private static String buildType = "";
		private static String flavor = "";
		
		private static int reflectCount = 0;
		
		/**
		 * getField finds only public fields, including inherited ones. A missing field throws; the
		 * exception is printed and null is returned, which readValue treats as absent.
		 */
		private static Object readField(Class<?> sourceClass, String name) {
			Object result = null;
			if (sourceClass != null) {
				try {
					Field field = sourceClass.getField(name);
					if (field != null) {
						result = field.get(null);
					}
					reflectCount++;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return result;
		}

		/**
		 * Each setting comes from the home activity class first, and from the BuildConfig class
		 * only when that lookup yields null. Missing settings become null strings, 0, false, or
		 * the None, Unknown and Api enum values.
		 */
		public static void load() {
			AppBase appBase = AppBase.getInstance();
			Class<?> homeActivityClass = appBase.getHomeActivityClass();
			Class<?> buildClass = appBase.getBuildConfigClass();

			provider = ProviderType.fromTag(readString(homeActivityClass, buildClass, "ApplicationProvider"));
			// The configured id is scaled by 100, so an ApplicationUniqueId of 7 is stored as 700.
			// getUniqueId and getAppId both return the scaled value.
			applicationUniqueId = readInt(homeActivityClass, buildClass, "ApplicationUniqueId") * 100;
			appType = AppType.fromTag(readString(homeActivityClass, buildClass, "ApplicationType"));
			tag = readString(homeActivityClass, buildClass, "ApplicationTag");
			supportsRegion = readBoolean(homeActivityClass, buildClass, "SupportsRegion");
			supportsSigns = readBoolean(homeActivityClass, buildClass, "SupportsSigns");
			mapFormat = MapFormat.fromTag(readString(homeActivityClass, buildClass, "MapFormat"));
			libVersion = readInt(homeActivityClass, buildClass, "LibVersion");
			infoVersion = readInt(homeActivityClass, buildClass, "InfoVersion");
			mapFilter = readStringArray(homeActivityClass, buildClass, "MapFilter");
			defaultMap = readString(homeActivityClass, buildClass, "DefaultMap");
			filterAdventures = readBoolean(homeActivityClass, buildClass, "FilterAdventures");
			apiKey = readString(homeActivityClass, buildClass, "ApiKey");
			storagePath = readString(homeActivityClass, buildClass, "StoragePath");
			mapAdditionalDownload = readBoolean(homeActivityClass, buildClass, "MapAdditionalDownload");
			
			applicationId = readString(homeActivityClass, buildClass, "APPLICATION_ID");
			versionCode = readInt(homeActivityClass, buildClass, "VERSION_CODE");
			versionName = readString(homeActivityClass, buildClass, "VERSION_NAME");
			debug = readBoolean(homeActivityClass, buildClass, "DEBUG");
			buildType = readString(homeActivityClass, buildClass, "BUILD_TYPE");
			flavor = readString(homeActivityClass, buildClass, "FLAVOR");
		}
		
		private static Object readValue(Class<?> textClass, Class<?> buildClass, String name) {
			// A field that exists but holds null also falls through to buildClass.
			Object result = readField(textClass, name);
			if (result == null) {
				result = readField(buildClass, name);
			}
			return result;
		}

		private static String readString(Class<?> textClass, Class<?> buildClass, String name) {
			String result = null;
			// Null means not found. Values that are not Strings are converted with toString; for
			// example, Integer 5 becomes "5".
			Object value = readValue(textClass, buildClass, name);
			if (value == null) {
				result = null;
			} else {
				if (value instanceof String) {
					result = (String)value;
					if (result.length() == 0) {
						result = "";
					}					
				} else {
					result = "";
					try {
						result = value.toString();
					} catch (Exception ex) {}
				}
			}			
			return result;
		}		

		private static int readInt(Class<?> textClass, Class<?> buildClass, String name) {
			int result = 0;
			Object value = readValue(textClass, buildClass, name);
			if (value == null) {
				result = 0;
			} else {
				// Only Integer values count, so a Long or String field reads as 0.
				if (value instanceof Integer) {
					result = (Integer)value;
				} else {
					result = 0;
				}
			}			
			return result;
		}
		
		private static boolean readBoolean(Class<?> textClass, Class<?> buildClass, String name) {
			boolean result = false;
			Object value = readValue(textClass, buildClass, name);
			if (value == null) {
				result = false;
			} else {
				// Only Boolean values count, so a String "true" reads as false.
				if (value instanceof Boolean) {
					result = (Boolean)value;
				} else {
					result = false;
				}
			}			
			return result;
		}
		
		private static String[] readStringArray(Class<?> textClass, Class<?> buildClass, String name) {
			String result = readString(textClass, buildClass, name);
			// Splits on commas without trimming, so "a, b" yields "a" and " b". A missing or empty
			// setting gives an empty array.
			return (result == null || result.length() == 0 ? new String[0] : result.split(","));
		}

		public static ProviderType getProvider() {
			return provider;
		}
		
		public static int getUniqueId() {
			return applicationUniqueId;
		}

		/**
		 * The numeric app id stored in the adventures table is the unique id.
		 */
		public static boolean hasAppId() {
			return applicationUniqueId != 0;
		}

		public static int getAppId() {
			return applicationUniqueId;
		}
		
		public static AppType getAppType() {
			return appType;
		}
		public static String getTag() {
			return tag;
		}
		public static boolean supportsRegion() {
			return supportsRegion;
		}
		public static boolean supportsSigns() {
			return supportsSigns;
		}
		public static MapFormat getMapFormat() {
			return mapFormat;
		}
		public static int getLibVersion() {
			return libVersion;
		}
		public static int getInfoVersion() {
			return infoVersion;
		}

		public static String getDefaultMap() {
			return defaultMap;
		}

		public static boolean isFilterAdventures() {
			return filterAdventures;
		}

		/**
		 * Private, so only code inside Shared, such as LicenseCheck, can read the key.
		 */
		private static String getApiKey() {
			return apiKey;
		}

		public static String getStoragePath() {
			// An empty or missing path is replaced, and kept, with the provider tag "sollerix" or
			// "ubicarta". For Api it stays null or empty.
			if (storagePath == null || storagePath.length() == 0) {
				if (provider == ProviderType.Sollerix) {
					storagePath = provider.getTag();
				} else if (provider == ProviderType.Ubicarta) {
					storagePath = provider.getTag();
				}
			}
			return storagePath;
		}

		public static boolean isMapAdditionalDownload() {
			return mapAdditionalDownload;
		}

		public static String getServerUrl() {
			return serverUrl;
		}

		public static void setServerUrl(String value) {
			serverUrl = value;
		}

		public static String getTileHost() {
			return tileHost;
		}

		public static void setTileHost(String value) {
			tileHost = value;
		}

		/**
		 * With a tile host set, "http://a.tile.example.org/5/1/2.png" becomes tileHost + "/5/1/2.png".
		 * Unset, the URL is returned as written.
		 */
		public static String applyTileHost(String url) {
			if (tileHost == null || tileHost.length() == 0 || url == null) return url;
			int start = url.indexOf("://");
			if (start < 0) return url;
			int end = url.indexOf('/', start + 3);
			return tileHost + (end < 0 ? "" : url.substring(end));
		}

		public static boolean containsMapFilter(String name) {
			boolean result = true;
			// An empty or unset filter lets every name through. Otherwise only exact,
			// case-sensitive matches pass.
			if (mapFilter != null && mapFilter.length != 0) {
				result = false;
				for (String filter : mapFilter) {
					if (filter.equals(name)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}

	public enum AppActivityType {
		None, Start, Map
	}
	
    public enum ExchangeFile {
    	GPX(1, "gpx", R.string.extension_gpx), KML(2, "kml", R.string.extension_kml), TML(3, "tml", R.string.extension_tml), TMZ(4, "tmz", R.string.extension_tmz),
    	/**
    	 * TMZ, DBK and DBZ all use formatId 4, so formatId does not pick out a single constant.
    	 */
    	DBK(4, "dbk", R.string.extension_dbk), DBZ(4, "dbz", R.string.extension_dbz);
    	
    	private String extension;
    	private int formatId;    	
    	private int labelRes;
    	
    	private ExchangeFile(int formatId, String extension, int labelRes) {
    		this.formatId = formatId;
    		this.extension = "." + extension;
    		this.labelRes = labelRes;
    	}

    	public String getExtension() {
    		return this.extension;
    	}
    	
    	/**
    	 * Drops the text after the last ".", replaces path separators and ":" with "_", then
    	 * appends this extension. For example, GPX.toFileName("a/b:c.txt") gives "a_b_c.gpx". A
    	 * dot inside a directory part counts too: "v1.2/track" gives "v1.gpx".
    	 */
    	public String toFileName(String value) {
    		int pointIndex = value.lastIndexOf(".");
    		String result = (pointIndex > -1 ? value.substring(0, pointIndex) : value);
    		result = result.replaceAll(File.separator, "_").replaceAll(":", "_");    		
    		return result + this.extension;
    	}

    	/**
    	 * Works like toFileName but keeps separators and colons: "track" and "track.kml" both give
    	 * "track.gpx" for GPX.
    	 */
    	public String appendExtension(String value) {
    		int pointIndex = value.lastIndexOf(".");
    		String result = (pointIndex > -1 ? value.substring(0, pointIndex) : value);  		
    		return result + this.extension;
    	}    	
    }

}

/*
 * Describes the adventures table in three parts: the full column list used at creation, the
 * columns added under versions 3 through 17, and static helpers. One helper picks the name column
 * for a locale. The other stamps app_id on the adventures whose ids are kept in Preferences.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.jsonsql.TableDefinition;
import sollerix.lib.settings.Preferences;

import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class AdventuresTable extends TableDefinition {

	public AdventuresTable() {
		super("adventures");
		// Each added column is paired with an update that fills existing rows, so older rows get
		// "" or 0 instead of null. The numbers given to addStep are at most 17, the version passed
		// by AdventuresDbHelper.
		super.addStep(3, "alter table adventures add column subregion_gr TEXT");
		super.addStep(3, "update adventures set subregion_gr = \"\"");
		super.addStep(3, "alter table adventures add column subregion_en TEXT");
		super.addStep(3, "update adventures set subregion_en = \"\"");
		super.addStep(8, "alter table adventures add column favorite NUMBER");
		super.addStep(8, "update adventures set favorite = 0");
		super.addStep(9, "alter table adventures add column children NUMBER");
		super.addStep(9, "update adventures set children = 0");
		super.addStep(9, "alter table adventures add column coast NUMBER");
		super.addStep(9, "update adventures set coast = 0");
		super.addStep(9, "alter table adventures add column swim NUMBER");
		super.addStep(9, "update adventures set swim = 0");
		super.addStep(14, "alter table adventures add column app_type NUMBER");
		// Here the existing rows get 1 rather than 0.
		super.addStep(14, "update adventures set app_type = 1 where app_type IS NULL");
		super.addStep(17, "alter table adventures add column app_id NUMBER");
		super.addStep(17, "update adventures set app_id = 0 where app_id IS NULL");
	}
	
	/**
	 * Returns the name column preferred for the specified locale
	 */
	public static String localizedNameColumn(Locale locale) {
		// Only the language code "el" selects name_gr. Every other language, including an empty
		// code, gives name_en.
		String lng = locale.getLanguage();
		if (lng.equals("el")) {
			return "name_gr";
		} else {
			return "name_en";
		}
	}
	
	/**
	 * Returns the name column preferred for the current default locale
	 */
	public static String defaultNameColumn() {
		return localizedNameColumn(Locale.getDefault());
	}
	
	/**
	 * Assigns the app_id field to the adventures whose ids are stored in the preferences
	 */
	public static void updateAppIds() {
		// Without an app id nothing is opened or changed.
		if (Shared.app.hasAppId()) {
			SQLiteDatabase db = Databases.adventuresWritable();
			long[] ids = Preferences.getInstance().getAdventureIds();
			// One update is issued per stored id, matching on tn_id. An id with no matching row
			// changes nothing, and an empty id array still opens and closes the database.
			for (long id : ids) {
				db.execSQL("update adventures set app_id = " + Shared.app.getAppId() + " where tn_id = " + id);
			}
			db.close();
		}
	}
	
	@Override
	public String getCreateSql() {
		// The list already holds every column that the steps add, from subregion_gr to app_id, so
		// a freshly created table has the same columns as one built up through the steps.
		StringBuilder sb = new StringBuilder();
		sb.append(super.buildCreateSql());
		sb.append("tn_id NUMBER, ");
		sb.append("type TEXT, ");
		sb.append("date NUMBER, ");
		sb.append("name_gr TEXT, ");
		sb.append("descr_gr TEXT, ");
		sb.append("name_en TEXT, ");
		sb.append("descr_en TEXT, ");
		sb.append("web_path TEXT, ");
		sb.append("author TEXT, ");
		sb.append("assistance NUMBER, ");
		sb.append("difficulty NUMBER, ");
		sb.append("scenic_value NUMBER, ");
		sb.append("length NUMBER, ");
		sb.append("ascent_time NUMBER, ");
		sb.append("descent_time NUMBER, ");
		sb.append("marker TEXT, ");
		sb.append("ascent NUMBER, ");
		sb.append("descent NUMBER, ");
		sb.append("maxelev NUMBER, ");
		sb.append("minelev NUMBER, ");
		sb.append("link_logo TEXT, ");
		sb.append("link_ref TEXT, ");
		sb.append("connections NUMBER, ");
		sb.append("elev_zones TEXT, ");
		sb.append("cat_length TEXT, ");
		sb.append("bbox TEXT, ");
		sb.append("center_lat NUMBER, ");
		sb.append("center_lon NUMBER, ");
		sb.append("visible NUMBER, ");
		sb.append("last_update NUMBER, ");
		sb.append("photo_update NUMBER, ");
		sb.append("subregion_gr TEXT, ");
		sb.append("subregion_en TEXT, ");
		sb.append("favorite NUMBER, ");
		sb.append("children NUMBER, ");
		sb.append("coast NUMBER, ");
		sb.append("swim NUMBER, ");
		sb.append("app_type NUMBER, ");
		// The last column carries the closing parenthesis, so a new column must go before it,
		// ending in ", ".
		sb.append("app_id NUMBER )");
		sb.append(";");
		
		return sb.toString();
	}

}

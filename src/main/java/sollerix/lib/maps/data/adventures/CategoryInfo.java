/*
 * POI category record. It is built from a JSON block, with the name from the block's key and the
 * other fields from the JsonField keys, or from a poi_group cursor row. toContentValues writes it
 * back using the same column names the cursor constructor reads. getLabel chooses among the three
 * language names through BaseModel.resolve.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * A custom POI category (row of the poi_group table). The name is the group key that POIs refer
 * to by their group id; the label is the title in the current language.
 */
public class CategoryInfo extends BaseModel {
    /**
     * Has no JsonField key; the JSON constructor takes it from the enclosing key instead.
     */
    private String name = "";
    @JsonField(key="name_gr")
    private String nameGr = "";
    @JsonField(key="name_en")
    private String nameEn = "";
    @JsonField(key="name_fr")
    private String nameFr = "";
    @JsonField(key="icon")
    private String icon = "";

    public CategoryInfo(String key, JSONObject json) {
        // The key of the block in the poi_groups object becomes the group_key.
        this.name = key;
        super.fromJson(json);
    }

    public CategoryInfo(Cursor cursor) {
        name = getStringColumn(cursor, "group_key");
        nameGr = getStringColumn(cursor, "name_gr");
        nameEn = getStringColumn(cursor, "name_en");
        nameFr = getStringColumn(cursor, "name_fr");
        icon = getStringColumn(cursor, "icon");
    }

    @Override
    public void onLoaded() {
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("group_key", name);
        values.put("name_gr", nameGr);
        values.put("name_en", nameEn);
        values.put("name_fr", nameFr);
        values.put("icon", icon);
        return values;
    }

    public String getName() { return name; }
    public String getLabel() { return super.resolve(nameGr, nameEn, nameFr); }
    public String getIcon() { return super.trim(icon); }
}

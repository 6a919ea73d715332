/*
 * Reads the region fields of an adventure header through BaseModel and turns them into display
 * values: the subregion list in the current language and a packed colour int. The setters change
 * only the two name fields; the colour text comes only from JSON.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Region info from the "header" block of an adventure file: the comma-separated subregion names
 * in Greek and English, and the region colour.
 */
public class RegionInfo extends BaseModel {
    @JsonField(key="subregion_gr")
    private String subregionGr = "";
    @JsonField(key="subregion_en")
    private String subregionEn = "";
    @JsonField(key="color")
    private String colorText = "";

    public RegionInfo() {
    }

    public RegionInfo(JSONObject header) {
        super.fromJson(header);
    }

    @Override
    public void onLoaded() {
    }

    /**
     * Subregion names in the current language, comma-separated.
     */
    public String getSubregions() {
        return super.resolve(subregionGr, subregionEn, "");
    }

    /**
     * "#RRGGBB" or a decimal colour value. Text that parses as neither gives 0.
     */
    public int getColor() {
        String text = super.trim(colorText);
        try {
            if (text.startsWith("#")) return Color.parseColor(text);
            // A decimal value is read as a long and cut to its low 32 bits. So "4294901760" gives
            // 0xFFFF0000, while "16711680" gives 0x00FF0000, which is red with alpha 0.
            return (int) Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSubregionGr() { return subregionGr; }
    public void setSubregionGr(String subregionGr) { this.subregionGr = subregionGr; }
    public String getSubregionEn() { return subregionEn; }
    public void setSubregionEn(String subregionEn) { this.subregionEn = subregionEn; }
}

/*
 * A waypoint with an icon and name whose points of interest sit in one Pois collection, which is
 * empty when built from icon and name or filled from JSON.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;

import org.json.JSONObject;

public class Waypoint extends BaseModel {
    @JsonField(key = "icon")
    private String icon;

    @JsonField(key = "name")
    private String name;

    private Pois pois;


    public Waypoint(String icon, String name) {
        this.icon = icon;
        this.name = name;
        pois = new Pois();
    }


    public Waypoint(JSONObject node) {
        super.fromJson(node);
        pois = new Pois();
        // The GR and EN sub-objects are each parsed into a temporary Pois and merged in tagged
        // "gr" and "en", Greek first, so both languages end up in the same collection.
        loadGreekPois(super.getJsonObject(node, "GR"));
        loadEnglishPois(super.getJsonObject(node, "EN"));
    }

    private void loadGreekPois(JSONObject json) {
        Pois tmp = new Pois(json);
        pois.mergeFrom(tmp, "gr");
    }

    private void loadEnglishPois(JSONObject json) {
        Pois tmp = new Pois(json);
        pois.mergeFrom(tmp, "en");
    }


    @Override
    public void onLoaded() {
    }

    public Pois getPois() {
        return pois;
    }


}

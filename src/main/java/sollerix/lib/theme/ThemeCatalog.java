/*
 * Builds the theme list from the pois/theme.json asset: the three sub-objects pois, places and
 * topo are loaded as categories POI, CITY and TOPO. Each entry with a non-negative integer key and
 * a non-empty value becomes a ThemeItem whose path has dots replaced by slashes and whose string
 * resource is looked up with dots replaced by underscores. init stores one catalog statically, and
 * find scans it by the uppercased "CATEGORY_id" key, so init must run before find is used.
 */
package sollerix.lib.theme;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import sollerix.lib.jsonsql.SortedIntStringList;

import org.json.JSONObject;
import org.oscim.android.AndroidAssets;

public class ThemeCatalog extends ArrayList<ThemeItem> {
    private static ThemeCatalog instance;

    /**
     * Returns null when the key is absent or not an object, which makes loadCategory skip that
     * category.
     */
    private JSONObject getObject(JSONObject inner, String key){
        JSONObject result = null;
        try{ result = inner.getJSONObject(key); }catch (Exception ignored){}
        return result;
    }

    /**
     * Skips keys starting with "x", empty values and keys that do not parse to a non-negative int;
     * e.g. key "12" with value "a.b" in pois gives key POI_12, path "a/b", resource name "a_b".
     */
    private void loadCategory(JSONObject source, String strCategory, Resources resources, String appName){
        if(source == null) return;
        SortedIntStringList keys = new SortedIntStringList(source.keys());
        for(String strKey : keys) {
            if(strKey.startsWith("x")) continue;
            String value = null;
            try{ value = source.getString(strKey); }catch (Exception ignored){};
            if((value == null) || (value.length() == 0)) continue;
            int key = -1;
            try{ key = Integer.parseInt(strKey); }catch (Exception ignored){};
            if(key < 0) continue;
            int resId = 0;
            // getIdentifier returns 0 when no string resource of that name exists, so resId stays
            // 0 for unnamed entries.
            try{ resId = resources.getIdentifier(value.replace(".", "_"), "string", appName); }catch (Exception ignored){};
            super.add(new ThemeItem(key, strCategory, value.replace(".", "/"), resId));
        }
    }

    /**
     * Any missing asset, read failure, empty text or JSON parse error leaves the catalog empty
     * rather than throwing.
     */
    public ThemeCatalog(Context ctx){
        InputStream inputStream = AndroidAssets.readFileAsStream("pois/theme.json");
        if(inputStream == null) return;
        String sData;
        try {
            int n;
            char[] buffer = new char[4096];
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF8");
            StringWriter writer = new StringWriter();
            while (-1 != (n = reader.read(buffer))) {
                writer.write(buffer, 0, n);
            }
            sData = writer.toString();
        } catch (Exception ex) { sData = null; }
        if((sData == null) || (sData.length() == 0)) return;

        JSONObject jSource = null;
        try {
            jSource = new JSONObject(sData);
        }catch (Exception e){ e.printStackTrace(); }
        if(jSource == null) return;
        Resources resources = ctx.getResources();
        String appName = ctx.getPackageName();
        loadCategory(getObject(jSource, "pois"), "POI", resources, appName);
        loadCategory(getObject(jSource, "places"), "CITY", resources, appName);
        loadCategory(getObject(jSource, "topo"), "TOPO", resources, appName);
    }

    public static void init(Context ctx){
        instance = new ThemeCatalog(ctx);
    }
    /**
     * Uppercases the query so "poi_12" matches the stored "POI_12"; returns null for a null key or
     * no match.
     */
    public static ThemeItem find(String key){
        if(key != null){
            key = key.toUpperCase();
            for(ThemeItem item:instance){
                if(item.getKey().equals(key)) return item;
            }
        }
        return null;
    }
}

/*
 * A list of Poi records that can be filled from a database table, from a JSON object or by merging
 * web sources, and then filtered and sorted. Sorting goes through PoiComparator, and the last
 * chosen SortOrder is remembered for refresh. saveToDatabase rewrites the app's rows and carries
 * over the favorite flags it reads from the stored rows first. findByKey, mergeFrom, isFavorite
 * and refresh synchronize on the list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.jsonsql.SortedIntStringList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.GreekCase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class Pois extends ArrayList<Poi> {


    //region static methods

    public static Pois ofPreferredCategory() {
        // Returns an empty list when no category is stored; otherwise it loads all POIs and keeps
        // those whose group id equals the stored category.
        Pois result = new Pois();
        String category = Preferences.getInstance().getVisiblePoiCategory();
        if (category!=null && category.length() != 0) {
            Pois allPois = new Pois();
            allPois.loadAll();

            for (Poi p : allPois)
                if (p.getGroupId().equals(category))
                    result.add(p);
        }
        return result;
    }

    //endregion

    //region constructor

    public Pois() {
    }

    public Pois(JSONObject json) {
        if (json!=null) {
            int index = 0;
            Iterator<String> keys = json.keys();
            // Entries are visited in the key order SortedIntStringList gives, and each gets the
            // next index. A value that is not a JSON object is skipped without using up an index.
            SortedIntStringList skeys = new SortedIntStringList(keys);
            for (String key : skeys) {
                try {
                    JSONObject poi = json.getJSONObject(key);
                    super.add(new Poi(poi, key, index++));
                } catch (Exception ignored) { }
            }
        }

    }

    private SortOrder sortOrder = SortOrder.Category;
    private synchronized Poi  findByKey(String key) {
        for (Poi p : this)
            if (p.getSourceId().equals(key))
                return p;
        return null;
    }
    //endregion

    //region custom methods

    public Pois searchNear(String name, TrackPoint pos, int radius) {
        Pois results = new Pois();

        // The query is upper-cased with GreekCase and matched as a substring of each POI's
        // upper-case name, so name must not be null. An empty query keeps every POI in range, and
        // a null pos skips the range test. A POI exactly radius away is kept: with radius 500,
        // distances 499 and 500 pass and 501 fails.
        name = GreekCase.toUpperGreek(name);
        boolean byName = name.length() > 0;
        for (Poi record : this) {
            if (pos==null || !(pos.distanceTo(record.toTrackPoint()) > radius))
                if (byName) {
                    String t1 = record.getUpperCaseName();
                    if (t1.contains(name))
                        results.add(record);
                } else {
                    results.add(record);
                }
        }
        return results;
    }

    public void sortBy(SortOrder order) {
        this.sortOrder = order;
        Collections.sort(this, new PoiComparator(order));
    }



    /**
     * Matches web entries to existing ones by source id. The locale picks the name slot that
     * receives the raw names ("gr", "fr", "de", anything else English). An unmatched entry gets
     * its name set and is then added.
     */
    public synchronized void mergeFrom(Pois webSources, String locale) {

        for (Poi webSource : webSources) {

            Poi found = findByKey(webSource.getSourceId());
            boolean isNew = false;
            if (found == null) {
                isNew = true;
                found = webSource;
            }

            if (locale.equals("gr"))
                found.setNameGr(webSource.getRawNames());
            else if (locale.equals("fr"))
                found.setNameFr(webSource.getRawNames());
            else if (locale.equals("de"))
                found.setNameDe(webSource.getRawNames());
            else
                found.setNameEn(webSource.getRawNames());

            if (isNew)
                super.add(found);
        }
    }
    //endregion

    //region custom methods

    public void loadFromDatabase(boolean onlyFavorites) {

        SQLiteDatabase db = Databases.adventuresReadable();
        String sql = "select * from pois";

        // hasWhere decides whether a later filter joins with "and" or starts the where clause.
        boolean hasWhere = false;
        if (AppBase.getInstance().supportsRegion()) {
            sql += " where app_id = '" + AppBase.getAppId() + "'";
            hasWhere = true;
        }

        // A favorites load ignores app type; otherwise rows are limited to this app type only when
        // its id exceeds the default type's id.
        if (onlyFavorites) {
            sql += (hasWhere ? " and " : " where ") + "favorite = 1";
        } else {
            int type = AppBase.getAppInfo().getAppType().getId();
            if (type>Shared.AppType.getDefaultId()) {
                sql += (hasWhere ? " and " : " where ") + "app_type = " + type;
            }
        }

        Cursor cursor = db.rawQuery(sql, null);

        // Rows are appended to whatever the list already holds, and the result is sorted by
        // Category, not by the stored sortOrder.
        while (cursor.moveToNext()) {
            super.add(new Poi(cursor));
        }
        cursor.close();
        db.close();
        sortBy(SortOrder.Category);

    }

    /**
     * The first POI with a matching tnId decides; an unknown tnId counts as not favorite.
     */
    public synchronized boolean isFavorite(String tnId) {
        for (Poi poi : this) {
            if (poi.getTnId().equals(tnId)) {
                return poi.isFavorite();
            }
        }
        return false;
    }
    public void loadAll() {
        loadFromDatabase(false);
    }


    public void saveToDatabase() {
        SQLiteDatabase db = Databases.adventuresWritable();
        String appId = AppBase.getAppId();

        // Favorite flags are read before the delete, because they would be lost with the rows.
        // Each row is then saved with id 0 and with the flag looked up by tnId.
        Pois favorites = new Pois();
        favorites.loadAll();

        db.execSQL("delete from pois where app_id = '" + appId +"'");

        for (Poi row : this) {
            row.setId(0);
            row.setFavorite(favorites.isFavorite(row.getTnId()));
            row.save(db, appId);
        }
        db.close();
    }
    //endregion

    public enum SortOrder { Category, Name, Distance, Type }

    /**
     * Re-parses every POI's raw names and re-sorts by the last order used.
     */
    public synchronized void refresh() {
        for (Poi poi : this) {
            poi.parseRawNames();
        }
        sortBy(sortOrder);
    }

    private static class  PoiComparator implements Comparator {

        private SortOrder sortOrder;
        public PoiComparator(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(Object s1, Object s2) {
            return comparePois((Poi)s1, (Poi)s2);
        }

        /**
         * Category compares category id, then categoryId, then upper-case name. Name compares
         * names ignoring case. Type is Category without the name step, so equal types tie at 0. An
         * unknown order returns 0.
         */
        public int comparePois(Poi x, Poi y) {

            if (sortOrder == SortOrder.Category) {
                if (x.getCategory().getId() < y.getCategory().getId())
                    return -1;
                if (x.getCategory().getId() > y.getCategory().getId())
                    return +1;

                if (x.getCategoryId() < y.getCategoryId())
                    return -1;
                if (x.getCategoryId() > y.getCategoryId())
                    return +1;

                return x.getUpperCaseName().compareTo(y.getUpperCaseName());
            }
            if (sortOrder == SortOrder.Name) {
                return x.getName().compareToIgnoreCase(y.getName());
            }
            if (sortOrder == SortOrder.Distance) {
                // Entries with distance 0 sort after all others and are compared by name ignoring
                // case among themselves. Equal non-zero distances fall back to category order,
                // then category id.
                if (x.getDistance() != 0 && y.getDistance() != 0) {
                    if (x.getDistance() < y.getDistance())
                        return -1;
                    if (x.getDistance() > y.getDistance())
                        return +1;

                    if (x.getCategory().getId() < y.getCategory().getId())
                        return -1;
                    if (x.getCategory().getId() > y.getCategory().getId())
                        return +1;

                    if (x.getCategoryId() < y.getCategoryId())
                        return -1;
                    if (x.getCategoryId() > y.getCategoryId())
                        return +1;

                    return 0;
                } else if (x.getDistance() == 0 && y.getDistance() == 0)
                    return x.getName().compareToIgnoreCase(y.getName());
                else
                    return x.getDistance() == 0 ? +1 : -1;
            }
            if (sortOrder == SortOrder.Type) {
                if (x.getCategory().getId() < y.getCategory().getId())
                    return -1;
                if (x.getCategory().getId() > y.getCategory().getId())
                    return +1;

                if (x.getCategoryId() < y.getCategoryId())
                    return -1;
                if (x.getCategoryId() > y.getCategoryId())
                    return +1;

                return 0;
            }

            return 0;
        }
    }

}

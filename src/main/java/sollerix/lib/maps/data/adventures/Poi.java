/*
 * Models a point of interest that can be read from the pois table, from a JSON object through
 * BaseModel, from a slash-separated key or built in memory, and written back with save. Loading
 * from a row or from JSON ends in initialize, which parses tags from the area text, derives the
 * category from the type string and assigns a fresh UUID. Objects from create or from a
 * deconstructed key skip that step, so getCategory and getCategoryId derive the category lazily.
 * Names are kept for four languages, each with an upper-case twin, and image, icon and bearing
 * data are computed on demand and cached in fields.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.database.Databases;
import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.GreekCase;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Poi extends BaseModel
{
    /**
     * Each category owns an inclusive range of numeric codes; None, City and Topo all have 0 to 0,
     * so City and Topo are reached only by name.
     */
    public static enum PoiCategory
    {
        None(0, 0, 0, R.string.label_poi_category_misc, Color.BLACK),
        City(1, 0, 0, R.string.label_poi_category_city, 0xff444251),
        Water(2,      1,   10, R.string.label_poi_category_water,        0xff00abdb),
        Various(3,   11,   99, R.string.label_poi_category_misc,         0xff616850),
        Monuments(4, 100, 199, R.string.label_poi_category_monuments,    0xff664c02),
        Religion(5,  200, 299, R.string.label_poi_category_religion,     0xff9b6b00),
        Activities(6,300, 399, R.string.label_poi_category_activities,   0xff017707),
        Infrastructures(7, 400, 499, R.string.label_poi_category_infrastructures, 0xff720282),
        Culture(8, 500, 599, R.string.label_poi_category_culture, 0xff934200),
        Services(9,600, 699, R.string.label_poi_category_services, 0xff355b93),
        Buildings(10, 700, 899, R.string.label_poi_category_buildings, 0xff719091),
        Sea(11, 900, 999, R.string.label_poi_category_marine, 0xff176cc1),
        Topo(12, 0, 0, R.string.label_poi_category_topo, 0xff445639);

        private int id;
        private int minCode;
        private int maxCode;
        private int labelRes;
        private int color;

        PoiCategory(int id, int minCode, int maxCode, int labelRes, int color) {
            this.id = id;
            this.minCode = minCode;
            this.maxCode = maxCode;
            this.labelRes = labelRes;
            this.color = color;
        }

        public int getId() {
            return id;
        }

        /**
         * Splits at the first underscore into a name and a code: "WATER_5" gives name WATER and
         * code 5, hence Water. Without an underscore, or with one at index 0, the name stays POI
         * and the whole key is parsed, and a key that is not a number yields code 0 and thus None.
         */
        public static PoiCategory fromKey(String key)
        {
            int posUnderscore = key.indexOf("_");

            String name = "POI";
            if (posUnderscore > 0)
            {
                name = key.substring(0, posUnderscore);
                key = key.substring(posUnderscore + 1);
            }

            int code = 0;
            try
            {
                code = Integer.parseInt(key);
            } catch (Exception ignored) {}

            return (PoiCategory.fromNameAndCode(name, code));
        }

        public static PoiCategory fromNameAndCode(String name, int code)
        {
            PoiCategory category = None;

            // Name matching is case-sensitive; any other name, POI included, falls back to the
            // code ranges, and a null name yields None.
            if (name != null)
                switch (name)
                {
                    case "CITY":
                        category = City;
                        break;
                    case "TOPO":
                        category = Topo;
                        break;
                    default:
                        // Scans in declaration order and takes the first range containing the
                        // code; 0 hits None before City or Topo, and a code outside every range,
                        // such as 1000 or -1, leaves None.
                        for (PoiCategory pc : PoiCategory.values())
                            if (code >= pc.getMinCode() && code <= pc.getMaxCode())
                            {
                                category = pc;
                                break;
                            }
                }

            return(category);
        }

        public int getMinCode()
        {
            return (minCode);
        }

        public int getMaxCode()
        {
            return (maxCode);
        }

        public int getLabelRes()
        {
            return (labelRes);
        }

        public int getColor()
        {
            return (color);
        }
    };

    /**
     * Row id in the pois table; 0 means not yet stored, which makes save insert instead of update.
     */
    private long id;
    private String sourceId;
    /**
     * Replaced with a random UUID by every initialize call, so it differs each time a POI is
     * loaded.
     */
    private String uuid = "";
    @JsonField(key = "id")
    private String tnId;
    @JsonField(key = "g")
    private String groupId;

    @JsonField(key = "t")
    protected String type = "";
    /**
     * Set from the parsed type code in parseCategory and from the category's id in getCategory,
     * setType and getCategoryId; 0 makes those methods derive it.
     */
    protected int categoryId;
    protected PoiCategory category;

    @JsonField(key = "y")
    private double lat = 0;

    @JsonField(key = "x")
    private double lon = 0;

    @JsonField(key = "l")
    private int level = 0;

    /**
     * Each language has a display name and an upper-case twin; clearNames resets all eight to
     * empty.
     */
    private String nameEn = "";
    private String nameEnCap = "";
    private String nameGr = "";
    private String nameGrCap = "";
    private String nameFr = "";
    private String nameFrCap = "";
    private String nameDe = "";
    private String nameDeCap = "";

    /**
     * Dollar-separated names in Greek, English, French, German order, split by parseRawNames and
     * then emptied.
     */
    @JsonField(key = "n")
    private String rawNames;

    @JsonField(key = "a")
    private String area;
    /**
     * Filled from area by initialize.
     */
    private TrackParser tags = new TrackParser();

    @JsonField(key = "m")
    private int hasInfo = 1;

    private boolean isSign;
    private boolean favorite;

    @JsonField(key = "p")
    private String imagePath = "";
    /**
     * Set by the first getImageFile call that finds a path and returned unchanged afterwards.
     */
    private File cachedImageFile;

    /**
     * 0 means not yet resolved; getIconResId fills it lazily.
     */
    private int iconResId = 0;

    private float distance;
    private float bearing;

    /**
     * Fallback icon resolved once in the static block; stays 0 if that lookup throws.
     */
    private static int defaultIconRes = 0;


    public Poi()
    {
        // Nothing to do
    }

    public Poi(double lat, double lon)
    {
        // Attempt to retrieve from cache

        SQLiteDatabase database = Databases.adventuresReadable();
        // US locale with exactly seven fraction digits makes the SQL literals use a dot separator
        // and a fixed precision, so 37.9 is written as 37.9000000 and the coordinates are rounded
        // to seven digits before comparing.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(7);
        numberFormat.setMinimumFractionDigits(7);
        Cursor cursor = database.rawQuery("select * from pois where lat = " + numberFormat.format(lat) + " and lon = " + numberFormat.format(lon), null);
        if (cursor.moveToFirst())
            loadFromCursor(cursor);
        cursor.close();
        database.close();

        // If no row matched, lat and lon are still 0 and take the given values.
        if (this.lat == 0)
            this.lat = lat;
        if (this.lon == 0)
            this.lon = lon;
    }

    public Poi(long id)
    {
        SQLiteDatabase database = Databases.adventuresReadable();
        // An id with no matching row leaves every field at its default and skips initialize, so
        // category stays null until getCategory is called.
        Cursor cursor = database.rawQuery("select * from pois where _id = " + id, null);
        if (cursor.moveToFirst())
            loadFromCursor(cursor);
        cursor.close();
        database.close();
    }

    public Poi(Cursor cursor)
    {
        loadFromCursor(cursor);
    }

    public Poi(String key)
    {
        if (key != null)
        {
            // One part is treated as a tn_id lookup and four or more as lon/lat/level/type, the
            // layout toKey produces; two or three parts leave the object empty. The key path does
            // not call initialize.
            String[] parts = key.split("/");

            if (parts.length == 1)
            {
                // From trackname id

                SQLiteDatabase database = Databases.adventuresReadable();
                Cursor cursor = database.rawQuery("select * from pois where tn_id = ?", new String[] { parts[0] });
                if (cursor.moveToFirst())
                    loadFromCursor(cursor);
                cursor.close();
                database.close();
            }
            else if (parts.length >= 4)
            {
                // From deconstructed key

                lon = Double.parseDouble(parts[0]);
                lat = Double.parseDouble(parts[1]);
                level = Integer.parseInt(parts[2]);
                type = parts[3];
            }
        }
    }

    public Poi(JSONObject json, String sourceId, int id)
    {
        super.fromJson(json);

        this.sourceId = sourceId;
        this.id = id;

        // initialize does not touch the names; parseRawNames is what splits rawNames into the
        // language fields.
        this.initialize();
    }

    private void clearNames()
    {
        nameGr = "";
        nameGrCap = "";
        nameEn = "";
        nameEnCap = "";
        nameFr = "";
        nameFrCap = "";
        nameDe = "";
        nameDeCap = "";
    }

    /**
     * Builds an in-memory POI without initialize: type stays empty, category null, and only the
     * English name is set, without its upper-case twin.
     */
    public static Poi create(String name, double lat, double lon, int iconResId)
    {
        Poi result = new Poi();
        result.nameEn = name;
        result.lat = lat;
        result.lon = lon;
        result.iconResId = iconResId;

        return (result);
    }

    @SuppressLint("DefaultLocale")
    private PoiCategory parseCategory(String type)
    {
        PoiCategory category = PoiCategory.None;

        if (type != null)
        {
            // Unlike PoiCategory.fromKey, an underscore at index 0 is accepted and the prefix is
            // upper-cased, so "water_5" yields WATER and 5, hence Water. A type without an
            // underscore yields None, and an unparsable code leaves categoryId at its previous
            // value.
            int posUnderscore = type.indexOf("_");
            if (posUnderscore >= 0)
            {
                String prefix = type.substring(0, posUnderscore).toUpperCase();
                String code = type.substring(posUnderscore + 1);

                try
                {
                    this.categoryId = Integer.parseInt(code);
                } catch (Exception ignored) {}

                category = PoiCategory.fromNameAndCode(prefix, this.categoryId);
            }
        }

        return(category);
    }

    @Override
    public void onLoaded() { }

    public void setId(int id) {
        this.id = id;
    }

    public float getBearing() {
        return this.bearing;
    }

    public float getDistance() {
        return (this.distance);
    }

    public void computeBearingAndDistance(TrackPoint myLocation)
    {
        // A null location leaves the previous bearing and distance, which are 0 before the first
        // call.
        if (myLocation != null)
        {
            TrackPoint point = new TrackPoint(lat, lon);
            bearing = myLocation.bearingTo(point);
            distance = myLocation.distanceTo(point);
        }
    }

    public void loadFromCursor(Cursor crs)
    {
        this.clearNames();

        type = crs.getString(crs.getColumnIndex("poi_type"));
        nameGr = crs.getString(crs.getColumnIndex("name_gr"));
        nameGrCap = crs.getString(crs.getColumnIndex("name_gr_cap"));
        nameEn = crs.getString(crs.getColumnIndex("name_en"));
        nameEnCap = crs.getString(crs.getColumnIndex("name_en_cap"));
        nameFr = crs.getString(crs.getColumnIndex("name_fr"));
        nameFrCap = crs.getString(crs.getColumnIndex("name_fr_fap"));
        nameDe = crs.getString(crs.getColumnIndex("name_de"));
        nameDeCap = crs.getString(crs.getColumnIndex("name_de_fap"));
        lat = crs.getDouble(crs.getColumnIndex("lat"));
        lon = crs.getDouble(crs.getColumnIndex("lon"));
        level = crs.getInt(crs.getColumnIndex("level"));
        this.hasInfo = crs.getInt(crs.getColumnIndex("hasinfo"));
        this.favorite = crs.getInt(crs.getColumnIndex("favorite")) != 0;
        this.tnId = crs.getString(crs.getColumnIndex("tn_id"));
        this.groupId = crs.getString(crs.getColumnIndex("group_id"));
        this.area = crs.getString(crs.getColumnIndex("area"));
        this.isSign = crs.getInt(crs.getColumnIndex("is_sign")) != 0;

        // The row id is read last and initialize runs only after every field is set, since it
        // derives tags and category from area and type.
        this.id = crs.getLong(crs.getColumnIndex("_id"));

        this.initialize();
    }

    public void save(SQLiteDatabase database, String appId)
    {
        ContentValues values = new ContentValues();

        values.put("app_id", appId);
        values.put("poi_type", type);
        values.put("name_gr", nameGr);
        values.put("name_gr_cap", nameGrCap);
        values.put("name_en", nameEn);
        values.put("name_en_cap", nameEnCap);
        values.put("name_fr", nameFr);
        values.put("name_fr_fap", nameFrCap);
        values.put("name_de", nameDe);
        values.put("name_de_fap", nameDeCap);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("level", level);
        values.put("hasinfo", hasInfo);
        values.put("favorite", (favorite ? 1 : 0));
        values.put("tn_id", tnId);
        values.put("group_id", groupId);
        values.put("app_type", AppBase.getAppInfo().getAppType().getId());
        values.put("area", area);
        values.put("is_sign", (isSign ? 1 : 0));

        // Persist in DB
        int retryCount = 0;
        // Up to five attempts, 100 ms apart; after a success retryCount is set to 10 so the
        // increment ends the loop. If all attempts throw, the failure is swallowed and id keeps
        // its old value.
        while (retryCount < 5) {
            try {
                // A zero id inserts and keeps the new row id, so a second save updates that row
                // instead of inserting again.
                if (id == 0)
                    id = database.insert("pois", null, values);
                else
                    database.update("pois", values, "_id=" + id, null);

                // Don't want to retry, if saved
                retryCount = 10;
            } catch (Exception ignored) {
                try { Thread.sleep(100); } catch (Exception ignored2) {}
            }

            retryCount++;
        }
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public String toKey()
    {
        // Field order matches the parsing in Poi(String): lon 23.5, lat 38.0, level 16 and type
        // WATER_2 give "23.5/38.0/16/WATER_2".
        String key = Double.toString(lon) + "/";
        key += Double.toString(lat) + "/";
        key += Integer.toString(level) + "/";
        key += type;

        return(key);
    }

    // Initializes memory related structures
    public void initialize()
    {
        // POI tags from the area text
        this.tags.parse(this.area);
        // Must run after type and area are set, as the loading constructors do; calling it again
        // re-parses both and replaces the UUID.
        this.category = this.parseCategory(this.type);

        this.uuid = UUID.randomUUID().toString();
    }

    public long getId() {
        return id;
    }

    public String getTnId() {
        return tnId;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public void setName(String name) {
        // Writes only one language, chosen by the app locale, and leaves the upper-case twin
        // unchanged.
        if (Preferences.isGreekLocale())
            this.nameGr = name;
        else
            this.nameEn = name;
    }

    public void setNameEn(String name)
    {
        nameEn = name;
        // Upper-cases with the device locale; a null name throws here.
        nameEnCap = name.toUpperCase(Locale.getDefault());
    }

    public void setNameGr(String name)
    {
        // Null or empty names are ignored, keeping the previous Greek name.
        if (name != null && name.length() != 0)
        {
            nameGr = name;
            nameGrCap = GreekCase.toUpperGreek(name);
        }
    }

    public void setNameFr(String name)
    {
        nameFr = name;
        nameFrCap = GreekCase.toUpperGreek(name);
    }

    public void setNameDe(String name)
    {
        nameDe = name;
        nameDeCap = GreekCase.toUpperGreek(name);
    }

    public String getGroupId() {
        return groupId;
    }

    public PoiCategory getCategory() {
        // Category is null for objects that skipped initialize; it is then derived from type with
        // fromKey, which recognizes CITY and TOPO only in upper case.
        if (this.category == null)
        {
            this.category = PoiCategory.fromKey(type);
            this.categoryId = this.category.getId();
        }
        return (this.category);
    }

    public void setType(String type) {
        this.type = type;
        // The category is re-derived only while categoryId is 0, so changing the type of an object
        // whose id is already set keeps its old category.
        if (categoryId == 0)
        {
            this.category = PoiCategory.fromKey(this.type);
            this.categoryId = this.category.getId();
        }
    }

    public int getCategoryId() {
        // None has id 0, so for an uncategorized POI this branch runs on every call.
        if (this.categoryId == 0)
        {
            this.category = PoiCategory.fromKey(type);
            this.categoryId = this.category.getId();
        }
        return (this.categoryId);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getLevel() {
        // Levels below 16 are raised to 16 and stored, so a level of 12 reads as 16 from then on
        // and is saved that way.
        if (level < 16)
            level = 16;
        return level;
    }

    public boolean isSign() {
        return isSign;
    }

    public String getRawNames() {
        return rawNames;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public TrackParser getTags() {
        return tags;
    }

    public boolean hasInfo() {
        return (hasInfo != 0);
    }

    public String getName() {
        return (super.resolveWithDefault(nameGr, nameEn, nameFr, nameDe));
    }

    public String getUpperCaseName()
    {
        return (super.resolveWithDefault(nameGrCap, nameEnCap, nameFrCap, nameDeCap));
    }

    public void parseRawNames()
    {
        // Names are cleared before splitting and rawNames is emptied afterwards, so a second call
        // leaves all eight names empty.
        this.clearNames();

        if (this.rawNames != null && this.rawNames.length() != 0)
        {
            // The dollar is escaped because split takes a regex; trailing empty parts are dropped,
            // so "A$B" sets Greek A and English B while French and German stay empty, and "$$"
            // yields no parts at all, which the length check covers.
            String[] names = this.rawNames.split("\\$");
            this.rawNames = "";

            if (names.length != 0)
            {
                Locale locale = Locale.getDefault();

                this.nameGr = names[0];
                // Greek upper-casing goes through GreekCase with the device locale, while the
                // other languages use String.toUpperCase.
                this.nameGrCap = GreekCase.toUpperGreek(locale, this.nameGr);

                if (names.length > 1)
                {
                    this.nameEn = names[1];
                    this.nameEnCap = this.nameEn.toUpperCase(locale);
                }

                // French and German
                if (names.length > 2)
                {
                    this.nameFr = names[2];
                    this.nameFrCap = this.nameFr.toUpperCase(locale);
                }
                if (names.length > 3)
                {
                    this.nameDe = names[3];
                    this.nameDeCap = this.nameDe.toUpperCase(locale);
                }
            }
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    public File getImageFile()
    {
        File result;

        if (cachedImageFile != null)
            // Caching
            result = cachedImageFile;
        else if (imagePath != null && imagePath.length() != 0)
        {
            // Just the file part of the path
            String filePart = imagePath;
            // Only the part after the last slash is kept, so "photos/a.jpg" becomes "a.jpg"; a
            // slash at index 0 is not stripped.
            int posSlash = filePart.lastIndexOf("/");
            if (posSlash > 0)
                filePart = filePart.substring(posSlash + 1);

            // Cached from here on, so later calls return this File without checking again whether
            // it exists.
            cachedImageFile = StoragePaths.getPhotoFile(filePart);

            result = cachedImageFile;
        }
        else
            result = null;

        return(result);
    }

    public BitmapDrawable getDrawable()
    {
        BitmapDrawable result = null;

        File file = this.getImageFile();
        // Returns null when there is no path, the file is absent or its content is empty.
        if (file != null && file.exists())
        {
            byte[] data = CacheEntry.readContent(file);
            if (data != null && data.length != 0)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                result = new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
            }
        }

        return (result);
    }

    @SuppressLint("DefaultLocale")
    public int getIconResId() {
        // getIdentifier returns 0 for an unknown name; type WATER_2 looks up ic_pois_water_2. A
        // nonzero result is cached, and a failed lookup falls back to defaultIconRes.
        if (iconResId == 0)
            try {
                iconResId = AppBase.getAppContext().getResources().getIdentifier("ic_pois_" + this.type.toLowerCase(), "drawable", AppBase.getAppContext().getPackageName());
            } catch (Exception ignored) {}

        if (iconResId == 0)
            iconResId = defaultIconRes;

        return iconResId;
    }

    public GeoPoint toGeoPoint()
    {
        return (new GeoPoint(this.lat, this.lon));
    }

    public TrackPoint toTrackPoint()
    {
        return (new TrackPoint(this.lat, this.lon));
    }

    /**
     * Runs when the class is loaded, so the app context must already be available; otherwise the
     * exception is swallowed and defaultIconRes stays 0.
     */
    static
    {
        try
        {
            defaultIconRes = AppBase.getAppContext().getResources().getIdentifier("ic_pois_none", "drawable", AppBase.getAppContext().getPackageName());
        }
        catch (Exception ignored) { }
    }
}

/*
 * Models one downloadable outdoor route. Catalogue fields come either from server JSON, through
 * the JsonField keys, or from a row of the local adventures table. The full track, arcs, nodes,
 * details and activities come from a per-route JSON file on storage, which is parsed into points
 * and then cross-linked by rebuildTrack. The adventure file, a separate photos file, an ext_pois
 * file and a milestones file all derive from tnId, and saveToDatabase writes the row back,
 * choosing insert or update by rowId. The geometry methods (findNearIndex, locate, snapToPath,
 * remainingDistance) project a position onto polyline segments in flat latitude/longitude space
 * and measure with the points' own distanceTo; most of them expect the track to be loaded first
 * through ensureLoaded.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.database.Databases;
import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;
import sollerix.lib.jsonsql.JsonMethod;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.gps.simplify.TrackSimplifier;
import sollerix.lib.help.HelpLoader;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.net.RequestHeaders;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.theme.ThemeCatalog;
import sollerix.lib.tracking.NavigationStatus;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSigns;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adventure extends BaseModel implements Cloneable {

    /**
     * Stored in the database as its numeric code and mapped back through ActivityType.fromCode, so
     * an unknown code becomes Unknown.
     */
    @JsonField(key="activity_type")
    private ActivityType activityType = ActivityType.Unknown;
    /**
     * Server identifier; zero means there is no adventure, and the tn_id database lookup and every
     * storage file name derive from it.
     */
    @JsonField(key="id")
    private long tnId;
    private long date;
    @JsonField(key="author")
    private String author = "";
    /**
     * The French name and French description have no database column in readFromCursor or
     * saveToDatabase, so they are set only through the JSON keys.
     */
    @JsonField(key="name_GR")
    private String nameGr = "";
    @JsonField(key="name_EN")
    private String nameEn = "";
    @JsonField(key="name_FR")
    private String nameFr = "";
    @JsonField(key="description_GR")
    private String descrGr = "";
    @JsonField(key="description_EN")
    private String descrEn = "";
    @JsonField(key="description_FR")
    private String descrFr = "";
    /**
     * Long HTML details are not part of the database row; loadFromJson fills them from the
     * adventure file and getHtmlDescription renders them.
     */
    @JsonField(key="detail_gr")
    private String detailGr = "";
    @JsonField(key="detail_en")
    private String detailEn = "";
    @JsonField(key="detail_fr")
    private String detailFr = "";
    @JsonField(key="path")
    private String webPath = "";
    /**
     * Read through the JSON key assistance and stored in the assistance column as the LoopType
     * value.
     */
    @JsonField(key="assistance")
    private LoopType loopType = LoopType.OneWay;
    @JsonField(key="difficulty")
    private int difficulty = 1;
    @JsonField(key="scenic_value")
    private int scenicValue = 1;
    @JsonField(key="length")
    private long length;
    @JsonField(key="ascent_time")
    private long ascentTime;
    @JsonField(key="descent_time")
    private long descentTime;
    @JsonField(key="marker")
    private String marker="";
    @JsonField(key="ascent")
    private int ascent;
    @JsonField(key="descent")
    private int descent;
    @JsonField(key="level")
    private int level = 1;
    @JsonField(key="maxelev")
    private int maxElevation;
    @JsonField(key="minelev")
    private int minElevation;
    @JsonField(key="link_logo")
    private String linkLogo="";
    @JsonField(key="link_ref")
    private String linkRef="";
    @JsonField(key="connections")
    private int connections;
    /**
     * Built from the cat_length text; saveToDatabase substitutes an empty CategoryLengths when
     * none was ever set.
     */
    private CategoryLengths catLength;
    /**
     * Parsed from the bbox text by setBbox and null when that text is empty, in which case isNear
     * skips its box prefilter.
     */
    private GeoBoundingBox bounds;
    /**
     * JSON y is latitude and x is longitude, the same convention addPois uses for POIs.
     */
    @JsonField(key="y")
    private double centerLat;
    @JsonField(key="x")
    private double centerLon;

    /**
     * Set by saveToDatabase; through saveNow it holds seconds since the epoch.
     */
    private long lastUpdate;

    /**
     * Local _id; zero tells saveToDatabase to insert and keep the new id, and any other value
     * makes it update that row.
     */
    private long rowId;
    /**
     * Set by loadPois and cleared by loadFromJson after it replaces the activities, so POIs are
     * merged again into the new list.
     */
    private boolean loaded;

    private boolean favorite = false;
    /**
     * Built lazily from centerLat/centerLon, or from the middle track point by onLoaded.
     */
    private org.oscim.core.GeoPoint center;
    private RegionInfo region = new RegionInfo();

    /**
     * Replaced as a whole by loadFromJson; rebuildTrack links arcs to points through their
     * one-based bounds.
     */
    private AdventureRecordList arcs = new AdventureRecordList();
    private PhotoList photos = new PhotoList();
    private WaypointList points = new WaypointList();
    /**
     * The first waypoint doubles as the container for the path POIs merged by loadPois.
     */
    private Waypoints activities = new Waypoints();
    private NodeInfoList nodes = new NodeInfoList();
    /**
     * Persisted in its own file, not in the database row, by saveMilestones and loadMilestones.
     */
    private WaypointList milestones = new WaypointList();
    private boolean dirty = false;
    /**
     * Built on the first getStatistics call and then kept, so a later track reload does not
     * rebuild it.
     */
    private AdventureStatistics statistics;

    private boolean visible = true;
    private int[] elevZones = new int[]{};
    /**
     * Notified only after a background download finishes.
     */
    private AdventureListener listener;
    private boolean children = false;
    private boolean coast = false;
    private boolean swim = false;
    /**
     * Raw bbox text kept for saving, even when setBbox could not parse it.
     */
    private String bboxText = "";
    private Extent extent = new Extent();
    @JsonField(key="important")
    private boolean important = false;

    /**
     * Set on the object returned by reversedCopy.
     */
    private boolean cloned = false;

    /**
     * How the elevation graph draws the ground types: with their render mapping, simplified.
     */
    public static class DisplayOptions {
        /**
         * Both flags start true, and nothing in this class changes them.
         */
        private boolean renderEnabled = true;
        private boolean simplifyEnabled = true;

        public boolean isRenderEnabled() { return renderEnabled; }
        public boolean isSimplifyEnabled() { return simplifyEnabled; }
    }

    private final DisplayOptions displayOptions = new DisplayOptions();

    public DisplayOptions getDisplayOptions() { return displayOptions; }

    public Adventure() {}

    /**
     * A zero id leaves an empty object without opening the database. Otherwise the row, the photos
     * and, if the adventure file exists, the track are loaded before the connection is closed.
     */
    public Adventure(long tnId) {
        if (tnId != 0) {
            SQLiteDatabase db = Databases.adventuresReadable();
            loadFromDatabase(db, tnId);
            db.close();
        }
    }

    /**
     * Load from json only
     */
    public Adventure(JSONObject json) {
        // Only fields with JsonField keys are filled, and the region flags come from the region
        // string. No database state such as rowId or favorite is read, so the object behaves as
        // new until saved.
        super.fromJson(json);
        setRegion(super.getString(json, "region"));
        this.visible = true;
    }

    /**
     * Reads the row's columns plus the milestones and photos files; the track stays empty until
     * ensureLoaded runs.
     */
    public Adventure(Cursor cursor) {
        readFromCursor(cursor);
    }

    /**
     * The caller owns the connection; it is not closed here.
     */
    public Adventure(SQLiteDatabase db, long tnId) {
        loadFromDatabase(db, tnId);
    }

    /**
     * Combines server JSON with the local row of the same tnId. Only _id and favorite are taken
     * from the database, so a later saveToDatabase updates that row instead of inserting a
     * duplicate, and the user's favorite flag survives the refresh.
     */
    public Adventure(SQLiteDatabase db, JSONObject json) {
        this(json);
        if (db != null && tnId != 0) {
            Cursor cursor = db.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s = %s",
                "_id",
                "favorite",
                "adventures",
                "tn_id",
                tnId), null);
            // When no local row exists, rowId stays 0 and favorite stays false.
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
                favorite = cursor.getInt(1) == 1;
            }
            cursor.close();
            loadMilestones();
        }
    }

    /**
     * Converts touch coordinates to route point
     */
    public int findNearIndex(final TrackPoint touchPoint, final double maxDistance, final NearType nearType) {
        // Returns -1 for a null touch point or an empty track; the Start branch also reads
        // points.get(1), so it needs at least two points.
        if (touchPoint == null || points == null || points.size() == 0) return -1;
        double dist0=0, dist1=Double.MAX_VALUE;
        TrackPoint p0, p1;
        int index=0;

        p0 = Tracker.toTrackPoint(points.get(0));
        // Start mode compares the first segment with the last one, the latter only when there are
        // more than three points, and keeps the nearer, with ties going to the first. With the
        // first at 30 and the last at 12, a maxDistance of 20 returns the last index; with a
        // maxDistance of 10, the 12 becomes the search radius below.
        if (nearType == NearType.Start) {
            dist0 = segmentDistance(touchPoint, p0, Tracker.toTrackPoint(points.get(1)), maxDistance);
            index = points.size()-1;
            if (index > 2)
                dist1 = distanceToSegment(touchPoint, points.get(index), points.get(index - 1), maxDistance);
            if (!(dist0 > dist1)) {
                index = 0;
                dist1 = dist0;
            }
            if (dist1 < maxDistance)
                return index;
        } else {
            // The other modes test only the first point itself.
            dist1 = p0.distanceTo(touchPoint);
            if (dist1 < maxDistance)
                return 0;
        }
        // Search keeps maxDistance, Start narrows the radius to the best end distance found above,
        // and None uses the tracker's off-route radius.
        double radius = maxDistance;
        if (nearType == NearType.Search)
            radius = maxDistance; else
        if (nearType == NearType.Start)
            radius = dist1; else
            radius = Tracker.offRouteRadius;

        // Returns the start index of the first segment in track order that falls within the
        // radius, which is not necessarily the nearest segment.
        for (int i = 1; i < points.size(); i++) {
            p1 = Tracker.toTrackPoint(points.get(i));
            dist0 = segmentDistance(touchPoint, p0, p1, radius);
            if (dist0 < radius) {
                return i - 1;
            }
            p0 = p1;
        }
        return -1;
    }

    /**
     * Returns the distance from the touch point to its clamped projection on p0–p1. It gives
     * Double.MAX_VALUE when that distance is NaN, or when the distance is not under radius and the
     * projection is no closer to p1 than p0 is, so a NaN never counts as a match.
     */
    private double segmentDistance(TrackPoint touchPoint, TrackPoint p0, TrackPoint p1, double radius) {
        TrackPoint p2 = projectOnSegment(touchPoint, p0, p1);
        double dist = touchPoint.distanceTo(p2);
        if (Double.isNaN(dist) || !(dist < radius) && !(p2.distanceTo(p1) < p0.distanceTo(p1))) {
            return Double.MAX_VALUE;
        }
        return dist;
    }

    /**
     * Measures only to the two end points and returns the smaller: 300 to the start and 120 to the
     * end gives 120. An empty track, even after loading, gives Double.MAX_VALUE.
     */
    public double distanceToPath(TrackPoint location) {
        ensureLoaded(false);
        double dist1=0, dist2=0;
        if (points.size() == 0)
            return Double.MAX_VALUE;
        AdventurePoint beginPoint = points.get(0);
        AdventurePoint endPoint = points.get(points.size() - 1);
        dist1 = distanceToNode(location, beginPoint);
        dist2 = distanceToNode(location, endPoint);
        if (dist1 < dist2) return dist1;
        return dist2;
    }

    /**
     * A NaN distance becomes Double.MAX_VALUE, so minimum comparisons never pick it.
     */
    public double distanceToNode(TrackPoint location, AdventurePoint ap) {
        TrackPoint p0 = Tracker.toTrackPoint(ap);
        double dist = location.distanceTo(p0);
        return Double.isNaN(dist) ? Double.MAX_VALUE : dist;
    }

    /**
     * The location is first snapped onto the nearest track segment. Distances are then summed from
     * that snapped point to point location_index and on along every later point to the end, and
     * the sum is capped at the stored length. For example, 50 to the point plus later segments of
     * 20 and 30 gives 100; an index outside the track gives 0.
     */
    public long remainingDistance(Location location, int location_index) {
        if (location_index < 0 || location_index >= points.size()) return 0;
        Location loc0 = snapToPath(new TrackPoint(location));
        Location loc1;
        double result = 0;
        for (int i = location_index; i < points.size(); i++) {
            loc1 = points.get(i).getLocation();
            result += loc0.distanceTo(loc1);
            loc0 = loc1;
        }
        if (result > length)
            result = length;
        return (long)result;
    }

    /**
     * Uses the preference icon width and writes the scaled result to the thumbnail file that
     * getCachedPhoto looks for.
     */
    public BitmapDrawable getPhoto(Photo photo) {
        int width = Preferences.getInstance().getIconWidth();
        return makeThumbnail(photo, width, true);
    }

    /**
     * Scales to the given width without touching the thumbnail file.
     */
    public BitmapDrawable getPhoto(Photo photo, int width) {
        return makeThumbnail(photo, width, false);
    }

    /**
     * An empty subregion text yields a single empty string, so callers always get at least one
     * element.
     */
    public String[] getSubRegions() {
        String regions = region.getSubregions();
        return regions.length() == 0
            ? new String[]{ "" }
            : regions.split(",");
    }

    public String getWebPath() {
        return webPath;
    }

    public LoopType getLoopType() {
        return loopType;
    }

    public int getScenicValue() {
        return scenicValue;
    }

    public long getLength() {
        return length;
    }

    public long getAscentTime() {
        return ascentTime;
    }

    public long getDescentTime() {
        return descentTime;
    }

    public String getMarker() {
        return marker;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int getMaxElevation() {
        return maxElevation;
    }

    public int getMinElevation() {
        return minElevation;
    }

    /**
     * Same object as getMapBounds, and null when no bbox could be parsed.
     */
    public org.oscim.core.BoundingBox getBoundingBox() {
        return bounds;
    }

    public GeoBoundingBox getMapBounds() {
        return bounds;
    }

    public boolean hasAdventureFile() {
        return adventureFile(getTnId()).exists();
    }

    /**
     * Removes any existing adventure file, or creates the missing directory, so the download
     * starts from scratch. It then starts a DownloadTask and returns at once; the track is parsed
     * and the listener told only after the task finishes.
     */
    public void downloadAdventure() {
        File f = adventureFile(getTnId());
        if (f.exists()) f.delete(); else
        if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
        DownloadType type = new DownloadType(DownloadType.Type.Adventure,
            AppBase.getAppContext().getString(R.string.label_downloading_adventures),
            f.getAbsolutePath(), tnId, Locale.getDefault().getLanguage());
        // The web path is URL-encoded as a query value; if encoding throws, the raw path is sent.
        String fileName = webPath;
        try {
            fileName = URLEncoder.encode(fileName, "utf-8");
        } catch (Exception e) {}
        new DownloadTask(this, type).execute(Shared.AppConfig.getServerUrl() + String.format("/maps/php/read_adventure.php?name=%s", fileName));
    }

    /**
     * Blocks the calling thread for the whole download. It then reparses the file, rewrites it
     * without the fotos block, moves the photos into the photos file and saves the row.
     */
    public void refreshFromServer() {
        File f = adventureFile(getTnId());
        if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
        Preferences pr = Preferences.getInstance();
        String fileName = webPath;
        try {
            fileName = URLEncoder.encode(fileName, "utf-8");
        } catch (Exception e) {}
        downloadFile(Shared.AppConfig.getServerUrl() + String.format("/maps/php/read_adventure.php?name=%s", fileName),
            f.getAbsolutePath(),
            pr.getConnectionTimeOut(),
            pr.getScriptTimeOut());
        String content = loadJson();
        if (content.length() == 0) {
            // A failed or cut-off download leaves no broken file, so the adventure is fetched again.
            f.delete();
            return;
        }
        // The text returned by loadJson lacks the fotos block, so the adventure file keeps the
        // track data while the photos live in the file read by loadPhotos.
        writeJsonFile(f, content);
        String json = photos.toJsonString();
        writeJsonFile(photosDir(getTnId()), json);
        saveNow();
    }

    /**
     * Does nothing when preferences forbid network use, and returns without writing when the
     * server answers with anything other than 200. Exceptions are swallowed, so a cut-off transfer
     * can leave a partial file that the caller detects through a failed parse.
     */
    private void downloadFile(final String url, final String path, final int connectTimeout, final int readTimeout) {
        Preferences pr = Preferences.getInstance();
        if (!pr.canUseNetwork()) return;
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        int len;
        byte[] data = new byte[2048];
        try {
            URL adv_url = new URL(url);
            connection = WebClient.openConnection(adv_url,
                connectTimeout,
                readTimeout,
                WebClient.ActionType.None);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            input = connection.getInputStream();
            output = new FileOutputStream(path);
            while ((len = input.read(data)) != -1) {
                output.write(data, 0, len);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns early only when it already ran and the activities hold at least one waypoint; with
     * no activities, it reads the file again on every call.
     */
    public void loadPois() {
        // Load pois only once
        if (loaded && getActivities().size() > 0) return;
        loaded = true;
        // The ext_pois file is the one saveJson writes from loadPoisFromServer.
        File f = extPoisFile(getTnId());
        if (!f.exists()) return;
        String json = FileIO.read(f);
        if (json == null || json.length() == 0) return;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject == null) return;
        // All POIs go into the first activity waypoint, which is created empty when there is none.
        // Places get the type prefix CITY_ and pois get POI_, so a place of type village becomes
        // CITY_village.
        Waypoint w = getOrCreatePlaces(this);

        addPois(w,
            "CITY",
            super.getJsonArray(jsonObject, "places"));
        addPois(w,
            "POI",
            super.getJsonArray(jsonObject, "pois"));
    }

    /**
     * An entry that cannot be read as an object ends the loop, so the entries after it are
     * skipped; coordinates are read as y for latitude and x for longitude.
     */
    private void addPois(Waypoint w, String nodeType, JSONArray array) {

        if (array == null || array.length() == 0) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject jso = null;
            try { jso = array.getJSONObject(i); } catch (Exception e) {}
            if (jso == null) return;
            Poi poi = new Poi(super.getDouble(jso, "y"), super.getDouble(jso,"x"));
            poi.setName(super.getString(jso, "name"));
            poi.setType(nodeType + "_" + super.getString(jso, "type"));
            w.getPois().add(poi);
        }
    }

    // Computes the map center from the track when it is not known
    @Override
    public void onLoaded() {
        if (center == null) {
            // Either coordinate being zero counts as unknown. The middle point is found by integer
            // division, so 9 points pick index 4 and 10 points pick index 5.
            if (points.size() > 0 && (centerLat == 0 || centerLon == 0)) {
                int index = points.size() / 2;
                AdventurePoint ap = points.get(index);
                centerLat = ap.getLatitude();
                centerLon = ap.getLongitude();
            }
            // The center stays null when there are neither track points nor stored coordinates,
            // and getCenter then returns null.
            if (centerLat != 0 && centerLon != 0) {
                center = new org.oscim.core.GeoPoint(centerLat, centerLon);
            }
        }
    }

    public void setListener(AdventureListener listener) {
        this.listener = listener;
    }

    /**
     * Called only from DownloadTask's post-execute step.
     */
    private void notifyListener() {
        if (listener != null)
            listener.onChanged(this);
    }

    public interface PoisLoadedListener {
        void onPoisLoaded();
    }

    /**
     * Posts the simplified track as a buffer query. An OK body is stored in the ext_pois file but
     * not parsed here, and the listener runs on success and failure alike, so a caller that wants
     * the POIs must call loadPois afterwards.
     */
    public void loadPoisFromServer(final PoisLoadedListener listener) {
        WebClient req = new WebClient();
        req.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                if (response.getStatus() == WebResponse.StatusCodeType.OK) {
                    saveJson(response.getBody());
                }
                if (listener != null)
                    listener.onPoisLoaded();
            }
        });
        req.setActionType(WebClient.ActionType.Form);
        req.send(Shared.AppConfig.getServerUrl() + "/wms/mobileApps/getPoisOfPath.php", new RequestHeaders(), buildBufferQuery());
    }

    private void saveJson(String json) {
        File f = extPoisFile(getTnId());
        writeJsonFile(f, json);
    }

    public static File extPoisFile(long adventureId) {
        return StoragePaths.getDataFile(adventureId, "ext_pois");
    }

    private static Waypoint getOrCreatePlaces(Adventure ad) {
        Waypoints activities = ad.getActivities();
        Waypoint w;
        if (activities.size() == 0) {
            w = new Waypoint("", "");
            activities.add(w);
        } else w = activities.get(0);
        return w;
    }

    /**
     * Simplifies the track with argument 3 before formatting, so long tracks send fewer
     * coordinates. Each point becomes [lon,lat,alt]: longitude 23.5, latitude 38.123456789 and
     * altitude 512.4 become [23.5,38.123457,512].
     */
    private String buildBufferQuery(){
        TrackPointList tp_simple = TrackSimplifier.simplify(3,getPoints().toTrackPoints());
        String buffer_params="";
        NumberFormat df = createNumberFormat(6, false);
        NumberFormat elf = createNumberFormat(0,true);
        for(TrackPoint point: tp_simple){
            if (buffer_params.length() > 0) buffer_params += ",";
            buffer_params+="["+df.format(point.getLongitude())+","+df.format(point.getLatitude())+","+elf.format(point.getAltitude())+"]";
        }

        // Coordinates keep longitude first, and the body is sent as a form field named data
        // without further encoding here.
        return "data=" + "{\"type\":\"buffer\",\"radius\":0.001," + "\"coordinates\":["+buffer_params+"]}";
    }

    /**
     * Locale.US guarantees a dot as the decimal separator whatever the device locale, and grouping
     * is off so 1234.5 gets no separator. When the flag is true, the minimum fraction digits equal
     * the maximum, which pads with zeros.
     */
    private NumberFormat createNumberFormat(int maximumFractionDigits,boolean minimumFractionDigits){
        NumberFormat lf = NumberFormat.getInstance(Locale.US);
        lf.setGroupingUsed(false);
        lf.setMaximumFractionDigits(maximumFractionDigits);
        if (minimumFractionDigits){lf.setMinimumFractionDigits(maximumFractionDigits);}
        return lf;
    }

    /**
     * The numbers are ActivityType codes from this class (11 Car, 31 Walking, 41 MountainBike, 71
     * GeoForms, 101 Boat and so on), ordered so the given activity's own code, or a closely
     * related one, comes first. Types without a case, such as Unknown or the nature types, get an
     * empty array.
     */
    public static int[] getZoneOrder(ActivityType atype) {
        int[] result;
        switch (atype) {
        case MountainBike:
            result = new int[]{41, 42, 31, 32, 33, 36, 35, 71, 72, 73, 101, 11, 12, 13, 14};
            break;
        case RoadBike:
        case CityBike:
        case FamillyBike:
        case CustomBike:
            result = new int[]{42, 41, 32, 33, 31, 35, 36, 71, 72, 73, 101, 11, 12, 13, 14};
            break;
        case Walking:
            result = new int[]{31, 32, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            break;
        case Hiking:
            result = new int[]{32, 31, 33, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            break;
        case Mountaineering:
        case RockClimbing:
            result = new int[]{33, 32, 31, 35, 36, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            break;
        case Running:
            result = new int[]{36, 35, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            break;
        case MountainRunning:
            result = new int[]{35, 36, 33, 32, 31, 41, 42, 71, 72, 73, 11, 12, 13, 14, 101};
            break;
        case Car:
            result = new int[]{11, 12, 71, 72, 73, 101, 13, 14, 41, 42, 35, 36, 31, 32, 33};
            break;
        case CampingCar:
            result = new int[]{12, 11, 31, 41, 42, 32, 33, 35, 36, 71, 72, 73, 101, 13, 14};
            break;
        case Suv:
            result = new int[]{13, 14, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33};
            break;
        case X4Normal:
        case X4Extreme:
            result = new int[]{14, 13, 11, 12, 71, 72, 73, 101, 41, 42, 35, 36, 31, 32, 33};
            break;
        case GeoForms:
            result = new int[]{71, 72, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            break;
        case Volcanos:
            result = new int[]{72, 71, 73, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            break;
        case Karst:
            result = new int[]{73, 71, 72, 11, 12, 41, 42, 101, 35, 36, 31, 32, 33, 13, 14};
            break;
        case Boat:
        case Sailing:
            result = new int[]{101, 11, 12, 41, 42, 73, 71, 72, 31, 32, 33, 35, 36, 13, 14};
            break;
        default:
            result = new int[0];
            break;
        }
        return result;
    }

    /**
     * Maps the tracking type through fromTracking first, so unmapped tracking types get the Hiking
     * order.
     */
    public static int[] getZoneOrder(TrackingActivity.ActivityType atype) {
        return getZoneOrder(ActivityType.fromTracking(atype));
    }

    /**
     * Sets tnId even when db is null. It loads the row, the photos and, when the adventure file
     * exists, the parsed track, and leaves the connection open for the caller.
     */
    private void loadFromDatabase(SQLiteDatabase db, long tnId) {
        if (tnId == 0) return;
        this.tnId = tnId;
        if (db == null) return;
        // Load basic info
        String query = String.format("SELECT * FROM %s WHERE %s = %s",
            "adventures", "tn_id", this.tnId);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            readFromCursor(cursor);
        }

        cursor.close();
        loadPhotos();
        ensureLoaded(false);
    }

    /**
     * Walks back from nearIndex to the nearest point carrying an arc record, which is where the
     * containing arc starts. The record of point 0, possibly null, is the fallback, and an
     * out-of-range index gives null.
     */
    private AdventureRecord findArcBefore(int nearIndex) {
        if (nearIndex < 0 || nearIndex >= points.size()) return null;
        for (int i = nearIndex; i >= 0; i--) {
            AdventurePoint routepnt = points.get(i);
            AdventureRecord arc = routepnt.getRecord();
            if (arc != null)
                return arc;
        }
        return points.get(0).getRecord();
    }

    /**
     * Finds the first point at or after index that starts an arc. Out-of-range input and a track
     * with no later record both give the last index, which rebuildTrack always gives a record.
     */
    private int nextValidIndex(int index) {
        if (index < 0 || index >= points.size())
            return points.size() - 1;
        for (int i = index; i < points.size(); i++) {
            AdventurePoint routepnt = points.get(i);
            AdventureRecord arc = routepnt.getRecord();
            if (arc != null)
                return i;
        }
        return points.size() - 1;
    }

    /**
     * Column names must match those written by saveToDatabase. The four flag columns are read with
     * getColumnIndex directly and count as true for any non-zero value.
     */
    private void readFromCursor(Cursor cursor) {
        // Read basic info
        activityType = ActivityType.fromCode(getIntColumn(cursor, "type"));
        rowId = getLongColumn(cursor, "_id");
        tnId = getLongColumn(cursor, "tn_id");
        date = getLongColumn(cursor, "date");
        nameGr = getStringColumn(cursor, "name_gr");
        nameEn = getStringColumn(cursor, "name_en");
        descrGr = getStringColumn(cursor, "descr_gr");
        descrEn = getStringColumn(cursor, "descr_en");
        webPath = getStringColumn(cursor, "web_path");
        author = getStringColumn(cursor, "author");
        loopType = LoopType.fromValue(getIntColumn(cursor, "assistance"));
        difficulty = getIntColumn(cursor, "difficulty");
        scenicValue = getIntColumn(cursor, "scenic_value");
        length = getLongColumn(cursor, "length");
        ascentTime = getLongColumn(cursor, "ascent_time");
        descentTime = getLongColumn(cursor, "descent_time");
        marker = getStringColumn(cursor, "marker");
        ascent = getIntColumn(cursor, "ascent");
        descent = getIntColumn(cursor, "descent");
        maxElevation = getIntColumn(cursor, "maxelev");
        minElevation = getIntColumn(cursor, "minelev");
        linkLogo = getStringColumn(cursor, "link_logo");
        linkRef = getStringColumn(cursor, "link_ref");
        connections = getIntColumn(cursor, "connections");
        // The elev_zones, cat_length and bbox values are stored as text and parsed by the same
        // setters the JSON keys use.
        setElevZones(getStringColumn(cursor, "elev_zones"));
        setCatLength(getStringColumn(cursor, "cat_length"));
        setBbox(getStringColumn(cursor, "bbox"));
        region.setSubregionGr(getStringColumn(cursor, "subregion_gr"));
        region.setSubregionEn(getStringColumn(cursor, "subregion_en"));
        favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
        children = cursor.getInt(cursor.getColumnIndex("children")) != 0;
        coast = cursor.getInt(cursor.getColumnIndex("coast")) != 0;
        swim = cursor.getInt(cursor.getColumnIndex("swim")) != 0;

        centerLat = getDoubleColumn(cursor, "center_lat");
        centerLon = getDoubleColumn(cursor, "center_lon");
        if (centerLat != 0 && centerLon != 0) {
            center = new org.oscim.core.GeoPoint(centerLat, centerLon);
        }
        visible = getBooleanColumn(cursor, "visible");
        lastUpdate = getLongColumn(cursor, "last_update");

        // Milestones and photos live in separate files rather than in columns, so they are read
        // after the row.
        loadMilestones();
        loadPhotos();
    }

    public static File adventureFile(long tnId) {
        return StoragePaths.getDataFile(tnId, "adventure");
    }

    private File getMilestonesFile() {
        return StoragePaths.getDataFile(tnId, "millestones");
    }

    /**
     * Missing entries count as false, and only the exact text 1 counts as true.
     */
    private boolean flagAt(String[] arr, int index) {
        if (arr == null || index >= arr.length) return false;
        return arr[index].equals("1");
    }

    /**
     * Lines are joined without separators before parsing. A read error hands whatever was read so
     * far, possibly an empty string, to setMilestones.
     */
    private void loadMilestones() {
        File f = getMilestonesFile();
        if (!f.exists()) return;
        String str = "";
        String line;
        try {
            FileReader reader = new FileReader(f);
            BufferedReader bf = new BufferedReader(reader);
            while ((line = bf.readLine()) != null) {
                str += line;
            }
            bf.close();
            reader.close();
        } catch (Exception e) {
        }
        setMilestones(str);
    }

    /**
     * Deletes the old file first, so an empty list leaves no file and the next load keeps the
     * empty default. The text written is milestones.toString(), which setMilestones reads back.
     */
    private void saveMilestones() {
        File f = getMilestonesFile();
        if (f.exists()) f.delete();
        if (milestones.size() == 0) return;
        if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
        try {
            OutputStream os = new FileOutputStream(f);
            OutputStreamWriter writer = new OutputStreamWriter(os);
            String json = milestones.toString();
            writer.write(json);
            writer.close();
        } catch (Exception ex) {

        }
    }

    private double distanceToSegment(TrackPoint touchPoint, AdventurePoint p0, AdventurePoint p1, double radius) {
        return segmentDistance(touchPoint, Tracker.toTrackPoint(p0), Tracker.toTrackPoint(p1), radius);
    }

    /**
     * Treats latitude and longitude as flat x and y, as projectOnLine does.
     */
    private double dotProduct(TrackPoint left, TrackPoint right) {
        return left.getLatitude() * right.getLatitude() + left.getLongitude() * right.getLongitude();
    }

    private TrackPoint projectOnSegment(TrackPoint touchPoint, TrackPoint p0, TrackPoint p1) {
        return clampToSegment (touchPoint, p0, p1, true);
    }

    /**
     * Include test for points proximity
     */
    private TrackPoint clampToSegment(TrackPoint touchPoint, TrackPoint p0, TrackPoint p1, boolean fullCheck) {
        // Snaps a projection that overshoots the segment to the nearer end, with a tolerance of
        // the segment length plus 2. On a segment 100 long, a projection 150 from p0 becomes p1,
        // and one 150 from p1 becomes p0.
        TrackPoint result = projectOnLine(touchPoint, p0, p1);
        if (fullCheck) {
            double distance = p0.distanceTo(p1) + 2F;
            if (result.distanceTo(p0) > distance) result = p1;
            if (result.distanceTo(p1) > distance) result = p0;
        }
        return result;
    }

    /**
     * Projects onto the infinite line through p0 and p1 in plain degree space: dot/|v| is the
     * projection length, and dividing again by |v| gives the fraction along v. For p0 (0,0), p1
     * (0,2) and touch (1,1): v is (0,2), w is (1,1), dot is 2, the length is 2, the projection is
     * 1 and the result is (0,1). When p0 equals p1, |v| is zero and the result is not finite.
     */
    public TrackPoint projectOnLine(TrackPoint touchPoint, TrackPoint p0, TrackPoint p1) {
        double dx = p1.getLatitude() - p0.getLatitude();
        double dy = p1.getLongitude() - p0.getLongitude();
        TrackPoint v0 = new TrackPoint(dx, dy);
        dx = touchPoint.getLatitude() - p0.getLatitude();
        dy = touchPoint.getLongitude() - p0.getLongitude();
        TrackPoint w = new TrackPoint(dx, dy);
        double dot = dotProduct(v0, w);
        double v0Length = Math.sqrt(v0.getLongitude() * v0.getLongitude() + v0.getLatitude() * v0.getLatitude());
        double wLength = Math.sqrt(w.getLongitude() * w.getLongitude() + w.getLatitude() * w.getLatitude());
        double projection_length = dot / v0Length;
        double lat = p0.getLatitude() + v0.getLatitude() * projection_length / v0Length;
        double lon = projection_length * v0.getLongitude() / v0Length + p0.getLongitude();
        return new TrackPoint(lat, lon);
    }

    /**
     * Locates the specified position on the adventure track
     */
    public NavigationStatus locate(int near_index, final TrackPoint location) {
        // Needs at least two points. A negative near_index is replaced by a Start search within
        // the tracker's near radius, and returns null when nothing is hit.
        if (points.size() < 2) return null;
        if (near_index < 0) {
            near_index = findNearIndex(location, Tracker.nearRadius, NearType.Start);
            if (near_index < 0) return null;
        }
        double a;
        TrackPoint p0, p1;
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        int nearStart = -1;
        double startDistance = Double.MAX_VALUE;
        // When starting from the start or an unknown position, the last segment is left out of the
        // forward scan.
        int index2 = points.size();
        if (near_index <= 0) {
            index2--;
        }
        int i;
        boolean stopped = false;

        p0 = Tracker.toTrackPoint(points.get(0));
        // bestIndex tracks the nearest segment overall, while nearStart records segments within
        // nearRadius. Stopping at a close segment that is farther than the recorded one keeps the
        // earlier close pass, so a later return of the track to the same spot does not win.
        for (i = 1; i < index2; i++) {
            p1 = Tracker.toTrackPoint(points.get(i));
            TrackPoint rp = projectOnSegment(location, p0, p1);
            a = location.distanceTo(rp);
            if (a < bestDistance) {
                bestDistance = a;
                bestIndex = i - 1;
            }
            if (a <= Tracker.nearRadius) {
                // Stop once the track moves away from an already found near segment
                if (nearStart > -1 && startDistance < a) {
                    stopped = true;
                    break;
                }
                nearStart = bestIndex;
                startDistance = bestDistance;
            }
            p0 = p1;
        }
        // Without such a stop, the overall nearest segment is used.
        if (!stopped) {
            nearStart = bestIndex;
            startDistance = bestDistance;
        }
        // A result on the first segment, no result at all, or one beyond the off-route radius
        // triggers a backward scan over all segments. That scan replaces the result only with a
        // strictly nearer segment, and nearStart is then that segment's lower index.
        if (nearStart < 1 || startDistance > Tracker.offRouteRadius) {
            // Search the whole track backwards for a nearer segment
            p0 = Tracker.toTrackPoint(points.get(index2 - 1));
            for (i = index2 - 2; i >= 0; i--) {
                p1 = Tracker.toTrackPoint(points.get(i));
                TrackPoint rp = projectOnSegment(location, p0, p1);
                a = location.distanceTo(rp);
                if (a < startDistance) {
                    startDistance = a;
                    nearStart = i;
                }
                p0 = p1;
            }
        }
        if (nearStart < 0) return null;

        // nearEnd is the next point at or after nearStart+1 that carries an arc record, where the
        // next arc starts, or otherwise the last point.
        int nearEnd = nextValidIndex(nearStart + 1);
        if (nearEnd >= points.size())
            nearEnd = points.size() - 1;

        TrackPoint start = Tracker.toTrackPoint(points.get(nearStart));
        AdventureRecord firstArc = findArcBefore(nearStart);

        // p1 ends the current segment, and prevEnd and end form the segment arriving at that arc
        // boundary. nearEnd is then moved one past the boundary to reach the point after it.
        p1 = Tracker.toTrackPoint(points.get(nearStart+1));
        TrackPoint prevEnd = Tracker.toTrackPoint(points.get(nearEnd-1));
        TrackPoint end = Tracker.toTrackPoint(points.get(nearEnd));
        AdventureRecord lastArc = points.get(nearEnd).getRecord();
        nearEnd++;

        float angle = 0;
        // The turn angle at the boundary is the bearing from end to the following point minus the
        // bearing from prevEnd to end, brought into 0..360. Bearings of 10 then 100 give 90, while
        // 100 then 10 give -90, which becomes 270.
        if (nearEnd < points.size()-1) {
            float ang1 = prevEnd.bearingTo(end);
            angle = end.bearingTo(points.get(nearEnd).getLocation()) - ang1;

            while (angle > 360) angle -= 360;
            while (angle < 0) angle += 360;
            if (angle > 360) angle -= 360;
            if (angle < 0) angle += 360;
        }

        // rp is the position snapped onto the current segment. distance adds the rest of this
        // segment to the segments from p1 up to the boundary point end: 15 to p1 plus segments of
        // 40 and 25 gives 80.
        TrackPoint rp = clampToSegment(location, start, p1, near_index > -1);
        double distance = rp.distanceTo(p1);

        for (i = nearStart+1; i < nearEnd-1; i++) {
            distance += points.get(i).getLocation().distanceTo(points.get(i+1).getLocation());
        }

        // distAfterNext repeats the distance from rp to p1, the next vertex.
        double distAfterNext = rp.distanceTo(p1);
        float angleStart = 0;
        // angleStart is the turn at p1 between the current segment and the following one,
        // normalised the same way as angle.
        if (nearStart+2 < points.size()) {
            angleStart = p1.bearingTo(Tracker.toTrackPoint(points.get(nearStart+2))) - start.bearingTo(p1);

            while (angleStart > 360) angleStart -= 360;
            while (angleStart < 0) angleStart += 360;
            if (angleStart > 360) angleStart -= 360;
            if (angleStart < 0) angleStart += 360;
        }

        // Photos and POIs are looked up near the snapped point rp, not near the raw location.
        return new NavigationStatus(nearStart,
                nearEnd,
                start,
                p1,
                rp,
                startDistance,
                end,
                distAfterNext,
                angleStart,
                distance,
                angle,
                firstArc,
                lastArc,
                photos.findNearestPhoto(rp),
                activities.findNearestPoi(rp)
        );
    }

    /**
     * Distance along the track from the start up to the location at the specified index
     */
    public long distanceToIndex(final Location location, int index) {
        // Sums segment lengths from the first point up to point index-1, then adds the straight
        // distance from that point to the location. Index 3 with segments of 100 and 50 and the
        // location 20 past point 2 gives 170; indices 0 and 1 both measure from the first point,
        // and an out-of-range index gives 0.
        if (index < 0 || index >= points.size()) return 0;
        double result = 0;
        int i;
        Location loc0 = points.get(0).getLocation();
        Location loc1;
        for (i = 1; i < index; i++) {
            loc1 = points.get(i).getLocation();
            result += loc0.distanceTo(loc1);
            loc0 = loc1;
        }
        return (long)(result + loc0.distanceTo(location));
    }

    /**
     * Finds the first arc that starts at or after the specified point
     */
    public AdventureRecord findArcAt(int nearIndex) {
        // Returns the first arc in list order whose lower bound is at or after nearIndex and whose
        // upper bound is not below it, or null when arcs is null or no arc qualifies.
        if (arcs == null) return null;
        for (AdventureRecord arc : arcs)
            if (arc.getLowerBound() >= nearIndex &&
                    nearIndex <= arc.getUpperBound())
                return arc;
        return null;
    }

    /**
     * Projects specified location on adventure track
     */
    public TrackPoint snapToPath(final TrackPoint location) {
        // Loads the local track only when it is empty, and returns the location unchanged if there
        // are still no points. The first point seeds the best distance, then each segment's
        // clamped projection competes, so the result is the nearest point on the polyline.
        if (points.size() == 0)
            ensureLoaded(false);
        if (points.size() == 0) return location;
        TrackPoint first = Tracker.toTrackPoint(points.get(0));
        double dist, best = location.distanceTo(first);
        TrackPoint bestPoint = first;
        for (int i = 1; i < points.size(); i++) {
            TrackPoint next = Tracker.toTrackPoint(points.get(i));
            TrackPoint projected = clampToSegment(location,
                    first,
                    next, true);
            dist = location.distanceTo(projected);
            if (dist < best) {
                best = dist;
                bestPoint = projected;
            }
            first = next;
        }
        return bestPoint;
    }

    /**
     * Makes sure the local track is loaded before the first computation, then reuses the same
     * object.
     */
    public AdventureStatistics getStatistics() {
        if (statistics == null) {
            ensureLoaded(false);
            statistics = new AdventureStatistics(AdventureStatistics.TrackType.fromActivityType(activityType),
                    length, points);
        }
        return statistics;
    }

    public RegionInfo getRegion() {return region;}

    public boolean getFavorite() {
        return favorite;
    }

    public int getFavoriteIcon() {
        return favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off;
    }

    /**
     * Works in three stages, cheapest first. A box test against the bounds grown by distance
     * rejects early, and any milestone within distance accepts. Otherwise only the first and last
     * track points are measured after loading, and fewer than two points means not near.
     */
    public boolean isNear(TrackPoint location, double distance) {
        if (bounds != null) {
            GeoBoundingBox area = bounds.expandByMeters(distance);
            if (!area.contains(location)) return false;
        }
        WaypointList milestones = getMilestones();
        for (AdventurePoint milestone : milestones) {
            if (milestone.distanceTo(location) <= distance)
                return true;
        }
        ensureLoaded(false);
        if (points.size() < 2) return false;
        return points.get(0).distanceTo(location) <= distance ||
                points.get(points.size() - 1).distanceTo(location) <= distance;
    }

    /**
     * Levels 1 to 4 each have their own colour; level 5 and any out-of-range level share the last
     * one.
     */
    public int getDifficultyColor() {
        int level = getDifficulty();
        return level == 1 ? 0xFF00A651 :
                level == 2 ? 0xFF00AEEF :
                level == 3 ? 0xFFA54686 :
                level == 4 ? 0xFFF58220 : 0xFFED1C24;
    }
    public int getDifficulty() {return difficulty;}
    public DifficultyType getDifficultyType() {return DifficultyType.fromLevel(difficulty);}

    /**
     * Computes the center on demand, so it is non-null only once track points or stored
     * coordinates exist.
     */
    public org.oscim.core.GeoPoint getCenter() { onLoaded(); return center; }
    public WaypointList getPoints() { return points; }
    public AdventurePoint getFirstPoint() {
        return points != null && points.size() != 0 ? points.get(0) : null;
    }
    public AdventurePoint getLastPoint() {
        return points != null && points.size() != 0 ? points.get(points.size() - 1) : null;
    }
    /**
     * Builds a new list on each call; an unloaded track gives an empty list.
     */
    public ArrayList<org.oscim.core.GeoPoint> getCoordinates() {
        ArrayList<org.oscim.core.GeoPoint> result = new ArrayList<>();
        for (AdventurePoint point: points) {
            result.add(point.toGeoPoint());
        }
        return result;
    }
    public AdventureRecordList getArcs() { return arcs; }
    public PhotoList getPhotos() { return photos; }
    public long getRowId() { return rowId; }
    public long getTnId() { return tnId; }
    public ActivityType getActivityType() { return activityType; }
    public String getAuthor() { return author; }
    /**
     * Returns the name without its numeric prefix; see getLocalizedName.
     */
    public String getName() { return getLocalizedName(false); }
    public String getDescription() { return super.resolve(descrGr, descrEn, descrFr); }
    public Waypoints getActivities() { return activities; }
    public WaypointList getMilestones() { return milestones; }
    public DistanceType getDistanceType() { return DistanceType.fromMeters(length); }

    /**
     * Builds the HTML in three passes over the localized detail text. Legend image paths become
     * base64 data URIs, {poi_...} tokens become inline img tags, and trail sign tags are replaced
     * by their image HTML, before HelpLoader.loadHelp processes the result. Each pass replaces the
     * match it found, so its search restarts from the beginning until no match remains.
     */
    public String getHtmlDescription(Resources resources) {
        String localDetail = super.resolve(detailGr, detailEn, detailFr);
        int n1, n2;
        String s;
        // A legend path with no .png after it stops this pass and leaves any later paths as they
        // are.
        while ((n1 = localDetail.indexOf("file:///android_asset/legend/")) >= 0) {
            if ((n2 = localDetail.indexOf(".png", n1)) < 0) break;
            localDetail = embedLegendIcon(resources, localDetail, n1, n2);
        }
        // Convert icons
        while ((n1 = localDetail.indexOf("{poi_")) >= 0) {
            if ((n2 = localDetail.indexOf("}", n1)) < 0) break;
            localDetail = embedPoiIcon(resources, localDetail, n1, n2);
        }
        // Replace trail sign tags
        s = localDetail.toLowerCase(Locale.getDefault());
        // Tags are searched in a lower-cased copy kept in step with the real text. Any spelling in
        // the text therefore matches a lower-case tag, while the inserted HTML keeps its own case.
        for (TrailSign sign: TrailSigns.getSigns()) {
            String tag = sign.getTag();
            String html = sign.getImageHtml();
            while ((n1 = s.indexOf(tag)) > -1) {
                localDetail = localDetail.substring(0, n1) + html + localDetail.substring(n1 + tag.length());
                s = s.substring(0, n1) + html + s.substring(n1 + tag.length());
            }
        }
        return HelpLoader.loadHelp(localDetail);
    }

    /**
     * n1 is the opening brace and n2 the closing one, so {poi_bench} gives the name poi_bench.
     * When ThemeCatalog.find returns null, the bitmap comes from the drawable ic_pois_poi_bench,
     * and a name with no such drawable makes getDrawable throw. The whole token, braces included,
     * is replaced by an img tag holding the PNG as base64.
     */
    private String embedPoiIcon(Resources resources, String str, int n1, int n2) {
        String first = str.substring(0, n1);
        String last = str.substring(n2+1);
        String icName = str.substring(n1+1, n2);
        Bitmap bitmap = null;
        String s;
        if (ThemeCatalog.find(icName) == null) {
            BitmapDrawable draw = (BitmapDrawable) resources.getDrawable(resources.getIdentifier("ic_pois_" + icName,
                    "drawable",
                    AppBase.getAppContext().getPackageName()));
            bitmap = draw.getBitmap();
        } else {
            bitmap = SvgBitmap.loadBitmap(icName, SvgBitmap.ViewType.Small);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        s = "<img class=\"inlineImg\" src=\"data:image/png;base64," + Base64.encodeToString(b, Base64.DEFAULT) + "\"/>";
        return first + s + last;
    }

    private String embedLegendIcon(Resources resources, String str, int n1, int n2) {
        String first = str.substring(0, n1);
        String last = str.substring(n2+4);
        String icName = str.substring(n1+1, n2);
        String theme_icon = icName.substring(icName.lastIndexOf("/")+1);
        Bitmap bitmap = null;
        String s;
        if (ThemeCatalog.find(theme_icon) != null) {
        }
        if (bitmap == null) {
            BitmapDrawable draw = (BitmapDrawable) resources.getDrawable(resources.getIdentifier("ic_pois_" + theme_icon.toLowerCase(),
                    "drawable",
                    AppBase.getAppContext().getPackageName()));
            bitmap = draw.getBitmap();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();

        s = "data:image/png;base64," + Base64.encodeToString(b, Base64.DEFAULT);
        return first + s + last;
    }

    /**
     * Replaces the list by parsing the same text format that saveMilestones writes.
     */
    @JsonMethod(key="millestones")
    public void setMilestones(String json) {
        milestones = new WaypointList(json);
    }

    /**
     * Downloads the adventure file on an AsyncTask thread. download runs in doInBackground and
     * parses the finished file there through ensureLoaded; onPostExecute then notifies the
     * adventure's listener on the main thread.
     */
    private class DownloadTask extends AsyncTask {

        private Adventure adventure;
        private int connectTimeout, readTimeout;
        private DownloadType dt;

        /**
         * Timeouts are read from preferences once, when the task is created.
         */
        public DownloadTask(Adventure adv, DownloadType dt) {
            this.adventure = adv;
            this.dt = dt;

            Preferences pr = Preferences.getInstance();
            this.connectTimeout = pr.getConnectionTimeOut();
            this.readTimeout = pr.getScriptTimeOut();
        }

        protected Void download(String... Url) {

            FileOutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection = null;
            int len;
            byte[] data = new byte[2048];
            boolean completed = false;

            try {
                URL adv_url = new URL(Url[0]);
                connection = WebClient.openConnection(adv_url,
                        connectTimeout,
                        readTimeout,
                        WebClient.ActionType.None);
                connection.connect();
                // A non-200 answer returns before the output file is opened, so nothing is written
                // and completed stays false.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The content length is -1 when the server does not give it, and progress is then
                // not published. Reading 512 of 2048 bytes publishes 25.
                int len_total = connection.getContentLength();
                long read = 0;
                input = connection.getInputStream();
                output = new FileOutputStream(dt.filePath);
                while ((len = input.read(data)) != -1) {

                    // A cancelled task returns with completed still false, so the finally block
                    // deletes the partial file.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    read += len;
                    if (len_total > 0) {
                    publishProgress((int) ((read * 100) / len_total));
                    }
                    output.write(data, 0, len);
                }
                completed = true;
            } catch (Exception e) {
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
                // Any failure leaves completed false and removes the file, so hasAdventureFile
                // never sees a partial download from this task.
                if (!completed)
                    new File(dt.filePath).delete();
            }
            // Parsing happens here, still off the main thread, so onPostExecute only has to
            // notify.
            if (completed)
                adventure.ensureLoaded(false);
            return null;
        }

        protected void onDownloaded(Void unused) {
            notifyListener();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Only the first URL argument is used.
            return download((String) objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloaded((Void)o);
        }
    }

    /**
     * Without the number, only the text after the first colon is kept, so "12: Gorge trail"
     * becomes " Gorge trail" with its leading space. A colon at position 0, or no colon at all,
     * leaves the name whole.
     */
    public String getLocalizedName(boolean withNumber) {
        String result = super.resolve(nameGr, nameEn, nameFr);
        if (!withNumber) {
            int i1 = result.indexOf(":");
            if (i1 > 0) {
                result = result.substring(i1 + 1);
            }
        }
        return result;
    }

    public interface AdventureListener {
        void onChanged(Adventure ad);
    }

    public enum NearType {
        None,
        Start,
        Search
    }

    /**
     * Ranges are given in km and stored in meters, with each upper bound one meter past its limit.
     * Neighbouring ranges therefore share their boundaries, and fromMeters, which scans in
     * declaration order, picks the lower type: 5000 m and 5001 m are Type1, and 5002 m is Type2.
     */
    public enum DistanceType {
        Type1(0, 5, R.string.label_distance_type_1),
        Type2(5, 10, R.string.label_distance_type_2),
        Type3(10, 25, R.string.label_distance_type_3),
        Type4(25, 50, R.string.label_distance_type_4),
        Type5(50, 100, R.string.label_distance_type_5),
        Type6(100, 10000000, R.string.label_distance_type_6);

        private long minMeters;
        private long maxMeters;
        private int labelRes;

        DistanceType(int minKm, int maxKm, int labelRes) {
            this.minMeters = minKm * 1000;
            this.maxMeters = maxKm * 1000 + 1;
            this.labelRes = labelRes;
        }

        /**
         * A length that matches no range falls back to Type1.
         */
        public static DistanceType fromMeters(long dist) {
            for (DistanceType value: DistanceType.values()) {
                if (dist <= value.maxMeters && dist >= value.minMeters) return value;
            }
            return DistanceType.Type1;
        }

        public int getLabelRes() { return labelRes; }
    }

    public enum DifficultyType {
        Easy(1, R.string.label_difficulty_easy),
        Moderate(2, R.string.label_difficulty_moderate),
        Difficult(3, R.string.label_difficulty_difficult),
        VeryDifficult(4, R.string.label_difficulty_very_difficult),
        Experts(5, R.string.label_difficulty_experts);

        private int level;
        private int labelRes;

        DifficultyType(int level, int labelRes) {
            this.level = level;
            this.labelRes = labelRes;
        }

        /**
         * Unknown levels fall back to Easy.
         */
        public static DifficultyType fromLevel(int level) {
            for (DifficultyType value: DifficultyType.values()) {
                if (value.level == level) return value;
            }
            return Easy;
        }

        public int getLabelRes() { return labelRes; }
    }

    /**
     * value is the number stored in the assistance column. Each type has a normal icon and a dark
     * icon, and No uses the same icon for both.
     */
    public enum LoopType {
        No(0, R.drawable.ic_path_return_no, R.drawable.ic_path_return_no, R.string.label_assistance_no),
        OneWay(1, R.drawable.ic_path_return_oneway, R.drawable.ic_path_return_oneway_dark, R.string.label_assistance_oneway),
        Loop(2, R.drawable.ic_path_return_loop, R.drawable.ic_path_return_loop_dark, R.string.label_assistance_loop),
        Bus(3, R.drawable.ic_path_return_bus, R.drawable.ic_path_return_bus_dark, R.string.label_assistance_bus),
        Boat(4, R.drawable.ic_path_return_boat, R.drawable.ic_path_return_boat_dark, R.string.label_assistance_boat);

        private int value;
        private int iconRes;
        private int darkIconRes;
        private int labelRes;

        LoopType(int value, int iconRes, int darkIconRes, int labelRes) {
            this.value = value;
            this.iconRes = iconRes;
            this.darkIconRes = darkIconRes;
            this.labelRes = labelRes;
        }

        /**
         * Unknown values map to No, whereas a new Adventure starts as OneWay.
         */
        public static LoopType fromValue(int value) {
            for (LoopType val: LoopType.values()) {
                if (val.getValue() == value) return val;
            }
            return No;
        }

        public int getValue() { return value; }
        public int getDarkIconRes() { return darkIconRes; }
        public int getIconRes() { return iconRes; }
        public int getLabelRes() { return labelRes; }
    }

    /**
     * code is the number stored in the type column and listed by getZoneOrder; factor and maxSpeed
     * are only passed on through their getters here.
     */
    public enum ActivityType {
        Unknown(0, R.string.adventure_unknown, 1.0, 50),
        Car(11, R.string.adventure_scenic, 2, 250),
        CampingCar(12, R.string.adventure_gourmet, 1.5, 180),
        Suv(13, R.string.adventure_suv, 1.8, 240),
        X4Normal(14, R.string.adventure_4x4, 1.5, 200),
        X4Extreme(15, R.string.adventure_4x4_extreme, 1.2, 180),
        Walking(31, R.string.adventure_walking, 1.0, 15),
        Hiking(32, R.string.adventure_hiking, 1.0, 10),
        Mountaineering(33, R.string.adventure_mountaineering, 1.0, 8),
        RockClimbing(34, R.string.adventure_rock_climbing, 1.0, 6),
        Running(35, R.string.adventure_running, 1.2, 25),
        MountainRunning(36, R.string.adventure_mountain_running, 1.1, 20),
        MountainBike(41, R.string.adventure_mountain_bike, 1.2, 50),
        RoadBike(42, R.string.adventure_road_bike, 1.2, 80),
        CityBike(43, R.string.adventure_city_bike, 1.2, 60),
        FamillyBike(44, R.string.adventure_family_bike, 1.2, 50),
        CustomBike(45, R.string.adventure_custom_bike, 1.2, 50),
        GeoForms(71, R.string.adventure_geoforms, 1.2, 120),
        Volcanos(72, R.string.adventure_volcanos, 1.2, 120),
        Karst(73, R.string.adventure_karts, 1.2, 120),
        Nature(91, R.string.adventure_nature, 1, 10),
        Birds(92, R.string.adventure_birds, 1, 10),
        Mammals(93, R.string.adventure_mammals, 1, 10),
        Reptiles(94, R.string.adventure_reptiles, 1, 10),
        Flora(95, R.string.adventure_flora, 1, 10),
        Boat(101, R.string.adventure_boat, 1, 100),
        Sailing(102, R.string.adventure_sailing, 1, 100);

        private int code;
        private int labelRes;
        private double factor;
        private float maxSpeed;

        ActivityType(int code, int labelRes, double factor, float maxSpeed) {
            this.code = code;
            this.labelRes = labelRes;
            this.factor = factor;
            this.maxSpeed = maxSpeed;
        }
        /**
         * Unknown codes map to Unknown.
         */
        public static ActivityType fromCode(int code) {
            for (ActivityType value : ActivityType.values()) {
                if (value.getCode() == code) return value;
            }
            return ActivityType.Unknown;
        }

        /**
         * Several tracking types collapse onto one adventure type, for example OffRoad becomes
         * X4Normal and Bike becomes RoadBike, and any unlisted type becomes Hiking.
         */
        public static ActivityType fromTracking(TrackingActivity.ActivityType tracking) {
            switch (tracking) {
                case Car: return ActivityType.Car;
                case Suv: return ActivityType.Suv;
                case OffRoad: return ActivityType.X4Normal;
                case Walk: return ActivityType.Walking;
                case Hike: return ActivityType.Hiking;
                case Mountain: return ActivityType.Mountaineering;
                case Bike: return ActivityType.RoadBike;
                case MountainBike: return ActivityType.MountainBike;
                case MountainRunning: return ActivityType.MountainRunning;
                case Running: return ActivityType.Running;
                default: return ActivityType.Hiking;
            }
        }

        /**
         * Running types do not count as on foot; isRunning covers them.
         */
        public static boolean isOnFoot(ActivityType atype) {
            switch (atype) {
                case Walking:
                case Hiking:
                case Mountaineering:
                case RockClimbing:
                    return true;
                default: return false;
            }
        }

        public int getCode() { return code; }

        public double getFactor() {
            return factor;
        }

        public float getMaxSpeed() {
            return maxSpeed;
        }

        public boolean isOnFoot() {
            return isOnFoot(this);
        }

        public static boolean isRunning(ActivityType atype) {
            switch (atype) {
                case Running:
                case MountainRunning:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isRunning() {
            return isRunning(this);
        }
    }

    public enum SortType {
        Region(0),
        Difficulty(1),
        Distance(2);

        private int value;
        SortType(int value) { this.value = value; }

        public int getValue() { return value; }
        /**
         * Unknown values fall back to Region.
         */
        public static SortType fromValue(int value) {
            for (SortType sort: SortType.values()) {
                if (sort.getValue() == value) return sort;
            }
            return Region;
        }
    }

    /**
     * Constructs a reversed copy of this adventure
     */
    public Adventure reversedCopy() {
        // Reloads the local track and photos first, then copies the plain fields into a new
        // object. If that copy gives null, this adventure itself is returned, not a reversed one;
        // the photo list object is shared by both.
        reloadLocal();
        Adventure result = (Adventure)super.copyFieldsTo(new Adventure());
        if (result == null) return this;
        result.photos = photos;
        result.cloned = true;
        int i;
        AdventureRecord r1;
        AdventureRecord rec2;
        WaypointList newPoints = result.getPoints();
        newPoints.clear();
        AdventurePoint ap;
        i = points.size() - 1;
        // Reading points.get(i) here needs a non-empty track.
        double maxDist = points.get(i).getDistance();
        int maxIndex = i + 2;
        while (i >= 0) {
            ap = points.get(i).copy();
            // Points are taken from last to first, and each distance is mirrored against the last
            // point's value: distances 0, 40 and 100 become 0, 60 and 100 in the new order.
            ap.setDistance(Math.abs(ap.getDistance() - maxDist));
            newPoints.add(ap);
            i--;
        }

        AdventureRecordList newArcs = result.getArcs();
        newArcs.clear();
        i = arcs.size() - 1;
        while (i >= 0) {
            rec2 = arcs.get(i);
            r1 = rec2.copy();
            r1.setReversed(true);
            // Arc bounds are mirrored against size+1 and swapped. With 10 points maxIndex is 11,
            // so an arc 1..4 becomes 7..10 and is marked reversed.
            r1.setLowerBound(Math.abs(rec2.getUpperBound() - maxIndex));
            r1.setUpperBound(Math.abs(rec2.getLowerBound() - maxIndex));
            newArcs.add(r1);
            i--;
        }

        // rebuildTrack on the copy links the mirrored arcs to the reversed points.
        result.rebuildTrack();
        return result;
    }

    /**
     * Derives per-point data once the raw track, arcs and nodes are loaded. Node corine codes go
     * to the point at their one-based arrId, and each point's distance becomes the Vincenty
     * distance from the previous point, with NaN becoming 0 and the first point keeping its own
     * value. Each arc's category, track type and per-point corine code are then written to the
     * points it covers.
     */
    public void rebuildTrack() {
        arcs.reindex();
        for (NodeInfo node : nodes) {
            int index = node.getArrId() - 1;
            if (index < 0 || index >= points.size()) continue;
            points.get(index).setNodeCorine(node.getNodeCorine());
        }
        // Filling forward makes a run of zero times after a timed point copy that time; zeros at
        // the very start stay zero.
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).getTime() == 0)
                points.get(i).setTime(points.get(i-1).getTime());
        }

        double elev0=Double.MAX_VALUE;
        double elev1=Double.MIN_VALUE;
        double delta;
        org.oscim.core.GeoPoint prevLoc = null;
        for (AdventurePoint point : points) {
            if (point.getAltitude() < elev0) {
                elev0 = point.getAltitude();
            }
            if (point.getAltitude() > elev1) {
                elev1 = point.getAltitude();
            }
            if (prevLoc != null) {
                delta = point.toGeoPoint().vincentyDistance(prevLoc);
                if (Double.isNaN(delta)) delta = 0;
                point.setDistance(delta);
            }

            prevLoc = point.toGeoPoint();
        }
        WaypointList pl = this.getPoints();

        // Arc bounds are one-based, so lowerBound-1 is the point that carries the record and marks
        // the arc start for findArcBefore and nextValidIndex. An arc starting at the first point
        // is enabled, and one starting at the last point is active.
        for (AdventureRecord rec: this.getArcs()) {
            int lowerBound = rec.getLowerBound() - 1;
            if (lowerBound < 0 || lowerBound >= pl.size()) continue;
            if (lowerBound == 0) {
                rec.setEnabled(true);
            }
            if (lowerBound == pl.size() - 1) {
                rec.setActive(true);
            }
            pl.get(lowerBound).setRecord(rec);

            String[] codes = rec.getCorineCodes();
            // i runs from the arc's zero-based start to its one-based upper bound minus one, which
            // covers every point of the arc. Codes are indexed from the arc start, and an index
            // past the track or a missing or non-numeric code is skipped for that point only.
            for (int i = lowerBound; i < rec.getUpperBound(); i++) {
                try {
                    points.get(i).setCategory(rec.getCategory());
                    points.get(i).setTrackType(TrackType.TrackTypeEnum.fromCode(rec.getCategory()));
                } catch (Exception e) {
                }

                try {
                    if (codes.length > 0)
                        points.get(i).setArc(Integer.parseInt(codes[i-lowerBound]));
                } catch (Exception e) {}
            }
        }

        // Makes sure the last point carries a record, an active empty one if no arc starts there,
        // so forward searches for the next arc start always end on a record.
        if (points.size() != 0) {
            AdventurePoint ap = points.get(points.size() - 1);
            if (ap.getRecord() == null) {
                AdventureRecord rec = new AdventureRecord();
                rec.setActive(true);
                ap.setRecord(rec);
            }
        }
    }

    /**
     * Without a local file and with download false, nothing happens. With download true, a
     * background download starts, the immediate loadJson finds no file yet, and DownloadTask
     * parses the track once the file is complete. When a file is present, it is reparsed on every
     * call.
     */
    public void ensureLoaded(boolean download) {
        boolean b = hasAdventureFile();
        if (!b & !download) return;
        if (!b) downloadAdventure();
        loadJson();
    }

    private String loadJson() {
        File f = adventureFile(getTnId());
        return loadFromJson(f);
    }

    /**
     * Load and parse json file
     */
    public String loadFromJson(File f) {
        // Returns the JSON text without fotos, or an empty string when the file does not parse,
        // which refreshFromServer treats as a failed download. When the services check accepts the
        // JSON, the text is returned unchanged and no field is loaded.
        JSONObject json = parseJson(FileIO.read(f));
        if (json == null) return "";

        // Check file content
        if (AppBase.getInstance().getServices().isAvailable(this, json))
            return json.toString();

        region = new RegionInfo(super.getJsonObject(json, "header"));
        extent = new Extent(super.getJsonObject(json, "extent"));
        // Now load detailed info from adventure file
        detailGr = super.getNestedText(json, "detail_gr");
        detailEn = super.getNestedText(json, "detail_en");
        detailFr = super.getNestedText(json, "detail_fr");

        JSONObject obj = super.getJsonObject(json, "fotos");
        // A file without fotos keeps the current photo list.
        if (obj != null) photos = new PhotoList(obj);

        activities = new Waypoints(super.getJsonObject(json, "activities"));
        // The activities are new, so the POIs of the path are added to them again.
        loaded = false;
        loadPois();
        // Load track
        JSONObject block = super.getJsonObject(json, "data");
        // Track, arcs and nodes all come from the data block; rebuildTrack has to run after all
        // three are set because it cross-links them.
        points = new WaypointList(super.getJsonObject(block, "coor"));
        arcs = new AdventureRecordList(super.getJsonObject(block, "arcs"));
        nodes = new NodeInfoList(super.getJsonObject(block, "nodes"));

        // Removing fotos before returning keeps the photos out of the text that refreshFromServer
        // writes back.
        json.remove("fotos");
        rebuildTrack();

        return json.toString();
    }

    public void writeJsonFile(File f, String json) {
        FileIO.write(f, json);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Reloads only with local files
     */
    public void reloadLocal() {
        // Never downloads. Photos are reread because loadFromJson replaces them only when the file
        // has a fotos block.
        ensureLoaded(false);
        loadPhotos();
    }

    /**
     * Returns the path that FileIO reads and writes as one JSON document: loadPhotos reads it and
     * refreshFromServer writes it.
     */
    public static File photosDir(long tnId) {
        return StoragePaths.getDataFile(tnId, "photos");
    }

    /**
     * _t names the thumbnail written by makeThumbnail, and _p the full photo it reads.
     */
    public static File photoFile(Photo photo, boolean thumb) {
        return StoragePaths.getPhotoFile(photo.getKey() + (thumb ? "_t" : "_p"));
    }

    /**
     * Keeps the current list when the photos file does not parse.
     */
    public void loadPhotos() {
        // Load gallery info
        JSONObject foto_json = parseJson(FileIO.read(photosDir(getTnId())));
        if (foto_json != null) photos = new PhotoList(foto_json);
    }

    /**
     * Loads photo drawables and optionally saves it in the cache
     */
    private BitmapDrawable makeThumbnail(Photo photo, int width, boolean cache) {
        // Fits the full photo into a width-by-width square while keeping its aspect, with integer
        // division: 800x600 at width 200 becomes 200x150, and 600x800 becomes 150x200. An empty,
        // unreadable or undecodable photo returns null. With cache set, the scaled image is
        // written as JPEG to the thumbnail file, and write errors are ignored.
        int targetWidth = width;
        int targetHeight = width;
        byte[] buffer;
        buffer = CacheEntry.readContent(photoFile(photo, false));
        if (buffer == null || buffer.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        if (bitmap == null) return null;
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        if (realWidth != realHeight) {
            if (realWidth > realHeight) {
                targetHeight = realHeight * width / realWidth;
            } else {
                targetWidth = realWidth * width / realHeight;
            }
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
        if (cache) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] img_buf = bos.toByteArray();
            File f = photoFile(photo, true);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(img_buf, 0, img_buf.length);
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Reads #-separated flags in the order children, coast, swim, so 1#0#1 sets children and swim.
     * Null keeps the old flags, and missing positions become false.
     */
    @JsonMethod(key="region")
    public void setRegion(String flags) {
        if (flags == null) return;
        String[] values = flags.split("#");
        children = flagAt(values, 0);
        coast = flagAt(values, 1);
        swim = flagAt(values, 2);
    }

    /**
     * Takes the text inside the first parentheses as two comma-separated latitude/longitude pairs
     * and sorts them into minimums and maximums. (38.1 23.5,38.4 23.9) gives longitudes 23.5..23.9
     * and latitudes 38.1..38.4, with the smaller latitude passed in the latTop position. Text
     * without parentheses or with fewer than two pairs keeps the old bounds but still replaces
     * bboxText, and empty text clears both.
     */
    @JsonMethod(key="bbox")
    public void setBbox(String data) {
        if (TextUtils.isEmpty(data)) {
            bboxText = "";
            bounds = null;
            return;
        }
        bboxText = data;
        int n0 = data.indexOf("(");
        if (n0 < 0) return;
        data = data.substring(n0+1);
        n0 = data.indexOf(")");
        if (n0 < 0) return;
        data = data.substring(0, n0);
        String[] pairs = data.split(",");
        if (pairs.length < 2) return;

        Coordinate leftTop = new Coordinate(pairs[0]);
        Coordinate rightBottom = new Coordinate(pairs[1]);
        double longLeft    = leftTop.longitude < rightBottom.longitude ? leftTop.longitude : rightBottom.longitude;
        double latTop      = leftTop.latitude < rightBottom.latitude ? leftTop.latitude : rightBottom.latitude;
        double longRight   = rightBottom.longitude > leftTop.longitude ? rightBottom.longitude : leftTop.longitude;
        double latBottom   = rightBottom.latitude > leftTop.latitude ? rightBottom.latitude : leftTop.latitude;
        bounds = new GeoBoundingBox(longLeft, latTop, longRight, latBottom);
    }
    private class Coordinate {
        public double latitude;
        public double longitude;

        /**
         * Text before the first space is the latitude and the rest the longitude. No space leaves
         * both at 0, and unparsable numbers become 0.
         */
        public Coordinate(String point) {
            int index = point.indexOf(" ");
            if (index < 0) return;
            latitude = parse(point.substring(0, index));
            longitude = parse(point.substring(index + 1));
        }

        private double parse(String str) {
            double d = 0;
            try { d = Double.parseDouble(str); } catch (Exception e) {}
            return d;
        }
    }

    @JsonMethod(key="cat_length")
    public void setCatLength(String cat_length) {
        catLength = new CategoryLengths(cat_length);
    }

    /**
     * Empty text keeps the current zones, and entries that are not integers stay 0, so 3#x#5 gives
     * {3, 0, 5}.
     */
    @JsonMethod(key="elev_zones")
    public void setElevZones(String elev_zones) {
        if (TextUtils.isEmpty(elev_zones)) return;
        String[] zones = elev_zones.split("#");
        elevZones = new int[zones.length];
        for (int i = 0; i < zones.length; i++) {
            try {
                elevZones[i] = Integer.parseInt(zones[i]);
            } catch (Exception e) {}
        }
    }

    /**
     * Reverses setElevZones: {3, 0, 5} becomes 3#0#5, and an empty array becomes an empty string.
     */
    private String joinElevZones() {
        String res = "";
        for (int elevZone: elevZones)
            res+=elevZone+"#";
        return res.length() > 0 ? res.substring(0, res.length()-1) : res;
    }

    /**
     * Does nothing when tnId is 0, and runs onLoaded first so a center derived from the track is
     * stored. A new row is inserted and its id kept when rowId is 0; otherwise the row with that
     * _id is updated. Exceptions are retried for up to five attempts, 100 ms apart, then dropped,
     * and the milestones are saved to their file either way.
     */
    public void saveToDatabase(SQLiteDatabase db, long updateTime) {
        if (tnId == 0) return;
        onLoaded();
        if (catLength == null) catLength = new CategoryLengths();
        ContentValues values = new ContentValues();
        lastUpdate = updateTime;
        values.put("tn_id",             tnId);
        values.put("type",              activityType.getCode());
        values.put("date",              date);
        values.put("name_gr",           nameGr);
        values.put("name_en",           nameEn);
        values.put("descr_gr",          descrGr);
        values.put("descr_en",          descrEn);
        values.put("web_path",          webPath);
        values.put("author",            author);
        values.put("assistance",        loopType.getValue());
        values.put("difficulty",        difficulty);
        values.put("scenic_value",      scenicValue);
        values.put("length",            length);
        values.put("ascent_time",       ascentTime);
        values.put("descent_time",      descentTime);
        values.put("marker",            marker);
        values.put("ascent",            ascent);
        values.put("descent",           descent);
        values.put("maxelev",           maxElevation);
        values.put("minelev",           minElevation);
        values.put("link_logo",         linkLogo);
        values.put("link_ref",          linkRef);
        values.put("connections",       connections);
        values.put("elev_zones",        joinElevZones());
        values.put("cat_length",        catLength.toString());
        values.put("bbox",              bboxText);
        values.put("center_lat",        centerLat);
        values.put("center_lon",        centerLon);
        values.put("visible",      visible);
        values.put("last_update",  lastUpdate);
        values.put("photo_update", 0);
        values.put("subregion_gr", region.getSubregionGr());
        values.put("subregion_en", region.getSubregionEn());
        values.put("favorite",     favorite ? 1 : 0);
        values.put("children",     children ? 1 : 0);
        values.put("coast",        coast ? 1 : 0);
        values.put("swim",         swim ? 1 : 0);
        values.put("app_type",     AppBase.getAppInfo().getAppType().getId());
        values.put("app_id",       Shared.AppConfig.getUniqueId());
        int attempt = 0;
        do {
            try {
                if (rowId == 0) {
                    rowId = db.insert("adventures", null, values);
                } else {
                    db.update("adventures", values, "_id="+rowId, null);
                }
                break;
            } catch (Exception e) {
                try { Thread.sleep(100); } catch (InterruptedException ex) {}
            }
        } while (++attempt < 5);

        saveMilestones();
    }

    /**
     * performLoad chooses the file. When true, the method looks for the thumbnail and builds and
     * caches one through getPhoto if it is missing. When false, it looks only at the full photo
     * file and returns null if that is absent. An empty or unreadable file gives null.
     */
    public BitmapDrawable getCachedPhoto(Photo aPhoto, boolean performLoad) {
        if (aPhoto == null) return null;
        File f = photoFile(aPhoto, performLoad);
        if (!f.exists()) {
            return performLoad ? getPhoto(aPhoto) : null;
        }
        byte[] buffer = CacheEntry.readContent(f);
        if (buffer == null || buffer.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        return new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
    }

    /**
     * Opens its own writable connection, stamps the row with the current time in seconds, and
     * closes the connection; nothing is saved when no database is returned.
     */
    public void saveNow() {
        SQLiteDatabase db = Databases.adventuresWritable();
        if (db != null) {
            long time = (new Date()).getTime() / 1000L;
            saveToDatabase(db, time);
            db.close();
        }
    }

}

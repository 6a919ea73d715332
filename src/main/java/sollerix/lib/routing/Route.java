/*
 * Models a computed route and stores it in the routes and routepoints tables of the adventures
 * database. A Route is built from a server summary string, a database row or an id. It gets its
 * points from parseResponse, through a RouteParser created for it, or from addPoint.
 * saveWithProgress writes it back, inserting on the first save and updating afterwards. Visibility
 * is shared across rows: saving or toggling a visible route clears the flag on the other rows
 * first. The static current field, when set, takes precedence over the database in findVisible.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.parsers.RouteParser;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.oscim.core.BoundingBox;

public class Route {
	/**
	 * Process-wide route that getCurrent returns and that findVisible prefers over the database.
	 */
	public static Route current;
	/**
	 * Database _id. A value of 0 means not yet inserted: saveWithProgress then inserts, and
	 * setOnlyVisible and updateVisibleInDb do nothing.
	 */
	private long routeId;
	private String name = "";
	private long time;
	private RouteType type;
	private RouteSource source;
	private TrackPoint from;
	private TrackPoint to;
	/**
	 * Comes from the server summary or from the length column, where it is read as an integer.
	 * isRoutable requires it to be above zero.
	 */
	private double length;
	private int duration;
	/**
	 * Stored extent written to the min/max columns. It is separate from computedBounds, which is
	 * derived from the points on demand.
	 */
	private GeoBoundingBox bounds;
	private int color;
	private int eleLimit;
	private boolean avoidTolls;
	/**
	 * Filled lazily by getComputedBounds and never reset, so points added afterwards do not change
	 * it.
	 */
	private GeoBoundingBox computedBounds;
	private int width;
	private boolean visible;
	private boolean checked;
	private boolean favorite;
	private TrackPointList points;
	/**
	 * Set by parseResponse. It receives percentages while points are being saved.
	 */
	public ProgressListener progressListener;
	
	public enum HeightType {
		Type0(0, "0000"),
		Type500(1, "0500"),
		Type1000(2, "1000"),
		Type1500(3,"1500");
		
		private int code;
		private String label;

		HeightType(int code, String label) {
			this.code = code;
			this.label = label;
		}
	}
	
	public enum RouteSource {
		SolleRix(1, "TopoNavigator", MapRegion.Greece),
		OpenRouteService(2, "Open Route Service", MapRegion.Global),
		Yours(3, "Y.O.U.R.S.", MapRegion.Global);

		private int code;
		private String label;
		private MapRegion region;
		
		RouteSource(int code, String label, MapRegion region) {
			this.code = code;
			this.label = label;
			this.region = region;
		}
		
		public static RouteSource getDefault() {
			return Yours;
		}
		
		/**
		 * Linear scan over the constants. A code that matches none, such as 7, yields the default
		 * Yours rather than null.
		 */
		public static RouteSource fromCode(int code)
		{ 
			for (RouteSource s : RouteSource.values()) {
				if (s.getCode() == code) {
					return s;
				}
			} 
			return RouteSource.getDefault();
		}

		public int getCode()
		{ return code; }

		public String getLabel()
		{ return label; }
		
		public MapRegion getRegion()
		{ return region; }
	}

	public enum RouteType {
		/**
		 * Colors are ARGB ints stored as signed values. The code doubles as the position of this
		 * type's part in the comma-separated summary of the alternatives request.
		 */
		Fastest(0, R.string.route_type_1, -16758127, "FASTEST", R.drawable.routing_faster, true),
		Shortest(1, R.string.route_type_2, -16735260, "SHORTEST", R.drawable.routing_shorter, true),
		SUV(2, R.string.route_type_3, -5288057, "SUV", R.drawable.routing_suv, true),
		OffRoad(3, R.string.route_type_4, -2288773, "4X4", R.drawable.routing_4x4, true),
		Extreme(4, R.string.route_type_5, -2480867, "EXTREME", R.drawable.routing_extreme4x4, true),
		Hiking(5, R.string.route_type_6, -8076763, "HIKING", R.drawable.routing_hiking, true);

		private int code;
		private int titleRes;
		private int color;
		private int iconRes;
		private String key;
		private boolean routable;

		RouteType(int code, int titleRes, int color, String key, int iconRes, boolean routable) {
			this.code = code;
			this.titleRes = titleRes;
			this.color = color;
			this.key = key;
			this.iconRes = iconRes;
			this.routable = routable;
		}

		/**
		 * Unknown codes, such as 9, fall back to Fastest. Route(int, ...) passes the position of a
		 * summary part here as the code.
		 */
		public static RouteType fromCode(int code)
		{ 
			for (RouteType s : RouteType.values()) {
				if (s.getCode() == code) {
					return s;
				}
			}
			return RouteType.Fastest;
		}

		public int getCode()
		{ return code; }

		public int getTitleRes()
		{ return titleRes; }
		
		public int getColor()
		{ return color; }
		
		public int getIconRes()
		{ return iconRes; }

		public String getKey()
		{ return key; }

		public boolean isRoutable()
		{ return routable; }
	}
	
	public enum FileType {
		Tml(0, "TML"),
		Kml(1, "KML");

		private int code;
		private String label;

		FileType(int code, String label) {
			this.code = code;
			this.label = label;
		}
	}

	/**
	 * Receives raw counts (total and current). ProgressListener below receives a percentage
	 * instead.
	 */
	public interface SaveProgressListener {
		void onProgress(int total, int current);
	}
	
	public interface ProgressListener {
		void onProgress(int percent);
	}

	/**
	 * Delegates with code 0, which is Fastest, a null from and to, and an empty response. No dash
	 * is found, so length and duration stay 0.
	 */
	public Route() {
		this(0, null, null, "");
	}
	
	/**
	 * Fields are set up before loading, so a missing row leaves an empty name, zero bounds and an
	 * empty point list. Type stays null in that case.
	 */
	public Route(long routeId) {
		name = "";
		bounds = new GeoBoundingBox(0.0,0.0,0.0,0.0);
		points = new TrackPointList();
		loadById(routeId);
	}
	
	/**
	 * Used for new routes: the color follows the type, time is now, and width defaults to 8.
	 */
	public Route(RouteType type, TrackPoint from, TrackPoint to) {
		name = "";
		bounds = new GeoBoundingBox(0.0,0.0,0.0,0.0);
		points = new TrackPointList();
		this.type = type;
		this.color = this.type.getColor();
		time = new DateTime().getMillis();
		width = 8;
		this.from = from;
		this.to = to;
	}
	
	/**
	 * The response is a summary of the form length-duration. For example, "12345-678" gives length
	 * 12345 and duration 678. Without a dash both stay 0, and a non-numeric part becomes 0 through
	 * parseSafeInt.
	 */
	public Route(int routeIndex, TrackPoint from, TrackPoint to, String response) {
		this(RouteType.fromCode(routeIndex), from, to);
		if (response != null) {
			int i = response.indexOf("-");
			if (i >= 0) {
				length = parseSafeInt(response.substring(0, i));
				duration = parseSafeInt(response.substring(i + 1));
			}			
		}
	}

	/**
	 * Reads the cursor's current row. The caller keeps ownership of the cursor and must have
	 * positioned it first.
	 */
	public Route(Cursor cursor) {
		name = "";
		bounds = new GeoBoundingBox(0.0,0.0,0.0,0.0);
		points = new TrackPointList();
		readFromCursor(cursor);
	}

	public static Route getCurrent() {
		return current;
	}
	
	/**
	 * Integer percentage: total 200 and i 50 give 25. total must be non-zero, which holds because
	 * this is only called from inside the point loop.
	 */
	private void reportProgress(int total, int i) {
		if (progressListener != null) {
			progressListener.onProgress((i * 100) / total);
		}
	}
	
	/**
	 * Opens a readable handle just for this lookup and closes it afterwards.
	 */
	private void loadById(long id) {
		SQLiteDatabase db = sollerix.lib.database.Databases.adventuresReadable();
		queryById(id, db);
		db.close();
	}

	/**
	 * If no row matches, the fields keep the defaults set by the constructor.
	 */
	private void queryById(long id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("select * from routes where _id = " + id, null);
		if (cursor.moveToFirst()) {
			readFromCursor(cursor);
		}
		cursor.close();
	}

	public static void updateRoute(Route route, boolean save) {
	}
	
	/**
	 * Column names must match the routes table that saveWithProgress writes. Boolean columns hold
	 * 0 or 1, and any non-zero value reads as true.
	 */
	private void readFromCursor(Cursor cursor) {
		routeId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		duration = cursor.getInt(cursor.getColumnIndex("duration"));
		length = cursor.getInt(cursor.getColumnIndex("length"));
		type = RouteType.fromCode(cursor.getInt(cursor.getColumnIndex("route_type")));
		from = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("from_lat")),
				cursor.getDouble(cursor.getColumnIndex("from_lng")));
		to = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("to_lat")),
				cursor.getDouble(cursor.getColumnIndex("to_lng")));
		color = cursor.getInt(cursor.getColumnIndex("color"));
		eleLimit = cursor.getInt(cursor.getColumnIndex("ele_limit"));
		avoidTolls = cursor.getInt(cursor.getColumnIndex("avoid_tolls")) != 0;
		width = cursor.getInt(cursor.getColumnIndex("width"));
		visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
		checked = cursor.getInt(cursor.getColumnIndex("checked")) != 0;
		favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
		// The arguments here are in the order min lat, min lng, max lat, max lng.
		bounds = new GeoBoundingBox(cursor.getDouble(cursor.getColumnIndex("min_lat")),
		cursor.getDouble(cursor.getColumnIndex("min_lng")),
		cursor.getDouble(cursor.getColumnIndex("max_lat")),
		cursor.getDouble(cursor.getColumnIndex("max_lng")));
	}
	
	/**
	 * Returns 0 for null, empty or unparseable text instead of throwing. For example, "abc" and
	 * "12.5" both give 0.
	 */
	private int parseSafeInt(String s) {
		int r = 0;
		if (s != null && s.length() != 0) try {
			r = Integer.parseInt(s);
		}
		catch (Exception ex) {}
		return r;
	}
	
	/**
	 * Prefers the in-memory current route. Otherwise it builds a Route from the first row flagged
	 * visible, or returns null when there is none.
	 */
	public static Route findVisible() {
		Route r = getCurrent();
		if (r == null) {
			SQLiteDatabase db = sollerix.lib.database.Databases.adventuresReadable();
			Cursor cursor = db.rawQuery("select * from routes where visible = 1", null);
			if (cursor.moveToFirst()) {
				r = new Route(cursor);
			}
			db.close();
		}
		return r; 
	}

	/**
	 * Left-pads with zeros to at least four characters: 500 gives "0500", while 12345 is returned
	 * unchanged.
	 */
	public static String padFourDigits(int id) {
		String s = Integer.toString(id);
		while (s.length() < 4) {
			s = "0" + s;
		}
		return s;
	}
	
	/**
	 * When points exist, fills a missing from or to with the first or last point, so that the save
	 * can read their coordinates. With no points nothing changes.
	 */
	private void ensureEndpoints() {
		if (points.size() != 0) {
			if (bounds == null) {
				bounds = getBounds();
			}
			if (from == null) {
				from = points.get(0);
			}
			if (to == null) {
				to = points.get(points.size() - 1);
			}
		}
	}
	
	/**
	 * MAX_VALUE marks each extreme as unset. The first point seeds all four and later points widen
	 * them. For points (10, 20) and (12, 18) the result is latitudes 10 to 12 and longitudes 18 to
	 * 20. With no points, all four stay at MAX_VALUE.
	 */
	private void computeBounds() {
		double maxLat = Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLng = Double.MAX_VALUE;
		double minLng = Double.MAX_VALUE;
		for (TrackPoint point:points) {
			if (minLat == Double.MAX_VALUE) {
				minLat = point.getLatitude(); 
			}
			else if (minLat > point.getLatitude()) {
				minLat = point.getLatitude();
			}
			if (maxLat == Double.MAX_VALUE) {
				maxLat = point.getLatitude(); 
			}
			else if (maxLat < point.getLatitude()) {
				maxLat = point.getLatitude();
			}
			if (minLng == Double.MAX_VALUE) {
				minLng = point.getLongitude(); 
			}
			else if (minLng > point.getLongitude()) {
				minLng = point.getLongitude();
			}
			if (maxLng == Double.MAX_VALUE) {
				maxLng = point.getLongitude(); 
			}
			else if (maxLng < point.getLongitude()) {
				maxLng = point.getLongitude();
			}
		}
		computedBounds = new GeoBoundingBox(new BoundingBox(minLat, minLng, maxLat, maxLng));		
	}
	
	/**
	 * Saves without a count listener; percentages still go to progressListener if it is set.
	 */
	public long save(SQLiteDatabase db, boolean saveRoutePoints) {
		return saveWithProgress(db, saveRoutePoints, null);
	}
	
	/**
	 * Writes the route row, then optionally its points, using the caller's open database; the
	 * caller also closes it. Returns the row id, which is newly assigned on the first insert.
	 */
	public long saveWithProgress(SQLiteDatabase db, boolean saveRoutePoints, SaveProgressListener listener) {
		boolean routeExists = true;
		int i = 0;
		int total = 0;
		// Clears the flag on every row first, so that once this row is written with visible = 1 it
		// is the only visible route.
		if (visible) {
			db.execSQL("update routes set visible = 0");
		}
		// Must run before from and to are read below. When there are no points, from and to must
		// already be set.
		ensureEndpoints();
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("time", time);
		args.put("duration", duration);
		args.put("length", length);
		args.put("route_type", type.getCode());
		args.put("from_lat", from.getLatitude());
		args.put("from_lng", from.getLongitude());
		args.put("to_lat", to.getLatitude());
		args.put("to_lng", to.getLongitude());
		args.put("color", color);
		args.put("ele_limit", eleLimit);
		args.put("avoid_tolls", avoidTolls ? 1 : 0);
		args.put("width", width);
		args.put("visible", visible ? 1 : 0);
		args.put("checked", checked ? 1 : 0);
		args.put("favorite", favorite ? 1 : 0);
		args.put("max_lat", bounds.getMaxLatitude());
		args.put("min_lat", bounds.getMinLatitude());
		args.put("max_lng", bounds.getMaxLongitude());
		args.put("min_lng", bounds.getMinLongitude());
		// routeId 0 marks an unsaved route. The insert's new id is kept so that later saves update
		// the same row.
		if (routeId == 0) {
			routeExists = false;
			routeId = db.insert("routes", null, args);
		}
		else {
			db.update("routes", args, "_id = " + routeId, null);
		}
		if (saveRoutePoints) {
			total = points.size();
			// Existing points are deleted before reinserting so that repeated saves do not
			// duplicate them. A freshly inserted row has none to delete.
			if (routeExists) {
				db.execSQL("delete from routepoints where route_id = " + routeId);
			}
			i = 0;
			total = points.size();
			for (TrackPoint point:points) {
				args = new ContentValues();
				args.put("route_id", routeId);
				args.put("lat", point.getLatitude());
				args.put("lng", point.getLongitude());
				args.put("alt", point.getAltitude());
				args.put("speed", point.getSpeed());
				args.put("direction_id", 0);
				db.insert("routepoints", null, args);
				i++;
				// Both channels are fed after each insert: progressListener gets a percent, and
				// listener gets the raw counts, such as 3 of 120.
				reportProgress(total, i);
				if (listener != null) {
					listener.onProgress(total, i);
				}
			}
		}
		return routeId;
	}

	/**
	 * Opens a writable handle for a single save and closes it afterwards.
	 */
	public long saveToDatabase(boolean saveRoutePoints) {
		SQLiteDatabase db = sollerix.lib.database.Databases.adventuresWritable();
		long r = save(db, saveRoutePoints);
		db.close();
		return r;
	}
	
	public void setLength(double length) {
		this.length = length;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setBounds(GeoBoundingBox bounds) {
		this.bounds = bounds;
	}
	
	public void setSource(RouteSource source) {
		this.source = source;
	}
	
	/**
	 * Recreates the list if it is null. A bounds value already cached by getComputedBounds is not
	 * refreshed.
	 */
	public void addPoint(TrackPoint point) {
		if (points == null) {
			points = new TrackPointList();
		}
		points.add(point);
	}
	
	/**
	 * Starts the tile download service with this route's id, but only when the service is not
	 * already running; otherwise the request is dropped.
	 */
	public void startDownload(Context context) {
		if (!AdventureTileDownloadService.isRunning()) {
			Intent getDataIntent = new Intent(context, AdventureTileDownloadService.class);
			getDataIntent.putExtra("route_command", getId());
			context.startService(getDataIntent);			
		}
	}
	
	/**
	 * Has no effect for unsaved routes. When visible, the other rows are cleared first, then this
	 * row's flag is written from the field.
	 */
	public void setOnlyVisible(SQLiteDatabase db) {
		if (routeId != 0) {
			if (visible) {
				db.execSQL("update routes set visible = 0 where _id <> " + routeId);
			}
			db.execSQL("update routes set visible = " + (visible ? 1 : 0) + " where _id = " + routeId);
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Null or empty responses are ignored. The listener is stored first so that progress during
	 * the later save reaches it. The route is saved with its points, which also assigns an id,
	 * only when parsing produced at least one point.
	 */
	public void parseResponse(String response, ProgressListener progressListener) {
		if (response != null && response.length() != 0) {
			this.progressListener = progressListener;
			RouteParser parser = RouteParser.createParser(this);
			parser.parse(response);
			parser.applyBounds();
			if (points.size() != 0) {
				saveToDatabase(true);
			}
		}
	}
	
	/**
	 * Tests only the first and last points, loading the points from the database if none are held.
	 * Tolerance is in the units of TrackPoint.distanceTo. With a single point, only that point is
	 * tested.
	 */
	public boolean isNear(TrackPoint point, int tolerance) {
		loadPoints();
		if (points.size() > 0) {
			if (points.get(0).distanceTo(point) <= tolerance) {
				return true;
			}
			if (points.size() > 1 && points.get(points.size() - 1).distanceTo(point) <= tolerance) {
				return true;
			}
		}
		return false;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	/**
	 * Loads points only when the list is empty, so points already held are never replaced or
	 * duplicated.
	 */
	public void loadPoints() {
		if (points == null) {
			points = new TrackPointList();
		}
		if (points.size() <= 0) {
			SQLiteDatabase db = sollerix.lib.database.Databases.adventuresWritable();
			Cursor cursor = db.rawQuery("select * from routepoints where route_id = " + routeId, null);
			while (cursor.moveToNext()) {
				TrackPoint t = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")),
						cursor.getDouble(cursor.getColumnIndex("lng")));
				t.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
				t.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
				points.add(t);
			}
			cursor.close();
			db.close();
		}
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * For saved routes, the change is written to the database at once through setOnlyVisible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		updateVisibleInDb();
	}

	public void updateVisibleInDb() {
		if (routeId != 0) {
			SQLiteDatabase db = sollerix.lib.database.Databases.adventuresWritable();
			setOnlyVisible(db);
			db.close();
		}
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public void setEleLimit(int eleLimit) {
		this.eleLimit = eleLimit;
	}
	
	public void setAvoidTolls(boolean avoidTolls) {
		this.avoidTolls = avoidTolls;
	}
	
	/**
	 * A route counts as usable only if its type allows routing and the summary gave a positive
	 * length and duration. RouteRequester drops the others.
	 */
	public boolean isRoutable() {
		return type.isRoutable() && length > 0 && duration > 0;
	}
	
	public long getId() {
		return routeId;
	}

	public RouteSource getSource() {
		return source;
	}
	
	public String getName() {
		return name;
	}
	
	public TrackPoint getFrom() {
		return from;
	}
	
	public TrackPoint getTo() {
		return to;
	}

	public double getLength() {
		return length;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public RouteType getType() {
		return type;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isFavorite() {
		return favorite;
	}
	
	public GeoBoundingBox getBounds() {
		return bounds;
	}

	public TrackPointList getPoints() {
		return points;
	}

	/**
	 * Flips the flag and stores it at once, unlike setChecked, which only changes the field.
	 */
	public void toggleChecked() {
		checked = !checked;
		SQLiteDatabase db = sollerix.lib.database.Databases.adventuresWritable();
		db.execSQL("update routes set checked = " + (checked ? 1 : 0) + " where " + BaseColumns._ID + " = " + routeId);
		db.close();
	}
	
	public void toggleVisible() {
		setVisible(!isVisible());
	}
	
	/**
	 * The request URL is built by a RouteParser created for this route.
	 */
	public String serialize() {
		RouteParser parser = RouteParser.createParser(this);
		return parser.buildUrl(this);
	}
	
	/**
	 * Computed on the first call and then cached; see computedBounds.
	 */
	public GeoBoundingBox getComputedBounds() {
		if (computedBounds == null) {
			computeBounds();
		}
		return computedBounds;
	}
}

/*
 * Holds one recorded track: its settings, its computed statistics and its list of points. It moves
 * this data between the tracks and trackpoints tables and Android parcels. A track is created
 * fresh (named and stamped with the current time), read from a tracks row, or rebuilt from a
 * parcel; its points are then loaded from trackpoints by id. computeStatistics and simplifyPoints
 * derive distance, altitude, speed and point count from the loaded points. save writes the row,
 * inserting when id is 0 and updating otherwise, and saveWithPoints also writes each point under
 * the returned id.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.gps.simplify.TrackSimplifier;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {
    /**
     * Zero means the track has no tracks row yet; save inserts in that case and stores the new row
     * id here.
     */
    private long id;
    private String name;
    public static final int DEFAULT_COLOR = Color.argb(255, 0, 92, 230);
    private int color = DEFAULT_COLOR;
    /**
     * Starting width of every track; setWidth enforces its own lower bound.
     */
    public final int baseWidth = 8;
    private int width = baseWidth;
    private long time;
    private long duration;
    private long adventure;
    private int advType;
    private int actType;  // activiteit
    private int trackTypeDif;
    private int pointsCount;
    private float distance;
    private float distance3d;
    private double maxAltitude = 0;
    private double minAltitude = 0;
    private double altAsc;
    private double altDesc;
    private GeoBoundingBox area;
    private float speed;
    private float speedMin;
    private float speedMax;
    private long route;
    private boolean visible = true;
    private boolean checked;
    private boolean closed;
    private boolean favorite;

    /**
     * Starts empty; the Cursor and Parcel constructors do not fill it, so points must be loaded
     * separately.
     */
    private TrackPointList points = new TrackPointList();

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
          @Override
          public Track createFromParcel(Parcel in) {
              return new Track(in); 
          }
          public Track[] newArray(int size) {
              return new Track[size]; 
          }
    };
    
    public Track() {
    	Context appContext = AppBase.getAppContext();
    	
    	// Standaard naam: app-naam gevolgd door datum en tijd
    	DateTime now = new DateTime();
    	// Every slash, space and colon in the formatted date/time becomes an underscore before the
    	// app name is prefixed.
    	String yymmddhhii = now.formatForName(appContext).replace("/", "_").replace(" ", "_").replace(":", "_"); 
    	this.name = appContext.getString(R.string.app_name_en) + "_" + yymmddhhii;    	
    	this.time = now.getMillis(); 
    }
    
    /**
     * Reads one tracks row by column name; points are not loaded here. visible, checked and closed
     * are true only for 1, while favorite is true for any nonzero value.
     */
    public Track(Cursor dbCursor) {
    	
    	this.id           = dbCursor.getLong(dbCursor.getColumnIndex("_id"));
    	this.name         = dbCursor.getString(dbCursor.getColumnIndex("name"));
    	this.time         = dbCursor.getLong(dbCursor.getColumnIndex("time"));
    	this.duration     = dbCursor.getLong(dbCursor.getColumnIndex("duration"));
    	this.adventure    = dbCursor.getLong(dbCursor.getColumnIndex("adventure"));
    	this.actType      = dbCursor.getInt(dbCursor.getColumnIndex("act_type"));
    	this.advType      = dbCursor.getInt(dbCursor.getColumnIndex("adv_type"));
    	this.trackTypeDif = dbCursor.getInt(dbCursor.getColumnIndex("track_type_dif"));
    	this.pointsCount  = dbCursor.getInt(dbCursor.getColumnIndex("points_count"));
    	this.adventure    = dbCursor.getLong(dbCursor.getColumnIndex("adventure"));
    	this.route        = dbCursor.getLong(dbCursor.getColumnIndex("route"));
    	this.speed        = dbCursor.getFloat(dbCursor.getColumnIndex("speed"));
    	this.speedMax     = dbCursor.getFloat(dbCursor.getColumnIndex("speed_max"));
    	this.speedMin     = dbCursor.getFloat(dbCursor.getColumnIndex("speed_min"));
    	this.distance     = dbCursor.getFloat(dbCursor.getColumnIndex("distance"));
    	this.distance3d   = dbCursor.getFloat(dbCursor.getColumnIndex("distance3d"));
    	this.maxAltitude  = dbCursor.getDouble(dbCursor.getColumnIndex("alt_max"));
    	this.minAltitude  = dbCursor.getDouble(dbCursor.getColumnIndex("alt_min"));
    	this.altAsc       = dbCursor.getLong(dbCursor.getColumnIndex("alt_asc"));
    	this.altDesc      = dbCursor.getDouble(dbCursor.getColumnIndex("alt_desc"));
    	this.color        = dbCursor.getInt(dbCursor.getColumnIndex("color"));
    	this.width        = dbCursor.getInt(dbCursor.getColumnIndex("width"));
    	this.visible      = dbCursor.getInt(dbCursor.getColumnIndex("visible")) == 1;
    	this.checked      = dbCursor.getInt(dbCursor.getColumnIndex("checked")) == 1;
    	this.closed       = dbCursor.getInt(dbCursor.getColumnIndex("closed")) == 1;
    	this.favorite     = dbCursor.getInt(dbCursor.getColumnIndex("favorite")) == 0 ? false : true;
    }
    
    
	/**
	 * Receives the total point count and the number saved so far, after each point in
	 * saveWithPoints.
	 */
	public static interface ProgressListener {
		public void onProgress(int total, int cnt);
	}    
 
    // constructor voor Parcelable
    private Track(Parcel in) {
    	// Fields must be read in exactly the order writeToParcel writes them.
    	readFromParcel(in);
    }
    
    /**
     * Double.MAX_VALUE marks each bound as unset, so the first point sets all four and later
     * points only widen them; with no points, all four stay at Double.MAX_VALUE.
     */
    private void computeBounds() {
		double minLat = Double.MAX_VALUE;
		double maxLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLon = Double.MAX_VALUE;

		for (TrackPoint point : this.points) {
			if (minLat == Double.MAX_VALUE) minLat = point.getLatitude();
			else if (minLat > point.getLatitude()) minLat = point.getLatitude();

			if (maxLat == Double.MAX_VALUE) maxLat = point.getLatitude();
			else if (maxLat < point.getLatitude()) maxLat = point.getLatitude();

			if (minLon == Double.MAX_VALUE) minLon = point.getLongitude();
			else if (minLon > point.getLongitude()) minLon = point.getLongitude();

			if (maxLon == Double.MAX_VALUE) maxLon = point.getLongitude();
			else if (maxLon < point.getLongitude()) maxLon = point.getLongitude();
		}
		this.area = new GeoBoundingBox(new org.oscim.core.BoundingBox(minLat, minLon, maxLat, maxLon));		
    }
    
    
    /**
     * Turns the start values that computeStatistics gives the altitude extremes back into 0 if
     * they were never replaced.
     */
    private double clampAltitude(double altitude) {
    	if (altitude == Double.MAX_VALUE) altitude = 0; 
    	else if (altitude == Double.MIN_VALUE) altitude = 0; 
    	return altitude;
    }
	
    public long saveWithPoints(SQLiteDatabase db, boolean save_points, ProgressListener progressListener) {
    	// The row is written first so that each point can be stored under its id.
    	long track_id = save(db);  // track wordt zonder punten opgeslagen
    	
    	if (save_points) {
	    	int cnt = 0;
	    	int total = points.size(); 
	    	
	    	// loop thru all trackpoints
	    	for (TrackPoint point : this.points) {
	    		point.saveToDatabase(db, track_id);
	    		cnt++;
	    		// With 3 points the listener sees (3,1), (3,2), (3,3).
	    		if (progressListener != null) progressListener.onProgress(total, cnt);
	    	}
    	}
    	
    	return track_id;
    }

    public void simplifyPoints() {
    	this.points = TrackSimplifier.simplifyWithPreference(this.points);
		// Keeping pointsCount in step means getPointsCount and the saved points_count reflect the
		// simplified list.
		this.pointsCount = this.points.size();
    }
        
    /**
     * Resets all statistics and then recomputes them in one pass over the points; speed_cntrl is
     * the ceiling above which a speed is not taken as the maximum.
     */
    public void computeStatistics(float speed_cntrl) {
    	this.distance = 0;
    	this.distance3d = 0;    	
    	TrackPoint prevPoint = null;
    	
    	this.speed    = 0;
    	this.speedMax = 0;
    	this.speedMin = 0;
    	
    	this.maxAltitude = Double.MIN_VALUE;
    	this.minAltitude = Double.MAX_VALUE;
    	this.altAsc      = 0;
    	this.altDesc     = 0;
    	
    	// With no points, the method returns before clamping, so the altitudes keep their start
    	// values and distance and speeds stay 0.
    	if (this.points.size() == 0) return;
    	
		for (TrackPoint point : this.points) {
			if (prevPoint != null) {
				// afstand tot vorig punt 
				float prevDistance = prevPoint.distanceTo(point);
				
				// A NaN distance leaves both distance totals unchanged for that step.
				if (!Float.isNaN(prevDistance)) {
					distance += prevDistance;
					

					// hoogte verschil tot vorig punt 
					double altitude_dif = point.getAltitude() - prevPoint.getAltitude();

					// 3D-afstand optellen; is die meer dan twee keer de vlakke afstand, dan de vlakke afstand gebruiken
					if (prevDistance != 0) { 
				    	// A flat step of 3 with a climb of 4 adds 5 to distance3d.
				    	float distance3d = (float)Math.sqrt(Math.pow(prevDistance, 2) + Math.pow(Math.abs(altitude_dif), 2));
				    	// A flat step of 3 with a climb of 10 gives about 10.4, more than 6, so 3
				    	// is added instead.
				    	if (distance3d > 2 * prevDistance) distance3d = prevDistance; 
				        this.distance3d += distance3d;
					}
				}

				// Ascent and descent are summed even when the step distance was NaN: going from
				// 100 to 105 adds 5 to altAsc, then going to 102 adds 3 to altDesc.
				double altitude_dif = point.getAltitude() - prevPoint.getAltitude();
				if (altitude_dif > 0) this.altAsc += altitude_dif;
				else this.altDesc -= altitude_dif;
			}
			
			// The first point always sets the maximum, replacing the Double.MIN_VALUE start.
			if (prevPoint == null || maxAltitude < point.getAltitude()) maxAltitude = point.getAltitude();
			if (minAltitude > point.getAltitude()) minAltitude = point.getAltitude();			
		

			// Snelheid berekenen.
			// Metingen met een PDOP van 10 of meer, of zonder noemenswaardige snelheid, worden uitgesloten.
			if (point.hasSpeed() && point.getPdop() < 10 && point.getSpeed() > 0.1f) {
				// maximum snelheid telt alleen mee tot speed_cntrl
				if (speedMax < point.getSpeed() && point.getSpeed() <= speed_cntrl) speedMax = point.getSpeed();
				// A speedMin of 0 means unset; unlike the maximum, the minimum is not capped by
				// speed_cntrl.
				if (speedMin == 0 || speedMin > point.getSpeed()) speedMin = point.getSpeed();
			}
			
			prevPoint = point;
		}

		maxAltitude = clampAltitude(maxAltitude);
		minAltitude = clampAltitude(minAltitude);
		
		// gemiddelde snelheid
		if (points.size() > 1) {
			// Point times are divided by 1000, so duration is in whole seconds from the first
			// point to the last.
			duration = (points.get(points.size()-1).getTime() - points.get(0).getTime()) / 1000;
			// Average speed is the total flat distance per second, for example 1200 over 600
			// seconds gives 2.
			speed = distance / duration; 			
		}
		
		
    }
    

	public void setActType(int actType) {
		this.actType = actType;
	}
    
	
	/**
	 * Opens and closes its own adventures database handle, and sets only the id and points; the
	 * tracks row is not read.
	 */
	public void loadFromDatabase(long track_id) {
		SQLiteDatabase db = Databases.adventuresReadable();
		loadById(db, track_id);
		db.close();
	}    
    
    public void loadPoints(SQLiteDatabase db) {
    	// Loads points in ascending _id order.
    	loadPointsOrdered(db, false);    
    }
    
    public void loadById(SQLiteDatabase db, long track_id) {
    	this.id = track_id;
    	loadPoints(db);
    }    
    
    public void loadByIdOrdered(SQLiteDatabase db, long track_id, boolean desc) {
    	this.id = track_id;
    	loadPointsOrdered(db, desc);    	
    } 
    
    public void loadPointsOrdered(SQLiteDatabase db, boolean desc) {
    	// Ordering by _id returns points in the order they were inserted; desc reverses it.
    	String sql = "select * from trackpoints where track_id = " + this.id + " order by _id";
    	if (desc) sql += " desc";
        Cursor dbCursor = db.rawQuery(sql, null);
        this.points.loadFromCursor(dbCursor);
        dbCursor.close();
    }    

	
    
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel. Points, pointsCount and favorite are not
		// written, so a track rebuilt from a parcel has no points and favorite is false.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(actType);
		dest.writeInt(advType);
		dest.writeInt(trackTypeDif);
		dest.writeLong(route);
		dest.writeLong(time);
		dest.writeLong(duration);
		dest.writeLong(adventure);
		dest.writeFloat(speed);
		dest.writeFloat(speedMin);
		dest.writeFloat(speedMax);
		dest.writeDouble(minAltitude);
		dest.writeDouble(maxAltitude);
		dest.writeDouble(altAsc);
		dest.writeDouble(altDesc);
		dest.writeFloat(distance);
		dest.writeFloat(distance3d);
		dest.writeInt(closed ? 1 : 0);
		dest.writeInt(checked ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeInt(color);
		dest.writeInt(width);
	}    
	
	public void readFromParcel(Parcel in) {
		id	= in.readLong();
		name = in.readString();
		actType = in.readInt();
		advType = in.readInt();
		trackTypeDif = in.readInt();
		route	= in.readLong();
		time = in.readLong();
		duration = in.readLong();
		adventure = in.readLong();
		speed = in.readFloat();
		speedMin = in.readFloat();
		speedMax = in.readFloat();
		minAltitude = in.readDouble();
		maxAltitude = in.readDouble();
		altAsc = in.readDouble();
		altDesc = in.readDouble();
		distance = in.readFloat();
		distance3d = in.readFloat();
		closed	= in.readInt() == 1;
		checked	= in.readInt() == 1;
		visible	= in.readInt() == 1;
		color = in.readInt();
		width = in.readInt();
	}    
	    
    public GeoBoundingBox getBounds() {
    	// Bounds are computed once, on first use, and cached; later changes to the points do not
    	// refresh them.
    	if (area == null) computeBounds();
    	return area;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
    public void setName(String name) {
    	this.name = name;
    }
    
    public void setFavorite(boolean favorite) {
    	this.favorite = favorite;
    }	
	
	
	public boolean hasPointNear(TrackPoint another_point, int distance) {
		// The bounding box grown by the distance is checked first, so each point is measured only
		// when the target falls inside it; a point counts only when strictly closer than the
		// distance.
		if (this.getBounds().expandByMeters(distance).contains(another_point.toGeoPoint())) {
			for (TrackPoint point : this.points) {
				if (point.distanceTo(another_point) < distance) return true;
			}
		}	
		return false;
	}
	
	
	// getters and setters
    public long getId() {
    	return this.id;
    }    
    
    public long save(SQLiteDatabase db) {
    	ContentValues dbVal = new ContentValues();
    	dbVal.put("name", this.name);
    	dbVal.put("time", this.time);
    	dbVal.put("duration", this.duration);
    	dbVal.put("adventure", this.adventure);
    	dbVal.put("act_type", this.actType);
    	dbVal.put("adv_type", this.advType);
    	dbVal.put("track_type_dif", this.trackTypeDif);    	
    	dbVal.put("points_count", this.pointsCount);
    	// route is always stored as 0, whatever the field holds.
    	dbVal.put("route", 0);
    	dbVal.put("speed", this.speed);
    	dbVal.put("speed_max", this.speedMax);
    	dbVal.put("speed_min", this.speedMin);
    	dbVal.put("distance", this.distance);
    	dbVal.put("distance3d", this.distance3d);
    	dbVal.put("alt_max", this.maxAltitude);
    	dbVal.put("alt_min", this.minAltitude);
    	dbVal.put("alt_asc", this.altAsc);
    	dbVal.put("alt_desc", this.altDesc);
    	dbVal.put("color", this.color);
    	dbVal.put("width", this.width);
    	dbVal.put("visible", this.visible ? 1 : 0);
    	dbVal.put("checked", this.checked ? 1 : 0);
    	dbVal.put("closed", 1);  // wordt altijd als gesloten opgeslagen
    	dbVal.put("favorite", this.favorite ? 1 : 0);
    	// SQLiteDatabase.insert returns -1 on failure, and that value becomes the id; an update
    	// matches the existing row by _id.
    	if (this.id == 0) this.id = db.insert("tracks", null, dbVal);
    	else db.update("tracks", dbVal, "_id=" + this.id, null);
    	return this.id;
    }
    
    public int getPointsCount() {
    	// A zero stored count falls back to the size of the loaded point list.
    	if (pointsCount == 0) return points.size();
    	return pointsCount;
    }

    public TrackPointList getPoints() {
    	return this.points;
    }    

    public int getActType() {
    	return this.actType;
    }    
    
    public void setSpeedMax(float speed) {
    	this.speedMax = speed;
    }
    
    public void setAdvType(int advType) {
    	this.advType = advType;
    }
    

    public void setAdventure(long adventureId) {
    	this.adventure = adventureId;
    }
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void toggleVisible() {
		this.visible = !this.visible;
	}	
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void toggleChecked() {
		this.checked = this.checked ? false : true; 
	}		
	
	public void setSpeedMin(float speed) {
		this.speedMin = speed;
	}
	
	public void setTrackTypeDif(int value) {
		this.trackTypeDif = value;
	}
	
    public String getName() {
    	return this.name;
    }
    
    public long getDuration() {
    	return this.duration;
    }

    public long getTime() {
    	return this.time;
    }


    public int getAdvType() {
    	return this.advType;
    }

    public int getTrackTypeDif() {
    	return this.trackTypeDif;
    }    
    
    public int getColor() {
    	return this.color;
    }
    
    public void setColor(int color) {
    	this.color = color;
    }    
    
    public int getWidth() {
    	return this.width;
    }

    public void setWidth(int width) {
    	// minimale breedte 5
    	if (width < 5) width = 5;
    	this.width = width;
    } 
    
    public void setClosed(boolean closed) {
    	this.closed = closed;
    } 
    
    
    
    public float getSpeed() {
    	return this.speed;
    }
    
    public float getSpeedMax() {
    	return this.speedMax;
    }
    
    public float getSpeedMin() {
    	return this.speedMin;
    }
	
	public float getDistance() {
		return distance;
	}
	
    public double getMaxAltitude() {
    	return this.maxAltitude;
    }
	
    public double getMinAltitude() {
    	return this.minAltitude;
    }	
    
	public double getAltAsc() {
		return altAsc;
	}
	
    public double getAltDesc() {
    	return altDesc;
    }
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isChecked() {
		return checked;
	}    
	
	public boolean isFavorite() {
		return favorite;
	}	
    
}

/*
 * Holds the metadata of one gallery photo. BaseModel fills the annotated fields from JSON, and
 * toJson writes the same keys back so the result can be parsed again. toTrackPoint turns the
 * stored position into a TrackPoint for the nearest-photo search in PhotoList. The thumbnail is
 * set from outside and lives only in memory; it is never read from or written to JSON.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;
import sollerix.lib.tracking.TrackPoint;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

/**
 * One photo of an adventure gallery. The name is the address the photo is downloaded from, and
 * the key names its local files.
 */
public class Photo extends BaseModel {
    @JsonField(key="name")
    private String name = "";
    @JsonField(key="title")
    private String title = "";
    @JsonField(key="caption")
    private String caption = "";
    @JsonField(key="description")
    private String description = "";
    /**
     * The JSON keys are "y" for latitude and "x" for longitude, and toJson must keep that pairing
     * or saved photos load with swapped coordinates.
     */
    @JsonField(key="y")
    private double latitude;
    @JsonField(key="x")
    private double longitude;
    @JsonField(key="width")
    private int width;
    @JsonField(key="height")
    private int height;

    private BitmapDrawable thumbnail;

    public Photo(JSONObject json) {
        super.fromJson(json);
    }

    @Override
    public void onLoaded() {
    }

    /**
     * Any put that throws ends the block, and the keys written so far are returned. A NaN
     * coordinate, which JSONObject rejects, drops "y" or "x" and every key after it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("title", title);
            json.put("caption", caption);
            json.put("description", description);
            json.put("y", latitude);
            json.put("x", longitude);
            json.put("width", width);
            json.put("height", height);
        } catch (Exception e) {}
        return json;
    }

    public TrackPoint toTrackPoint() {
        return new TrackPoint(latitude, longitude);
    }

    public String getKey() { return name; }
    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getCaption() { return caption; }
    public String getDescription() { return description; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public BitmapDrawable getThumbnail() { return thumbnail; }
    public void setThumbnail(BitmapDrawable thumbnail) { this.thumbnail = thumbnail; }
}

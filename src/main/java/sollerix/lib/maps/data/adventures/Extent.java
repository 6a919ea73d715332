/*
 * Single-field holder for a GeoBoundingBox that GeoBoundingBox.fromJson builds from the given JSON
 * object.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBoundingBox;

import org.json.JSONObject;

/**
 * The "extent" block of an adventure file, read the same way as the extent of the adventure
 * list. The bounds stay null when the block is missing or empty.
 */
public class Extent {
    private GeoBoundingBox bounds;

    public Extent() {
    }

    public Extent(JSONObject json) {
        // A null object skips fromJson entirely.
        if (json != null) {
            bounds = GeoBoundingBox.fromJson(json);
        }
    }
}

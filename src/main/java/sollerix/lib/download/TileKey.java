/*
 * Immutable tile address. equals and hashCode are not overridden, so two keys with the same
 * numbers are separate entries in hash-based collections.
 */
package sollerix.lib.download;

/**
 * One map tile, given by its zoom level and its x and y tile numbers.
 */
public class TileKey {
    private final int zoom;
    private final int x;
    private final int y;

    public TileKey(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}

/*
 * Lists the tiles at one zoom level that a download must visit, either every tile of a lat/lng
 * rectangle or tiles added one at a time, and hands them out in order through next().
 */
package sollerix.lib.download;

import sollerix.lib.gps.simplify.TileMath;

import java.util.ArrayList;

public class TileGrid {
    private int zoom;
    private int cursor = -1;

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    private double lat1;
    private double lat2;
    private double lng1;
    private double lng2;

    private ArrayList<TileKey> tiles;

    public TileGrid(int zoom) {
        this.zoom = zoom;
        tiles = new ArrayList<TileKey>();
    }

    /**
     * Corner tiles come from TileMath and are swapped where needed, so the corners may be given in
     * any order. Both ranges are inclusive: columns 10 to 12 and rows 5 to 6 give six tiles, added
     * column by column.
     */
    public TileGrid(int zoom, double lat1, double lng1, double lat2, double lng2) {
        this.zoom = zoom;
        this.lat1 = lat1;
        this.lat2 = lat2;
        this.lng1 = lng1;
        this.lng2 = lng2;

        minX = (int) TileMath.tileX(zoom, lng1);
        minY = (int) TileMath.tileY(zoom, lat1);
        maxX = (int) TileMath.tileX(zoom, lng2);
        maxY = (int) TileMath.tileY(zoom, lat2);

        normalizeBounds();

        tiles = new ArrayList<TileKey>();
        for (int x = minX; x < maxX + 1; x++) {
            for (int y = minY; y < maxY + 1; y++) {
                tiles.add(new TileKey(zoom, x, y));
            }
        }
    }

    private void normalizeBounds() {
        int newMinX = minX;
        int newMaxX = maxX;

        if (minX > maxX) {
            newMinX = maxX;
            newMaxX = minX;
        }

        minX = newMinX;
        maxX = newMaxX;

        int newMinY = minY;
        int newMaxY = maxY;

        if (minY > maxY) {
            newMinY = maxY;
            newMaxY = minY;
        }

        minY = newMinY;
        maxY = newMaxY;
    }

    /**
     * The cursor starts at -1 and keeps moving past the end, returning null from then on.
     */
    public TileKey next() {
        cursor++;
        return cursor >= tiles.size() ? null : tiles.get(cursor);
    }

    /**
     * Skips a tile already present with the same x and y, found by a linear scan; zoom is not
     * compared, since every tile uses the grid's zoom.
     */
    public void addTile(int tx, int ty) {
        for (TileKey tile : tiles) {
            if (tile.getX() == tx && tile.getY() == ty) {
                return;
            }
        }

        tiles.add(new TileKey(zoom, tx, ty));
    }

    public int size() {
        return tiles.size();
    }

    public int getZoom() {
        return zoom;
    }
}

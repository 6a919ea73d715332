/*
 * Plans which map tiles to fetch as a list of TileGrid objects, one per zoom, and hands them out
 * one at a time through nextTile. The constructors fill zooms upward under a tile budget, then
 * call next to skip past a position saved by an earlier run. addAdventureTiles and addRouteTiles
 * add tiles around a path's points at zooms above the last filled one. gridIndex and loadedCount
 * are iteration state shared by nextTile, next and getPercent.
 */
package sollerix.lib.download;

import sollerix.lib.gps.simplify.TileMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

public class TileLevels extends ArrayList<TileGrid> {
	public static enum StartCommand {
		First(0), Default(1), Force(2);

		private int code;

		private StartCommand(int code) {
			this.code = code;
		}

		/**
		 * An unknown code falls back to First.
		 */
		public static StartCommand fromCode(int code) {
			for (StartCommand ci : StartCommand.values()) {
				if (ci.code == code) {
					return ci;
				}
			}

			return First;
		}
	}

	private boolean complete;
	private int loadedCount;
	private int totalSize;
	private StartCommand startCommand;
	private int firstLevel;
	private int lastLevel;
	private int currentLevel;
	private final int minZoom = 10;
	private final int maxZoom = 18;
	private final int defaultZoom = 17;
	private final int tileRadius = 5;

	private int gridIndex = 0;

	public TileLevels(DownloadArea bbox, int firstLevel, int lastLevel, StartCommand startCommand) {

		this.resetLevels(bbox, firstLevel, lastLevel, startCommand);
	}

	public TileLevels(DownloadArea bbox, int firstLevel, StartCommand startCommand) {

		this.resetLevels(bbox, firstLevel, maxZoom, startCommand);
	}

	/**
	 * The budget is 1000 tiles for First and 15000 otherwise. Example: if zooms 10 and 11 hold 100
	 * and 400 tiles and zoom 12 holds 1600, zoom 12 is left out. The list then covers 10 to 11,
	 * currentLevel is 11, and complete stays false because 11 is not lastLevel.
	 */
	private void resetLevels(DownloadArea bbox, int firstLevel, int lastLevel, StartCommand startCommand) {
		super.clear();
		this.totalSize = 0;
		// Zooms below 10 are raised to 10, so the service's start at 0 begins at 10.
		if (firstLevel < minZoom) {
			firstLevel = minZoom;
		}
		this.firstLevel = firstLevel;
		this.startCommand = startCommand;
		this.lastLevel = lastLevel;
		this.currentLevel = this.firstLevel;

		int max = (startCommand == StartCommand.First) ? 1000
				: 15000;

		for (int z = firstLevel; z <= lastLevel; z++) {
			TileGrid tileGrid = new TileGrid(z, bbox.getLat1(), bbox.getLng1(), bbox.getLat2(), bbox.getLng2());
			if (this.totalSize + tileGrid.size() >= max) {
				break;
			}
			super.add(tileGrid);
			this.totalSize += tileGrid.size();
			currentLevel = z;
		}
		complete = currentLevel == lastLevel;

		this.next();
	}

	private void recomputeTotalSize() {
		this.totalSize = 0;
		for (TileGrid tile : this) {
			this.totalSize += tile.size();
		}
	}

	public void addAdventureTiles(Adventure adv) {
		adv.ensureLoaded(false);

		// Only zooms above currentLevel are touched; an existing grid at a zoom receives the
		// tiles, otherwise a new grid is appended after its points are added.
		for (int zoom = this.currentLevel + 1; zoom <= this.lastLevel; zoom++) {

			TileGrid tilegrid = null;
			for (TileGrid g : this) {
				if (g.getZoom() == zoom) {
					tilegrid = g;
					break;
				}
			}
			boolean newLevel = false;
			if (tilegrid == null) {
				newLevel = true;
				tilegrid = new TileGrid(zoom);
			}
			int lastTileX = 0;
			int lastTileY = 0;
			for (AdventurePoint pt : adv.getPoints()) {
				int centerX = (int) TileMath.lngToTileX(zoom, pt.getLongitude());
				int centerY = (int) TileMath.latToTileY(zoom, pt.getLatitude());
				// A point is skipped when its tile column and its tile row equal those of the last
				// point used.
				if ((lastTileX == centerX) && (lastTileY == centerY))
					continue;
				lastTileX = centerX;
				lastTileY = centerY;

				// Each point used adds an 11 by 11 block of tiles, with tileRadius 5 on each side
				// of its tile.
				for (int x = centerX - this.tileRadius; x <= centerX + this.tileRadius; x++) {
					for (int y = centerY - this.tileRadius; y <= centerY + this.tileRadius; y++) {

						tilegrid.addTile(x, y);
					}

				}
			}
			if (newLevel) {
				super.add(tilegrid);
			}
		}
		// totalSize is recomputed from every grid so that the progress figures include the added
		// tiles.
		recomputeTotalSize();
		this.complete = true;

	}

	/**
	 * Works like addAdventureTiles, but over a route's track points.
	 */
	public void addRouteTiles(Route route) {
		route.loadPoints();

		for (int zoom = this.currentLevel + 1; zoom <= this.lastLevel; zoom++) {

			TileGrid tilegrid = null;
			for (TileGrid g : this) {
				if (g.getZoom() == zoom) {
					tilegrid = g;
					break;
				}
			}
			boolean newLevel = false;
			if (tilegrid == null) {
				newLevel = true;
				tilegrid = new TileGrid(zoom);
			}
			int lastTileX = 0;
			int lastTileY = 0;
			for (TrackPoint pt : route.getPoints()) {
				int centerX = (int) TileMath.lngToTileX(zoom, pt.getLongitude());
				int centerY = (int) TileMath.latToTileY(zoom, pt.getLatitude());
				if ((lastTileX == centerX) && (lastTileY == centerY))
					continue;
				lastTileX = centerX;
				lastTileY = centerY;

				for (int x = centerX - this.tileRadius; x <= centerX + this.tileRadius; x++) {
					for (int y = centerY - this.tileRadius; y <= centerY + this.tileRadius; y++) {

						tilegrid.addTile(x, y);
					}

				}
			}
			if (newLevel) {
				super.add(tilegrid);
			}
		}
		recomputeTotalSize();
		this.complete = true;

	}

	public boolean isComplete() {
		return this.complete;
	}

	// skips ahead to the tile saved by an earlier run
	public boolean next() {

		// Restarts iteration from the first grid. Returns false when DownloadSettings reports
		// nothing complete. Otherwise it consumes keys up to and including the saved zoom, x and
		// y, so nextTile resumes after that tile; each consumed key counts in loadedCount.
		this.gridIndex = 0;
		if (!DownloadSettings.isComplete()) {
			return false;
		}
		int startZoom = this.firstLevel;
		int endZoom = DownloadSettings.getSavedZoom();
		// A saved zoom below firstLevel leaves nothing to skip.
		if (startZoom > endZoom)
			return true;
		while (true) {
			TileKey v = this.nextTile();
			if (v == null) {
				// When keys run out at the last listed level, the saved tile lies beyond the plan,
				// so the area is marked enabled.
				if (startZoom != this.currentLevel)
					continue;
				DownloadSettings.setEnabled(true);
				return false;

			}
			startZoom = v.getZoom();
			if ((v.getZoom() != endZoom) || (v.getX() != DownloadSettings.getSavedX())
					|| (v.getY() != DownloadSettings.getSavedY()))
				continue;
			break;
		}

		return true;
	}

	public TileKey nextTile() {

		// Moves through the grids in list order and recurses past each exhausted grid; returns
		// null once all are exhausted.
		if (this.gridIndex >= super.size()) {
			return null;
		}
		TileKey v = super.get(this.gridIndex).next();
		if (v == null) {
			this.gridIndex++;
			return nextTile();

		}
		loadedCount++;
		return v;
	}

	/**
	 * The highest zoom added to the list; nextLevel in the service starts the following run one
	 * level above it.
	 */
	public int normalizeBounds() {
		return this.currentLevel;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getLoadedCount() {
		return this.loadedCount;

	}

	public int getPercent() {
		if (this.loadedCount == 0)
			return 0;

		// Integer division happens before the float conversion, so 7 of 40 tiles gives 700/40 =
		// 17.
		float x = this.loadedCount * 100 / this.totalSize;
		int v = (int) x;
		if (v > x) {
			v--;
		}
		return v;
	}

	public TileLevels.StartCommand getStartCommand() {
		return this.startCommand;
	}
}

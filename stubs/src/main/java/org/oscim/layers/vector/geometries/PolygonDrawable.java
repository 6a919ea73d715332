/*
 * Stand-in for PolygonDrawable from VTM's later vector-layer API, which no registry serves beside
 * vtm 0.6.0. It keeps the outline's points and its style but draws nothing (the renderer is not
 * rebuilt).
 */
package org.oscim.layers.vector.geometries;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class PolygonDrawable extends Drawable {
	protected final List<GeoPoint> points;

	public PolygonDrawable(List<GeoPoint> points) {
		this.points = new ArrayList<GeoPoint>(points);
	}
}

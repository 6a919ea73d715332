/*
 * Stand-in for PointDrawable from VTM's later vector-layer API, which no registry serves beside
 * vtm 0.6.0. It keeps the point and its style but draws nothing (the renderer is not rebuilt).
 */
package org.oscim.layers.vector.geometries;

import org.oscim.core.GeoPoint;

public class PointDrawable extends Drawable {
	protected final GeoPoint point;

	public PointDrawable(GeoPoint point) {
		this.point = point;
	}
}

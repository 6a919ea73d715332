/*
 * Stand-in for the drawable base of VTM's later vector-layer API (org.oscim.layers.vector.geometries),
 * which no registry serves beside vtm 0.6.0. A drawable keeps its geometry and its style but draws
 * nothing (the renderer is not rebuilt).
 */
package org.oscim.layers.vector.geometries;

public abstract class Drawable {
	protected Style style;

	public void setStyle(Style style) {
		this.style = style;
	}
}

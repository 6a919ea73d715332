/*
 * Stand-in for VectorLayer from VTM's later vector-layer API (org.oscim.layers.vector), which no
 * registry serves beside vtm 0.6.0. It keeps the drawables added to it, with their geometries and
 * styles, but draws nothing: the vector renderer is not rebuilt here. update() only asks the map to
 * render again.
 */
package org.oscim.layers.vector;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.Layer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.map.Map;

public class VectorLayer extends Layer {
	protected final List<Drawable> mDrawables = new ArrayList<Drawable>();

	public VectorLayer(Map map) {
		super(map);
	}

	public synchronized void add(Drawable drawable) {
		mDrawables.add(drawable);
	}

	public synchronized void remove(Drawable drawable) {
		mDrawables.remove(drawable);
	}

	public void update() {
		mMap.render();
	}
}

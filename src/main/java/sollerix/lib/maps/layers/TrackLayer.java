/*
 * Draws the recorded track as one styled line on a vector layer. The line is rebuilt from the
 * whole point list whenever a point, the colour or the pause state changes. addPoint appends under
 * the list's lock and rebuildPath swaps the old LineDrawable for a new one. While paused, only the
 * rebuild is skipped, so points keep collecting; clear removes the line and empties the list.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import android.graphics.Color;

import org.oscim.backend.canvas.Paint;

public class TrackLayer extends org.oscim.layers.vector.VectorLayer {
    private org.oscim.layers.vector.geometries.LineDrawable pathLayer;
    private TrackPointList points;
    private int color = Color.parseColor("#005CE6");
    private boolean paused;

    public TrackLayer(org.oscim.map.Map map) {
        super(map);
        points = new TrackPointList();
    }

    /**
     * update is called after removing, so the map drops the line before a new one may be added.
     */
    private void removePath() {
        if(pathLayer != null)
        {
            super.remove(pathLayer);
            super.update();
            pathLayer = null;
        }
    }

    private void rebuildPath() {
        if (paused)
            return;

        removePath();

        int size = points.size();

        // One point cannot form a line, and by now the old line is already removed. After the
        // first point nothing is drawn; after the second, a two-point line appears.
        if (size < 2)
            return;

        pathLayer = new org.oscim.layers.vector.geometries.LineDrawable(points.toGeoPoints());

        org.oscim.layers.vector.geometries.Style.Builder style = org.oscim.layers.vector.geometries.Style.builder();
        style.strokeColor(color);
        style.strokeWidth(8f);
        style.cap(Paint.Cap.ROUND);
        style.generalization(4);
        pathLayer.setStyle(style.build());

        super.add(pathLayer);
        super.update();
    }

    public void setColor(int color)
    {
        this.color = color;
        rebuildPath();
    }


    public void addPoint(TrackPoint point)
    {
        if(point == null || !point.hasValidCoordinates())
            return;

        try {
            synchronized (points) {
                points.add(point);
            }

            // While paused the point is still kept, and setPaused(false) later draws it along with
            // the rest.
            if (paused)
                return;

            rebuildPath();

        } catch (Exception e) {
            AppBase.getInstance().getCrashLogger().logException(e, TrackLayer.class);
        }
    }

    public void clear()
    {
        removePath();

        if(!points.isEmpty()) {
            synchronized (points) {
                points.clear();
            }
        }
    }

    /**
     * Pausing keeps the current line on screen, because rebuildPath returns before removing it.
     * Resuming rebuilds the line from all points.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        rebuildPath();
    }
}

/*
 * Draws one highlighted route as a yellow polygon with a 20% fill and a 4.0 stroke, replacing any
 * route shown before it. showRoute and hideRoute share the current track and drawable. Each show
 * cancels any pending hide and posts a new one, so the route disappears 30 seconds after the
 * latest showRoute call.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.TrackParser;

import android.graphics.Color;
import android.os.Handler;

/** This layer supports a single route with the aim of automatically
 * hiding it unless a new one is shown.
 *
 */
public class HighlightRouteLayer extends org.oscim.layers.vector.VectorLayer {
    private org.oscim.layers.vector.geometries.Style style;
    private org.oscim.layers.vector.geometries.PolygonDrawable polyline;
    private TrackParser adventure;
    private Handler handler;
    private Runnable hideRunnable;

    public HighlightRouteLayer(org.oscim.map.Map map) {
        this(map, null);
    }

    public HighlightRouteLayer(org.oscim.map.Map map, TrackParser adventure) {
        super(map);

        //Set the style.
        int difficultyColor = Color.parseColor("#FFDD00"); //Yellow/Gold
        org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
        builder.fillColor(difficultyColor);
        builder.fillAlpha(0.2F);
        builder.strokeColor(difficultyColor);
        builder.strokeWidth(4.0F);
        style = builder.build();

        showRoute(adventure);
    }

    /**
     * Drops the pending hide so that an earlier route's timer cannot remove a newer route.
     */
    private void cancelHideTimer() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            handler = null;
            hideRunnable = null;
        }
    }

    /**
     * Does nothing when no route is shown. It does not cancel the timer, so a hide still pending
     * later finds adventure null and returns.
     */
    public void hideRoute() {
        if (adventure != null) {
            //Null it out.
            adventure = null;

            //Remove the line.
            if (polyline != null) {
                super.remove(polyline);
            }

            polyline = null;
            super.update();
        }
    }

    /**
     * A null track just hides the current route. The Handler below is created on the calling
     * thread, so this must be called on a thread that has a Looper.
     */
    public void showRoute(TrackParser trackParser) {
        if (trackParser == null) {
            hideRoute();
            return;
        }

        this.adventure = trackParser;

        //Cancel any existing timer.
        cancelHideTimer();

        if (polyline != null) {
            super.remove(polyline);
        }

        //Create the new polyline.
        polyline = new org.oscim.layers.vector.geometries.PolygonDrawable(this.adventure.getPoints().toGeometry());
        polyline.setStyle(style);

        //Add it.
        super.add(polyline);
        super.update();

        //Set hide timer.
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideRoute();
            }
        };

        // 30*1000 ms is 30 seconds.
        handler.postDelayed(hideRunnable, 30*1000);
    }
}

/*
 * Draws a bitmap marker at a projected position on the OpenGL map and passes enable changes on to
 * a Compass object. updatePosition and setPosition store the position in Mercator form and start a
 * repaint loop, and setBitmap stores the bitmap and asks for a bucket rebuild. On each frame, the
 * inner renderer's update pass first rebuilds and compiles buckets when asked. It then clamps the
 * position to the view and decides whether it lies inside the screen, and the draw pass walks the
 * buckets only in that case. The layer and the renderer share the bitmap, its drawn size and the
 * rebuild and upload flags.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.core.MercatorProjection;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.FastMath;

public class CompassLayer extends org.oscim.layers.Layer {
    private org.oscim.backend.canvas.Bitmap bitmap;
    /**
     * bitmapWidth and bitmapHeight hold the drawn size, which is the bitmap size divided by the
     * scale given to setBitmap. applyTransform uses them to offset the marker.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Projected position written by updatePosition: x in field x, y in field y.
     */
    private final org.oscim.core.Point mapPosition = new org.oscim.core.Point();
    /**
     * Receives every enable change that gets past the guard in setEnabled.
     */
    private final Compass compass;

    /**
     * update sets this when it builds a new bitmap bucket, and clears it in the same pass just
     * before uploadBitmap compiles the buckets.
     */
    private boolean needsUpload;

    /**
     * False requests a rebuild. setBitmap clears it, and the renderer's next
     * update pass sets it.
     */
    private boolean bucketsReady;

    protected boolean visible = true;

    /**
     * Create a layer displaying a position.
     *
     * @param map being the map the layer will be added to
     */
    public CompassLayer(ActivityMap map, Compass compass) {
        // The renderer is an inner class, so it reads this layer's bitmap, flags and position
        // directly. Its constructor does nothing with the map it is given.
        super(map.getMapView());
        mRenderer = new CompassRenderer(map.getMapView());
        this.compass = compass;
    }

    public void updatePosition(double latitude, double longitude, double accuracy) {
        // Latitude goes to y and longitude to x, in the projected units that the renderer compares
        // with the viewport's bounding box. setAnimating(true) then starts the repaint loop unless
        // it is already running.
        mapPosition.y = MercatorProjection.latitudeToY(latitude);
        mapPosition.x = MercatorProjection.longitudeToX(longitude);
        ((CompassRenderer) mRenderer).setAnimating(true);
    }

    public void setPosition(final TrackPoint position, org.oscim.backend.canvas.Bitmap bitmap) {
        // A null position keeps the earlier coordinates, but the bitmap is still passed on.
        // setBitmap then ignores a null bitmap.
        if (position != null)
            updatePosition(position.getLatitude(), position.getLongitude(), position.getAccuracy());
        setBitmap(bitmap);
    }

    /**
     * Set the position marking bitmap.
     *
     * @param bitmap the new bitmap
     */
    public synchronized void setBitmap(org.oscim.backend.canvas.Bitmap bitmap) {
        // Uses a divisor of 6, so a 96 by 96 pixel bitmap is drawn as 16 by 16.
        setBitmap(bitmap, 6);
    }

    // the drawn size is the bitmap size divided by scale
    public synchronized void setBitmap(org.oscim.backend.canvas.Bitmap bitmap, int scale) {
        // A null bitmap leaves the current bitmap, size and flags as they were. Integer division
        // truncates, so a width of 100 with scale 6 gives 16.
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth() / scale;
            bitmapHeight = bitmap.getHeight() / scale;

            this.bitmap = bitmap;
            bucketsReady = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A call with the state isEnabled() already reports does nothing, so the compass is not told
        // twice.
        if (enabled == isEnabled())
            return;

        super.setEnabled(enabled);

        // Turning off stops the repaint loop. Turning on does not restart it; the next
        // updatePosition does.
        if (!enabled)
            ((CompassRenderer) mRenderer).setAnimating(false);

        compass.setEnabled(enabled);
    }

    /**
     * update(GLViewport) prepares the buckets and the screen test for each frame, and
     * render(GLViewport) draws only when that test passed.
     */
    public class CompassRenderer extends org.oscim.renderer.LayerRenderer {

        public final org.oscim.renderer.bucket.RenderBuckets buckets = new org.oscim.renderer.bucket.RenderBuckets();

        /**
         * Each update pass sets this. It is true only when the snapped screen point lies strictly
         * inside the screen on both axes.
         */
        private boolean onScreen;
        /**
         * setAnimating checks this before acting, and the posted task reads it, so the task stops
         * reposting once it turns false.
         */
        private boolean animating;

        private int program;
        private int mvpLocation;

        /**
         * Unlike the layer's field of the same name, this holds the point written back by
         * fromScreenPoint after edge snapping. applyTransform places the marker from it.
         */
        private final org.oscim.core.Point mapPosition = new org.oscim.core.Point();
        private final org.oscim.core.Point screenPosition = new org.oscim.core.Point();
        private BitmapBucket bitmapBucket;
        /**
         * Holds the map position only while render reads its scale, then is set back to null.
         */
        private org.oscim.core.MapPosition mapPosition2;
        /**
         * Reused on each update to receive the viewport's bounding box.
         */
        private final org.oscim.core.Box bounds = new org.oscim.core.Box();

        public CompassRenderer(org.oscim.map.Map map) {

        }

        /**
         * Only a change of state does anything. Stopping just clears the flag, and the pending
         * task sees it and does not post itself again. Starting posts a task after 50 ms that
         * requests a render and reposts itself with a delay of at most 50 ms while animating stays
         * true.
         */
        private void setAnimating(boolean animate) {
            if (animating == animate)
                return;

            animating = animate;

            if (!animate)
                return;

            Runnable task = new Runnable() {
                private long lastTime;

                @Override
                public void run() {
                    if (animating) {
                        long now = SystemClock.elapsedRealtime();
                        long diff = now - lastTime;
                        CompassLayer.this.mMap.postDelayed(this, Math.min(50, diff));
                        CompassLayer.this.mMap.render();
                    }
                }
            };
            CompassLayer.this.mMap.postDelayed(task, 50);
        }

        /**
         * Compiles the vertex and fragment shaders into one program and keeps the u_mvp location
         * that applyTransform loads the matrix into. If createProgram returns 0, program stays 0
         * and the method returns false, so the next rebuild in update tries again.
         */
        private boolean initShader() {
            String vs = "precision mediump float;"
                    + "uniform mat4 u_mvp;"
                    + "uniform float u_phase;"
                    + "uniform float u_scale;"
                    + "attribute vec2 a_pos;"
                    + "varying vec2 v_tex;"
                    + "void main() {"
                    + "  gl_Position = u_mvp"
                    + " * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
                    + "  v_tex = a_pos;"
                    + "}";

            String fs = "" +
                    "precision mediump float;" +
                    "varying vec2 v_tex;" +
                    "uniform float u_scale;" +
                    "uniform float u_phase;" +
                    "uniform vec2 u_dir;" +
                    "void main() {" +
                    "  float len = 1.0 - length(v_tex);" +
                    "  if (u_dir.x == 0.0 && u_dir.y == 0.0){" +
                    "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;" +
                    "  } else {" +
                    "  float a = smoothstep(0.0, 2.0 / u_scale, len);" +
                    "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);" +
                    "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));" +
                    "  vec2 dir = normalize(v_tex);" +
                    "  float d = 1.0 - dot(dir, u_dir); " +
                    "  d = clamp(step(0.5, d), 0.4, 0.7);" +
                    "  a = d * (a - (b + c)) + c;" +
                    "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;" +
                    "}}";

            int shader = org.oscim.renderer.GLShader.createProgram(vs, fs);

            if (shader == 0)
                return false;

            program = shader;
            mvpLocation = GLES20.glGetUniformLocation(shader, "u_mvp");

            return true;

        }

        /**
         * Holds the bitmap's monitor while the buckets are passed to setReady(...).
         */
        protected synchronized void uploadBitmap() {
            // With no bitmap nothing is compiled and readiness is left as it was. The readiness
            // taken from compile(true) is overwritten in the same update pass by the isEnabled
            // check.
            if (bitmap != null) {
                synchronized (bitmap) {
                    setReady(buckets.compile(true));
                }
            }
        }

        protected void applyTransform(GLMatrix m, GLViewport viewport,
                                      boolean rotate, float angle) {

            // The offset from the viewport centre in map units is multiplied by tile size times
            // scale to get pixels. For example, an offset of 0.001 with a product of 1024 gives
            // about 1 pixel.
            double x = mapPosition.x - viewport.pos.x;
            double y = mapPosition.y - viewport.pos.y;
            double mul = org.oscim.core.Tile.SIZE * viewport.pos.scale;

            // The translation is moved back by four times the drawn size on each axis, so a marker
            // drawn 16 wide is shifted 64 units.
            viewport.mvp.setTransScale((float) (x * mul - bitmapWidth * 4),
                    (float) (y * mul - bitmapHeight * 4),
                    1);

            // With rotate, the translation is combined with viewport.viewproj, otherwise with
            // viewport.view. The result is then loaded into u_mvp.
            if (rotate)
                viewport.mvp.multiplyLhs(viewport.viewproj);
            else
                viewport.mvp.multiplyLhs(viewport.view);

            viewport.mvp.setAsUniform(mvpLocation);
        }

        @Override
        public void update(GLViewport v) {

            // A rebuild runs once after each bitmap change. A new BitmapBucket replaces the old
            // contents, and needsUpload asks for compilation in the same pass.
            if (!bucketsReady) {
                bucketsReady = true;

                // The shader is compiled on the first rebuild and again after a failed compile,
                // but not on later bitmap changes.
                if (program == 0)
                    initShader();

                buckets.clear();

                if (bitmap != null) {
                    bitmapBucket = new BitmapBucket(true);
                    bitmapBucket.setBitmap(bitmap, bitmapWidth, bitmapHeight);
                    buckets.set(bitmapBucket);

                    needsUpload = true;
                }
            }

            // The upload comes before the enable check, so buckets are compiled even while the
            // layer is disabled.
            if (needsUpload) {
                needsUpload = false;

                uploadBitmap();
            }

            // When isEnabled() is false, setReady(false) is called and the position work is skipped.
            if (!CompassLayer.this.isEnabled()) {
                setReady(false);
                return;
            } else {
                setReady(true);
            }

            int width = CompassLayer.this.mMap.getWidth();
            int height = CompassLayer.this.mMap.getHeight();

            // Fills bounds with the visible area, with no extra margin, in the same projected
            // units as the layer's mapPosition.
            v.getBBox(bounds, 0);

            double x = CompassLayer.this.mapPosition.x;
            double y = CompassLayer.this.mapPosition.y;

            // a position outside the visible bounds is pulled back onto them
            if (!bounds.contains(CompassLayer.this.mapPosition)) {
                x = FastMath.clamp(x, bounds.xmin, bounds.xmax);
                y = FastMath.clamp(y, bounds.ymin, bounds.ymax);
            }

            v.toScreenPoint(x, y, screenPosition);

            // The code treats toScreenPoint's result as an offset from the screen centre, so it
            // adds half the map size to measure from the top-left corner.
            double sx = screenPosition.x + (width / 2);
            double sy = screenPosition.y + (height / 2);

            // Each axis counts 1 only when its pixel lies strictly between 0 and size minus 1;
            // otherwise the pixel is snapped to that edge. With width 1080, sx 1079.5 truncates to
            // 1079, is snapped to 1080, and w stays 0, so onScreen becomes false.
            int w = 0;
            if (((int) sx) >= (width - 1)) {
                sx = width;
            } else if (((int) sx) <= 0) {
                sx = 0;
            } else {
                w++;
            }

            int h = 0;
            if (((int) sy) >= (height - 1)) {
                sy = height;
            } else if (((int) sy) <= 0) {
                sy = 0;
            } else {
                h++;
            }
            onScreen = ((w + h) == 2);

            // Turns the snapped screen point back into map coordinates in the renderer's own
            // mapPosition, which render uses through applyTransform.
            v.fromScreenPoint(sx, sy, mapPosition);
        }

        protected void applyTransform(GLViewport v, boolean rotate) {
            applyTransform(v, rotate, 8);
        }

        protected void applyTransform(GLViewport v, boolean rotate, float scale) {
            applyTransform(v.mvp, v, rotate, scale);
        }

        @Override
        public void render(GLViewport viewport) {

            // Nothing is drawn when the last update found the point outside the screen.
            if (!onScreen)
                return;

            // Switches to the marker program, turns blending on and turns both tests off before
            // any bucket is drawn.
            org.oscim.renderer.GLState.useProgram(program);
            org.oscim.renderer.GLState.blend(true);
            org.oscim.renderer.GLState.test(false, false);

            applyTransform(viewport, true);

            mapPosition2 = CompassLayer.this.mMap.getMapPosition();
            // The ratio of the viewport scale to the map's current scale goes to the line and
            // texture renderers. For example, 8 over 4 gives 2.
            float scale = (float) (viewport.pos.scale / mapPosition2.scale);
            mapPosition2 = null;

            org.oscim.renderer.bucket.RenderBucket l = buckets.get();

            // setMatrix means the rotated matrix is loaded. The first texture bucket (type 6)
            // loads the unrotated one, and the next bucket of another type loads the rotated one
            // again.
            boolean setMatrix = true;

            // each bucket renderer returns the next bucket to draw
            while (l != null) {
                buckets.bind();

                if (!setMatrix && (l.type != 6)) {
                    applyTransform(viewport, true);
                    setMatrix = true;
                }

                switch (l.type) {
                    case 0:
                        l = LineBucket.Renderer.draw(l, viewport, scale, buckets);
                        break;

                    case 1:
                        l = LineTexBucket.Renderer.draw(l, viewport, scale, buckets);
                        break;

                    case 2:
                        l = PolygonBucket.Renderer.draw(l, viewport, 1, true);
                        break;

                    case 3:
                        l = org.oscim.renderer.bucket.MeshBucket.Renderer.draw(l, viewport);
                        break;

                    case 5:
                        l = org.oscim.renderer.bucket.HairLineBucket.Renderer.draw(l, viewport);
                        break;

                    case 6:
                        if (setMatrix) {
                            applyTransform(viewport, false);
                            setMatrix = false;
                        }

                        l = TextureBucket.Renderer.draw(l, viewport, scale);
                        break;

                    case 7:
                        l = BitmapBucket.Renderer.draw(l, viewport, 1, 1);
                        break;
                    default:
                        // Unknown types are skipped through l.next so the loop ends.
                        l = l.next;
                }
            }
        }
    }
}

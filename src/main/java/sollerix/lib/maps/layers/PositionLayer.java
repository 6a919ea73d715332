/*
 * Draws a bitmap marker at a tracked position on the OpenGL map and hides it when there is no
 * position. setPosition moves the stored Mercator point and enables the layer, or disables it when
 * given null. updatePosition starts a self-posting repaint task, which setEnabled(false) and
 * onDetach stop. On each frame, the inner renderer's update pass rebuilds and compiles the bitmap
 * bucket after a bitmap change, then clamps the point to the view and snaps it to the screen edge.
 * The draw pass walks the buckets only when the point lies inside the screen.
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

public class PositionLayer extends org.oscim.layers.Layer {
    private org.oscim.backend.canvas.Bitmap bitmap;
    /**
     * The drawn size, set in setBitmap from the bitmap size divided by its scale. applyTransform
     * subtracts four times each value from the marker's translation.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Projected position written by updatePosition: x in field x, y in field y. The renderer's
     * update pass reads it.
     */
    private final org.oscim.core.Point mapPosition = new org.oscim.core.Point();
    /**
     * Set when update builds a new bitmap bucket, and cleared there just before uploadBitmap
     * compiles the buckets.
     */
    private boolean needsUpload;

    /**
     * False asks the next update pass to rebuild the buckets and recompile the shader. setBitmap
     * clears it and update sets it.
     */
    private boolean built;

    protected boolean visible = true;

    /**
     * Create a layer displaying a position.
     *
     * @param map being the map the layer will be added to
     * @param bitmap to use as the position marker
     */
    public PositionLayer(ActivityMap map, org.oscim.backend.canvas.Bitmap bitmap) {
        super(map.getMapView());
        mRenderer = new PositionRenderer(map.getMapView());
        // Only a non-null bitmap is stored. With null, the layer starts with no bitmap and update
        // builds no bucket.
        setBitmap(bitmap);
    }

    /**
     * Set the position marking bitmap.
     *
     * @param bitmap the new bitmap
     */
    private synchronized void setBitmap(org.oscim.backend.canvas.Bitmap bitmap) {
        // Divisor 6, so a 120 by 60 bitmap is drawn as 20 by 10.
        setBitmap(bitmap, 6);
    }

    // the drawn size is the bitmap size divided by scale
    private synchronized void setBitmap(org.oscim.backend.canvas.Bitmap bitmap, int scale) {
        // Integer division truncates, so a side of 50 pixels with scale 6 gives 8.
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth() / scale;
            bitmapHeight = bitmap.getHeight() / scale;

            this.bitmap = bitmap;
            built = false;
        }
    }

    public void updatePosition(double latitude, double longitude, double accuracy) {
        // Stores latitude as y and longitude as x in projected form for the renderer, then starts
        // the repaint task if it is not already running.
        mapPosition.y = MercatorProjection.latitudeToY(latitude);
        mapPosition.x = MercatorProjection.longitudeToX(longitude);
        ((PositionRenderer) mRenderer).setAnimating(true);
    }

    public void setPosition(final TrackPoint position) {
        // A null position calls setEnabled(false) and leaves the stored point where it was. A non-null
        // position moves the point first and then calls setEnabled(true).
        if(position == null)
        {
            setEnabled(false);
        } else {
            updatePosition(position.getLatitude(), position.getLongitude(), position.getAccuracy());
            setEnabled(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A call with the state isEnabled() already reports does nothing, so the repaint task is never
        // stopped twice.
        if (enabled == isEnabled())
            return;

        // Disabling stops the repaint task. Enabling leaves the restart to updatePosition, which
        // setPosition calls just before it.
        super.setEnabled(enabled);

        if (!enabled)
            ((PositionRenderer) mRenderer).setAnimating(false);
    }

    @Override
    public void onDetach() {
        // Stops the repaint task while mRenderer still points at the renderer, and only then drops
        // the reference.
        super.onDetach();
        ((PositionRenderer) mRenderer).setAnimating(false);
        mRenderer = null;
    }

    /**
     * The update pass update(GLViewport) builds buckets and decides whether the marker is on screen.
     * The draw pass render(GLViewport) draws only in that case.
     */
    public class PositionRenderer extends org.oscim.renderer.LayerRenderer {

        public final org.oscim.renderer.bucket.RenderBuckets buckets = new org.oscim.renderer.bucket.RenderBuckets();

        /**
         * Written on every update pass. It is true only when the snapped point lies strictly
         * inside the screen on both axes.
         */
        private boolean onScreen;
        /**
         * The posted task reads this on each run and stops reposting once it is false.
         */
        private boolean animating;

        private int program;
        private int mvpLocation;

        /**
         * The marker position after clamping and edge snapping, written by fromScreenPoint in
         * update and read by applyTransform. The layer's own mapPosition keeps the raw point.
         */
        private final org.oscim.core.Point mapPosition = new org.oscim.core.Point();
        private final org.oscim.core.Point screenPosition = new org.oscim.core.Point();
        private final org.oscim.core.Box bounds = new org.oscim.core.Box();

        public PositionRenderer(org.oscim.map.Map map) {


        }

        /**
         * Only a change of state acts. Clearing the flag lets the pending task lapse on its next
         * run. Setting it posts a task after 50 ms that requests a render and reposts itself at
         * most 50 ms later each time, for as long as the flag stays set.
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
                        PositionLayer.this.mMap.postDelayed(this, Math.min(50, diff));
                        PositionLayer.this.mMap.render();
                    }
                }
            };
            PositionLayer.this.mMap.postDelayed(task, 50);
        }

        /**
         * Builds the marker program from the two shader sources and keeps the u_mvp location used
         * by applyTransform. It returns false and leaves program unchanged when createProgram
         * returns 0.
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
         * Holds the bitmap's monitor while the buckets are handed to setReady(...), so other code locking
         * the same bitmap waits.
         */
        protected synchronized void uploadBitmap() {
            // With no bitmap, nothing is compiled and readiness stays as it was.
            if (bitmap != null) {
                synchronized (bitmap) {
                    setReady(buckets.compile(true));
                }
            }
        }

        protected void applyTransform(GLMatrix m, GLViewport viewport,
                                      boolean rotate, float angle) {

            // The map-unit offset from the viewport centre is scaled by tile size times scale into
            // pixels. For example, 0.002 times 512 gives about 1 pixel.
            double x = mapPosition.x - viewport.pos.x;
            double y = mapPosition.y - viewport.pos.y;
            double mul = org.oscim.core.Tile.SIZE * viewport.pos.scale;

            // The marker is shifted back by four times its drawn size on each axis. A 20 by 10
            // marker moves 80 and 40 units.
            viewport.mvp.setTransScale((float) (x * mul - bitmapWidth * 4),
                    (float) (y * mul - bitmapHeight * 4),
                    1);

            // Rotated drawing uses viewport.viewproj, and unrotated drawing uses only
            // viewport.view, before the result is loaded into u_mvp.
            if (rotate)
                viewport.mvp.multiplyLhs(viewport.viewproj);
            else
                viewport.mvp.multiplyLhs(viewport.view);

            viewport.mvp.setAsUniform(mvpLocation);
        }

        @Override
        public void update(GLViewport v) {

            if (!built) {
                built = true;

                // Each rebuild compiles a new program through initShader, whether or not one
                // already exists.
                initShader();

                buckets.clear();

                if (bitmap != null) {
                    BitmapBucket l = new BitmapBucket(true);
                    l.setBitmap(bitmap, bitmapWidth, bitmapHeight);
                    buckets.set(l);

                    needsUpload = true;
                }
            }

            // This runs before the enable check, so the bucket is compiled even while the layer is
            // hidden.
            if (needsUpload) {
                needsUpload = false;

                uploadBitmap();
            }

            // When isEnabled() is false, setReady(false) is called and the position work is skipped.
            if (!PositionLayer.this.isEnabled()) {
                setReady(false);
                return;
            } else {
                setReady(true);
            }

            int width = PositionLayer.this.mMap.getWidth();
            int height = PositionLayer.this.mMap.getHeight();

            // Fills bounds with the visible area, with no extra margin, in the projected units of
            // the stored point.
            v.getBBox(bounds, 0);

            double x = PositionLayer.this.mapPosition.x;
            double y = PositionLayer.this.mapPosition.y;

            // a position outside the visible bounds is pulled back onto them
            if (!bounds.contains(PositionLayer.this.mapPosition)) {
                x = FastMath.clamp(x, bounds.xmin, bounds.xmax);
                y = FastMath.clamp(y, bounds.ymin, bounds.ymax);
            }

            v.toScreenPoint(x, y, screenPosition);

            // The code treats the screen point as an offset from the centre and adds half the map
            // size to measure from the top-left.
            double sx = screenPosition.x + (width / 2);
            double sy = screenPosition.y + (height / 2);

            // Each axis counts only when its truncated pixel is strictly between 0 and size minus
            // 1. With height 1920, sy 0.7 truncates to 0, is snapped to 0, and h stays 0, so
            // onScreen is false.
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

            // The snapped pixel goes back to map coordinates in the renderer's mapPosition, from
            // which render places the marker.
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

            // Skips all GL work when the last update placed the point on or beyond a screen edge.
            if (!onScreen)
                return;

            // The map position is read before GL state changes, and its scale divides the viewport
            // scale below.
            final org.oscim.core.MapPosition curPos = PositionLayer.this.mMap.getMapPosition();

            org.oscim.renderer.GLState.useProgram(program);
            org.oscim.renderer.GLState.blend(true);
            org.oscim.renderer.GLState.test(false, false);

            applyTransform(viewport, true);

            // The scale for the line and texture renderers. For example, a viewport scale of 6
            // over a map scale of 3 gives 2.
            float scale = (float) (viewport.pos.scale / curPos.scale);

            org.oscim.renderer.bucket.RenderBucket l = buckets.get();

            // true means the rotated matrix is loaded. A texture bucket swaps once to the
            // unrotated one, and the next bucket of another type swaps it back.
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
                        // Unknown types are skipped through l.next, so the loop still advances.
                        l = l.next;
                }
            }
        }
    }
}

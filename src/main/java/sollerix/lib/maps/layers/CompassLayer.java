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
import org.oscim.utils.b_2;

/**
 * Like PositionLayer, but the bitmap is set through setPosition and enabling is forwarded to the
 * compass.
 */
public class CompassLayer extends org.oscim.layers.c {
    private org.oscim.backend.canvas.a bitmap;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Projected position written by updatePosition: x in field a, y in field b.
     */
    private final org.oscim.core.f mapPosition = new org.oscim.core.f();
    private final Compass compass;

    private boolean needsUpload;

    /**
     * Despite its name, false requests a rebuild. setBitmap clears it, and the renderer's next
     * update pass sets it.
     */
    private boolean dirty;

    protected boolean visible = true;

    /**
     * Create a layer displaying a position.
     *
     * @param map being the map the layer will be added to
     */
    public CompassLayer(ActivityMap map, Compass compass) {
        super(map.getMapView());
        c_3 = new CompassRenderer(map.getMapView());
        this.compass = compass;
    }

    public void updatePosition(double latitude, double longitude, double accuracy) {
        mapPosition.b = MercatorProjection.a(latitude);
        mapPosition.a = MercatorProjection.c(longitude);
        ((CompassRenderer) c_3).setAnimating(true);
    }

    public void setPosition(final TrackPoint position, org.oscim.backend.canvas.a bitmap) {
        // A null position keeps the old point but still sets the bitmap.
        if (position != null)
            updatePosition(position.getLatitude(), position.getLongitude(), position.getAccuracy());
        setBitmap(bitmap);
    }

    /**
     * Set the position marking bitmap.
     *
     * @param bitmap the new bitmap
     */
    public synchronized void setBitmap(org.oscim.backend.canvas.a bitmap) {
        setBitmap(bitmap, 6);
    }

    // the drawn size is the bitmap size divided by scale
    public synchronized void setBitmap(org.oscim.backend.canvas.a bitmap, int scale) {
        // A null bitmap is ignored and no rebuild is requested.
        if (bitmap != null) {
            // Integer division: with scale 6, a 96-pixel bitmap draws 16 wide.
            bitmapWidth = bitmap.b() / scale;
            bitmapHeight = bitmap.c() / scale;

            this.bitmap = bitmap;
            dirty = false;
        }
    }

    @Override
    public void a(boolean enabled) {
        // A call with the state g() already reports does nothing, so the compass is not told
        // twice.
        if (enabled == g())
            return;

        super.a(enabled);

        // Disabling stops the repaint task. Enabling leaves that to updatePosition.
        if (!enabled)
            ((CompassRenderer) c_3).setAnimating(false);

        // The compass follows every change of state, in both directions.
        compass.setEnabled(enabled);
    }

    /**
     * The update pass sets up buckets and on-screen state, and the draw pass draws only when
     * onScreen is true.
     */
    public class CompassRenderer extends org.oscim.renderer.g {

        public final org.oscim.renderer.bucket.f buckets = new org.oscim.renderer.bucket.f();

        private boolean onScreen;
        private boolean animating;

        private int program;
        private int mvpLocation;

        private final org.oscim.core.f mapPosition = new org.oscim.core.f();
        private final org.oscim.core.f screenPosition = new org.oscim.core.f();
        private BitmapBucket bitmapBucket;
        private org.oscim.core.e mapPosition2;
        private final org.oscim.core.b bounds = new org.oscim.core.b();

        public CompassRenderer(org.oscim.map.b map) {

        }

        /**
         * Only a change of state has any effect. Switching on posts a self-reposting task that
         * ends once animating is false.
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
                        // The repost delay is never more than 50 ms.
                        long diff = now - lastTime;
                        CompassLayer.this.b_3.a(this, Math.min(50, diff));
                        CompassLayer.this.b_3.c();
                    }
                }
            };
            CompassLayer.this.b_3.a(task, 50);
        }

        /**
         * Returns false when compiling gives 0, leaving program and mvpLocation unchanged. The
         * update pass ignores the result.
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

            // len is 1 at the centre and 0 at distance 1. With u_dir zero the colour fades
            // linearly by len.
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

            int shader = org.oscim.renderer.c.a(vs, fs);

            if (shader == 0)
                return false;

            program = shader;
            mvpLocation = GLES20.glGetUniformLocation(shader, "u_mvp");

            return true;

        }

        /**
         * Holds the bitmap's monitor while the buckets are passed to a(...).
         */
        protected synchronized void uploadBitmap() {
            if (bitmap != null) {
                synchronized (bitmap) {
                    a(buckets.a(true));
                }
            }
        }

        protected void applyTransform(GLMatrix m, GLViewport viewport,
                                      boolean rotate, float angle) {

            // Offset from the viewport centre, scaled by mul. The origin moves by four times the
            // drawn size; for example, bitmapHeight 16 gives 64.
            double x = mapPosition.a - viewport.E.a;
            double y = mapPosition.b - viewport.E.b;
            double mul = org.oscim.core.j.a * viewport.E.c;

            viewport.D.c((float) (x * mul - bitmapWidth * 4),
                    (float) (y * mul - bitmapHeight * 4),
                    1);

            if (rotate)
                viewport.D.c(viewport.a);
            else
                viewport.D.c(viewport.B);

            viewport.D.a(mvpLocation);
        }

        @Override
        public void a(GLViewport v) {

            // Runs once after each setBitmap: compiles the shader, empties the buckets, adds the
            // bitmap bucket and flags an upload.
            if (!dirty) {
                dirty = true;

                initShader();

                buckets.c();

                if (bitmap != null) {
                    bitmapBucket = new BitmapBucket(true);
                    bitmapBucket.a(bitmap, bitmapWidth, bitmapHeight);
                    buckets.a(bitmapBucket);

                    needsUpload = true;
                }
            }

            if (needsUpload) {
                // Cleared before uploading, so the upload runs once per rebuild.
                needsUpload = false;

                uploadBitmap();
            }

            // When g() is false, a(false) is called and the position work is skipped.
            if (!CompassLayer.this.g()) {
                a(false);
                return;
            } else {
                a(true);
            }

            int width = CompassLayer.this.b_3.a();
            int height = CompassLayer.this.b_3.b();

            v.a(bounds, 0);

            double x = CompassLayer.this.mapPosition.a;
            double y = CompassLayer.this.mapPosition.b;

            // a position outside the visible bounds is pulled back onto them
            if (!bounds.a(CompassLayer.this.mapPosition)) {
                x = b_2.a(x, bounds.a, bounds.b);
                y = b_2.a(y, bounds.c, bounds.d);
            }

            v.b(x, y, screenPosition);

            // Adding half the size turns centre-relative coordinates into pixels; for example,
            // height 1920 and y 0 gives 960.
            double sx = screenPosition.a + (width / 2);
            double sy = screenPosition.b + (height / 2);

            // Only coordinates strictly inside the screen count. Edge values are pinned to 0 or
            // the size, and onScreen becomes false.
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

            // The pinned point goes into the renderer's mapPosition for applyTransform. The
            // layer's point is unchanged.
            v.a(sx, sy, mapPosition);
        }

        protected void applyTransform(GLViewport v, boolean rotate) {
            applyTransform(v, rotate, 8);
        }

        protected void applyTransform(GLViewport v, boolean rotate, float scale) {
            applyTransform(v.D, v, rotate, scale);
        }

        @Override
        public void b(GLViewport viewport) {

            // Nothing is drawn when the marker was at or beyond an edge.
            if (!onScreen)
                return;

            org.oscim.renderer.d.a(program);
            org.oscim.renderer.d.a(true);
            org.oscim.renderer.d.a(false, false);

            applyTransform(viewport, true);

            mapPosition2 = CompassLayer.this.b_3.h();
            float scale = (float) (viewport.E.c / mapPosition2.c);
            // Kept only long enough to compute scale.
            mapPosition2 = null;

            org.oscim.renderer.bucket.e l = buckets.b();

            boolean setMatrix = true;

            // each bucket renderer returns the next bucket to draw
            while (l != null) {
                buckets.e();

                // After type 6 buckets, which use the rotate=false matrix, any other type restores
                // the rotate=true matrix first.
                if (!setMatrix && (l.type != 6)) {
                    applyTransform(viewport, true);
                    setMatrix = true;
                }

                switch (l.type) {
                    case 0:
                        l = LineBucket.Renderer.a(l, viewport, scale, buckets);
                        break;

                    case 1:
                        l = LineTexBucket.Renderer.a(l, viewport, scale, buckets);
                        break;

                    case 2:
                        l = PolygonBucket.Renderer.a(l, viewport, 1, true);
                        break;

                    case 3:
                        l = org.oscim.renderer.bucket.d.a.a(l, viewport);
                        break;

                    case 5:
                        l = org.oscim.renderer.bucket.c.a.a(l, viewport);
                        break;

                    case 6:
                        if (setMatrix) {
                            applyTransform(viewport, false);
                            setMatrix = false;
                        }

                        l = TextureBucket.Renderer.a(l, viewport, scale);
                        break;

                    case 7:
                        l = BitmapBucket.Renderer.a(l, viewport, 1, 1);
                        break;
                    default:
                        // Unknown types are skipped through l.s so the loop ends.
                        l = l.s;
                }
            }
        }
    }
}

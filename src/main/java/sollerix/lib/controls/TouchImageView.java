/*
 * Shows an image through one Matrix that both gesture detectors edit in place. Pinches scale it
 * about the pinch focus and one-finger scrolls move it, and each edit ends in applyMatrix, which
 * re-centres or clamps the mapped image against the view bounds. The zoom field tracks the matrix
 * scale relative to the fitted size and stays between 1 and MAX_ZOOM, and fitImage resets both
 * together. fitImage runs whenever a bitmap is set or the view size changes, so any zoom or pan is
 * discarded at those points.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that zooms with two fingers and pans with one. The image starts fitted to the
 * view; a double tap goes back to the fitted size, and a single tap on the fitted image asks the
 * close listener to close.
 */
public class TouchImageView extends ImageView {

	public interface OnCloseListener {
		void onClose();
	}

	/**
	 * Upper limit of the zoom, as a multiple of the fitted size.
	 */
	private static final float MAX_ZOOM = 5.0f;

	private Matrix matrix = new Matrix();
	/**
	 * Scale relative to the fitted image; onScale keeps it between 1.0 and MAX_ZOOM, and only
	 * fitImage sets it back to exactly 1.0.
	 */
	private float zoom = 1.0f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private OnCloseListener closeListener;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// setImageMatrix only takes effect with the MATRIX scale type; with any other type the
		// view would place the image itself.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Example: at zoom 4 a pinch factor of 1.5 would give 6, which is clamped to 5, so
				// factor becomes 5 / 4 = 1.25 and the matrix grows only by what the clamp allows.
				float newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * factor));
				factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At the fitted size panning is ignored. distanceX and distanceY are the amounts
				// scrolled since the previous call, so negating them moves the image with the
				// finger.
				if (zoom > 1.0f) {
					matrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitImage();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// onSingleTapConfirmed fires only after a double tap is ruled out, so a double tap
				// refits without also closing.
				if (zoom == 1.0f && closeListener != null) {
					closeListener.onClose();
				}
				return true;
			}
		});
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to both detectors, so a pinch and a scroll can come from the same
		// gesture. Returning true keeps the rest of the gesture coming to this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Scales the image to fit the view, centered, and resets the zoom.
	 */
	private void fitImage() {
		// Before layout, width and height are 0 and the matrix stays the identity; onSizeChanged
		// calls this again once a size is known.
		zoom = 1.0f;
		matrix.reset();
		Drawable d = super.getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& super.getWidth() > 0 && super.getHeight() > 0) {
			// CENTER scales uniformly so the whole image fits, and centres it on the other axis.
			// Example: a 2000x1000 image in a 1000x1000 view scales by 0.5 and sits 250 from the
			// top.
			matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, super.getWidth(), super.getHeight()), Matrix.ScaleToFit.CENTER);
		}
		super.setImageMatrix(matrix);
	}

	/**
	 * Keeps the zoomed image covering the view where it is larger than the view, so it cannot be
	 * dragged out of sight.
	 */
	private void applyMatrix() {
		Drawable d = super.getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			float dx = 0, dy = 0;
			float w = super.getWidth(), h = super.getHeight();
			// Example with w = 1000: a mapped width of 600 is centred whatever r.left is. A width
			// of 2000 with left 100 moves by -100, and with left -1500 and right 500 it moves by
			// 500, so no gap opens at either edge.
			if (r.width() <= w) dx = (w - r.width()) / 2 - r.left;
			else if (r.left > 0) dx = -r.left;
			else if (r.right < w) dx = w - r.right;
			// The vertical axis uses the same three cases with h, top and bottom.
			if (r.height() <= h) dy = (h - r.height()) / 2 - r.top;
			else if (r.top > 0) dy = -r.top;
			else if (r.bottom < h) dy = h - r.bottom;
			matrix.postTranslate(dx, dy);
		}
		super.setImageMatrix(matrix);
	}
}

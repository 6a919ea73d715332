package sollerix.lib.controls;

import sollerix.lib.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Rotates the compass image through a queue of animations, one range at a time.
 */
public class DirectionControl extends RelativeLayout {
	private CompassView compassView;
	private Display display;
	private ArrayList<RotationRange> pendingRotations;
	private float currentOrientation = 0.0f;
	
	/*-------------------------------------------------------------------*
	 *                             CTORS                                 *
	 *-------------------------------------------------------------------*/
	/**
	 * Standard ctor
	 * @param context The context
	 */
	public DirectionControl(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Standard ctor
	 * @param context The context
	 * @param attrs Attribute set
	 */
	public DirectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Standard ctor (called from resources)
	 * @param context The context
	 * @param attrs Attribute set
	 * @param defaultStyle Default style
	 */
	public DirectionControl(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initView(context);
	}
	
	/*-------------------------------------------------------------------*
	 *                       PRIVATE HELPER METHODS                      *
	 *-------------------------------------------------------------------*/
	/**
	 * Internal class that wraps the compass image
	 */
	private class CompassView extends View {
		private RectF bounds;
		private Bitmap bitmap;
		public CompassView(Context context) {
			super(context);
			bounds = new RectF();
		}
		
		/**
		 * Set the bitmap
		 * @param value the bitmap to draw
		 */
		public void setBitmap(Bitmap value) {
			bitmap = value;
		}
		
		/** Finalizer; recycles the bitmap
		 * @see java.lang.Object#finalize()
		 */
		@Override
	    protected void finalize() throws Throwable {
	    	if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
	        super.finalize();
	    } 		
		
		/**
		 * Draws the bitmap centered in the view
		 */
		@Override
		protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        if (this.bitmap != null) {
	        	try {
		        	final int x = (int)((this.bounds.right - this.bitmap.getWidth()) / 2.0f);
		        	final int y = (int)((this.bounds.bottom - this.bitmap.getHeight()) / 2.0f);
		        	canvas.drawBitmap(this.bitmap, x, y, null);
	        	}
	        	catch (Exception ex) {
	        		// drawing errors are ignored
	        	}
	        }
		}
		 
	    /**
	     * Stores the view size used for centering the bitmap
	     */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			this.bounds.right = w;
			this.bounds.bottom = h;
			super.onSizeChanged(w, h, oldw, oldh);
		}		
	}
	
	/**
	 * Call next animation
	 */
	private void animateNext() {
		if (this.pendingRotations.size() == 0) return;
		RotationRange r = this.pendingRotations.get(0);
		this.pendingRotations.remove(0);
		final float fromDegrees = r.getFrom();
		final float toDegrees = r.getTo();
		// compute the time (in ms)
		float ms = fromDegrees - toDegrees; 
		if (ms == 0.0f) {
			animateNext();
			return;
		}
		// always positive time..
		if (ms < 0.0f) ms = -ms;
		// create and start the animation
		final RotateAnimation roateanimation = new RotateAnimation(fromDegrees, toDegrees,
		    Animation.RELATIVE_TO_SELF, 0.5f,
		    Animation.RELATIVE_TO_SELF, 0.5f);
		roateanimation.setDuration((long)ms);
		roateanimation.setRepeatCount(0);
		// A RotateAnimation does not change the view itself, so fill-after keeps the final angle
		// visible once it ends.
		roateanimation.setFillAfter(true);
		roateanimation.setFillEnabled(true);
		this.compassView.startAnimation(roateanimation);	
		// once the animation is finished, start the next one or stop
		roateanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				animateNext();
			}});			
	}
			
	/**
	 * Initialize the view
	 * @param context the context
	 */
	private void initView(Context context) {
		if (context == null) return;
		this.pendingRotations = new ArrayList<RotationRange>();
		this.compassView = new CompassView(context);
		this.compassView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_direction);
		this.compassView.setBitmap(b);
		this.addView(this.compassView);
		
		// get the display for orientation
		if (context instanceof Activity) {
			final Activity a = (Activity)context;
			display = a.getWindowManager().getDefaultDisplay();
		}
		else {
			display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
	}	
	
	/*-------------------------------------------------------------------*
	 *                       PUBLIC METHODS                              *
	 *-------------------------------------------------------------------*/
    /**
     * Call this method to set current orientation (in degrees)
     * @param value The degrees value to set
     */
    public void setOrientation(float value) {
    	// Crossing north is split into two ranges so the image turns the short way. For example,
    	// 10 → 350 becomes 10 → 0.01, then 359.09 → 350. Likewise, 350 → 10 becomes 350 → 359.09,
    	// then 0.01 → 10.
    	final float OUTER_LIMIT = 359.09f;
    	final float INNER_LIMIT = 0.01f;
    	float r1 = this.currentOrientation;
    	float r2 = OUTER_LIMIT;
    	float r3 = 0.0f;
    	boolean complexRotation = false;
    	// current orientation unknown
    	if (r1 == -1000.0f)  {
    		if (!(value > 180.0f)) r2 = INNER_LIMIT;
    	}
    	// crossing the zero angle needs two rotations
    	else  {
    		// from a low angle to a high angle
        	if (this.currentOrientation < 90.0f && value > 270.0f) {
        		complexRotation = true;
        		r3 = OUTER_LIMIT;
        		r1 = INNER_LIMIT;
        	}
        	// from a high angle to a low angle
        	if (this.currentOrientation > 270.0f && value < 90.0f) {
        		complexRotation = true;
        		r3 = INNER_LIMIT;
        	}
        	else r2 = r1;
    	}
    	// determine current display orientation
    	int displayRotation = this.display.getRotation() * 90;
    	// rotate
    	if (complexRotation) {
    		this.pendingRotations.add(new RotationRange(this.currentOrientation + displayRotation, r2 + displayRotation));
    		this.pendingRotations.add(new RotationRange(r3 + displayRotation, displayRotation + value));
    	}
    	else this.pendingRotations.add(new RotationRange(this.currentOrientation + displayRotation, displayRotation + value));
    	// start animation unless one is still running
    	final Animation running = this.compassView.getAnimation();
    	if (running == null || running.hasEnded()) this.animateNext();
    	// update orientation
    	this.currentOrientation = value;
    }	
}

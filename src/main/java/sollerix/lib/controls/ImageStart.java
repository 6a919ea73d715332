/*
 * Draws a bitmap taken from the backgroundImage styled attribute, scaled to the view's height with
 * its aspect ratio kept and anchored at the top left. readAttributes takes the bitmap and its full
 * source rectangle, onSizeChanged computes the destination rectangle, and onDraw paints it. onDraw
 * never calls the ImageView drawing, so a normal image source set on this view is not shown.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageStart extends ImageView
{
	private Rect sourceRect;
	private RectF destRect;
	
	private Bitmap bitmap;
	
	public ImageStart(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	public ImageStart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	private void readAttributes(Context context, AttributeSet attrs)
	{
		if (attrs != null)
        {
        	Drawable drawable = null;
	        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageStart);

	    	drawable = array.getDrawable(R.styleable.ImageStart_backgroundImage);
	    	
	        array.recycle();
	        
	        // Only a BitmapDrawable is used; any other drawable leaves bitmap and sourceRect null,
	        // so nothing is ever drawn.
	        if (drawable != null)
	            if (drawable instanceof BitmapDrawable)
	            {
	            	bitmap = ((BitmapDrawable)drawable).getBitmap();
	            	sourceRect = new Rect();
	            	sourceRect.right = bitmap.getWidth();
	            	sourceRect.bottom = bitmap.getHeight();
	            }
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (bitmap != null && destRect != null)
			canvas.drawBitmap(bitmap, sourceRect, destRect,null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (sourceRect != null)
		{
			destRect = new RectF();
			
			// The width follows the source aspect ratio: a 200x100 bitmap in a view 50 high is
			// drawn 100 wide and 50 high from the left edge.
			destRect.right = h * ((float)sourceRect.right / (float)sourceRect.bottom);
			destRect.bottom = h;

			super.invalidate();
		}
	}
}

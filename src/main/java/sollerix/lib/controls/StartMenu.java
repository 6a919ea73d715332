/*
 * Draws a half-ring menu of four tappable segments, each with an icon, and reports taps as action
 * ids. The ring's centre sits near the right edge of the view. onSizeChanged builds one outline
 * per segment with createArcPath and stores it, along with a hit-test Region, through setMenuPath.
 * onDraw paints those outlines and places the icons at their middles, and onTouchEvent tests touch
 * points against the regions. The segment index is shared by icons, actionIds, menuPaths and
 * menuRegions, and selectedIndex picks the segment painted in the pressed colour.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StartMenu extends View
{
	/**
	 * Receives the R.id action value stored for the tapped segment, not the segment's position.
	 */
	public interface OnMenuItemClickListener {
		public void onMenuItemClick(int menuIndex);
	}
	
	// Resource depndant values
	private int[] actionIds;
	private Paint fillPaint;
	/**
	 * init fills icons and actionIds with four entries in segment order, so index i in both refers
	 * to the same segment.
	 */
	private Bitmap[] icons;
	private OnMenuItemClickListener listener;
	private Paint pressPaint;
	
	// attributes dependant values
	private int menuColor;
	private int menuPressColor;
	
	// control state
	private int selectedIndex = -1;
	/**
	 * Upper bound for a sweep, kept just below a full turn so an arc's start and end points stay
	 * distinct.
	 */
	private final float maxAngle = 359.9999f;
	/**
	 * onSizeChanged fills these arrays and onDraw and onTouchEvent read them, so a non-zero size
	 * must have been reported before either can use them.
	 */
	private Path[] menuPaths;
	private Region[] menuRegions;
	private float innerRadius;
	private float outerRadius;
	
	// touch handling values;
	private int downIndex = -1;
	
	
	/**
	 * Builds a closed ring segment in four steps: a radial edge from the inner to the outer
	 * radius, the outer arc, a radial edge back in, and the inner arc traced in reverse. Angles
	 * are in degrees, clockwise from the positive x axis, as Canvas measures them.
	 */
	private Path createArcPath(float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float sweepAngle) 
	{
		float angleAdjust = 0.75f;
		float adjustedSweep = sweepAngle;
		
		if (adjustedSweep > maxAngle) adjustedSweep = maxAngle;
		if (adjustedSweep < -maxAngle) adjustedSweep = -maxAngle;
		
		// Moves the arc start back by 0.75 degrees and moves each radial edge inward by d. For
		// startAngle 90 and sweep 45, the arcs run from 89.25 to 134.25, the first edge sits at
		// 90.75 and the second at 132.75.
		float topAngle = startAngle - angleAdjust;
		
	    RectF outerRect = new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
	    RectF innerRect = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
	  
	    Path path = new Path();
	    // angular gap left between neighbouring segments
	    final float d = 1.5f;
	    
	    double sa = Math.toRadians(topAngle + d);
	    path.moveTo((float)(centerX + innerRadius * Math.cos(sa)), (float)(centerY + innerRadius * Math.sin(sa)));
	    path.lineTo((float)(centerX + outerRadius * Math.cos(sa)), (float)(centerY + outerRadius * Math.sin(sa)));
	    
	    // arcTo without forceMoveTo adds a straight line from the outer edge point to the arc
	    // start, which joins the outline.
	    path.arcTo(outerRect, topAngle, adjustedSweep);
	    
	    sa = Math.toRadians(topAngle + adjustedSweep - d);
	    path.lineTo((float)(centerX + innerRadius * Math.cos(sa)), (float)(centerY + innerRadius * Math.sin(sa)));
	    
	    // The negative sweep walks the inner arc back toward the starting side, so the path wraps
	    // around the segment.
	    path.arcTo(innerRect, topAngle + adjustedSweep, -adjustedSweep);
	    
	    return path;
	}
	
	/**
	 * Returns a square centred on the point at the given angle and radius, with iconSize as half
	 * its side.
	 */
	private RectF iconBounds(float angle, float cx, float cy, float iconRadius, float iconSize)
	{
		float posX = (float)(cx + iconRadius * Math.cos(Math.toRadians(angle)));
		float posY = (float)(cy + iconRadius * Math.sin(Math.toRadians(angle)));
		
		return new RectF(posX - iconSize, posY - iconSize, posX + iconSize, posY + iconSize);
	}
	
	/**
	 * Ignores indices outside actionIds, so an out-of-range segment never reaches the listener.
	 */
	private void notifyItemClicked(int index) 
	{
		if (listener != null && index >= 0 && index < actionIds.length) {
			listener.onMenuItemClick(actionIds[index]);
		}
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		Resources res = context.getResources();	
		
		// The resource colours are set first because readAttributes uses them as defaults for
		// attributes the layout does not set.
		menuColor = ColorUtils.getContextColor(context, R.color.start_menu);
		menuPressColor = ColorUtils.getContextColor(context, R.color.appthemelight_color);
		
		readAttributes(context, attrs);
		
		int iconId = 0;
		// The layout editor preview skips the AppBase lookup, and an id of zero falls back to the
		// info icon.
		if (!this.isInEditMode()) { 
			iconId = AppBase.getInstance().getServices().getIconResId();
		}
		if (iconId == 0) iconId = R.drawable.ic_start_info;
		
		icons = new Bitmap[4];
		icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_start_adventures);
		icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_start_pois);
		icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_start_map);
		icons[3] = BitmapFactory.decodeResource(res, iconId);
		
		actionIds = new int[4];
		actionIds[0] = R.id.action_adventures;
		actionIds[1] = R.id.action_pois;
		actionIds[2] = R.id.action_maps;
		actionIds[3] = R.id.action_app_info;
		
		menuPaths = new Path[4];
		menuRegions = new Region[4];
		
		// The paints are created after readAttributes so they pick up any colours given as XML
		// attributes.
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(menuColor);
		fillPaint.setStrokeWidth(1);
		
		pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pressPaint.setStyle(Paint.Style.FILL);
		pressPaint.setColor(menuPressColor);
		pressPaint.setStrokeWidth(1);
	}
	
	
	/**
	 * Stores the outline and a Region of the same shape, and onTouchEvent uses that region for hit
	 * testing.
	 */
	private void setMenuPath(Path path, int index) {
		menuPaths[index] = path;
		
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		
		Region reg = new Region();
		// Region.setPath needs a clip region, and the path bounds, cut to integer pixels, serve as
		// that clip.
		reg.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
		menuRegions[index] = reg;
	}
	
	private void readAttributes(Context context, AttributeSet attrs)
	{
		if (attrs != null) {
			TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.StartMenu);
			
			// Walks only the attributes present in the layout, so a colour changes only when its
			// attribute is set. recycle releases the TypedArray after use.
			for (int i=0; i<attrArray.getIndexCount(); i++) {
				int attribute = attrArray.getIndex(i);
				if (attribute == R.styleable.StartMenu_menuColor) {
					menuColor = attrArray.getColor(attribute, menuColor);
				} else if (attribute == R.styleable.StartMenu_menuPressColor) {
					menuPressColor = attrArray.getColor(attribute, menuPressColor);
				} 
			}
			
			attrArray.recycle();
		}
	}
	
	public StartMenu(Context context) {
		super(context);
		
		init(context, null);
	}

	public StartMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}

	public StartMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context, attrs);
	}

	@SuppressLint("NewApi")
	public StartMenu(Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
		super(context, attrs, defStyle, defaultStyle);
		
		init(context, attrs);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The icons use the same centre as the segments: two pixels in from the right edge and,
		// with integer division, half the height.
		float centerX = getMeasuredWidth() - 2;
		float centerY = getMeasuredHeight() / 2;
		float cx = centerX;
		float cy = centerY;
		// 112.5 is the middle of the first segment, which runs from 90 to 135 degrees, and each
		// step of 45 moves to the next middle. With width 300, the outer radius is 300 and the
		// inner 120, so each icon is centred at radius 210 in a 120-pixel square.
		float currentAngle = 112.5f;
		float iconRadius = (outerRadius + innerRadius) / 2;
		float iconSize = (outerRadius - innerRadius) / 3;
		
		for (int i=0; i<menuPaths.length; i++) {
			// Only the segment matching selectedIndex gets the pressed colour, and -1 matches
			// none.
			Paint p = selectedIndex == i ? pressPaint : fillPaint;			
			canvas.drawPath(menuPaths[i], p);
			
			// center bitmap
			RectF rect = iconBounds(currentAngle, cx, cy, iconRadius, iconSize);
			canvas.drawBitmap(icons[i], null, rect, null);
			
			currentAngle += 45;
		}		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// A zero dimension leaves the previous paths and regions in place.
		if (w != 0 && h != 0) {
			float adjust = 2;
			float centerX = w - adjust;
			float centerY = h / 2 - adjust;
			float largestFit = w;
			// The outer radius equals the width, so the ring spans the whole width from a centre
			// at the right edge. The inner radius is 40 percent of it; width 300 gives 300 and
			// 120.
			outerRadius = largestFit;
			innerRadius = largestFit / 2.5f;
						
			// The four segments cover 90 to 270 degrees in 45-degree steps, the left half of the
			// ring from bottom to top. They follow the same order as icons and actionIds.
			Path path = createArcPath(centerX, centerY, innerRadius, outerRadius, 90, 45);			
			setMenuPath(path, 0);
			
			path = createArcPath(centerX, centerY, innerRadius, outerRadius, 135, 45);
			setMenuPath(path, 1);
			
			path = createArcPath(centerX, centerY, innerRadius, outerRadius, 180, 45);
			setMenuPath(path, 2);
			
			path = createArcPath(centerX, centerY, innerRadius, outerRadius, 225, 45);
			setMenuPath(path, 3);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Every event starts by clearing the highlight, and only a DOWN inside a segment sets it
		// again.
		selectedIndex = -1;
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch (event.getAction()) {
	        // A DOWN outside every segment returns false, so by the usual View rules the rest of
	        // that gesture is not delivered here.
	        case MotionEvent.ACTION_DOWN:
	                for(int i=0; i<menuRegions.length; i++) {
	                	Region r = menuRegions[i];
	                        if(r.contains(x, y)) {
	                                selectedIndex = i;
	                                downIndex = i;
	                                invalidate();
	                                handled = true;
	                                break;
	                        }
	                }
	                break;
	
	        // UP reports whichever segment contains the release point, even if the press began in
	        // another one.
	        case MotionEvent.ACTION_UP:
	                for(int i=0; i<menuRegions.length; i++) {
	                	Region r = menuRegions[i];
	                        if(r.contains(x, y)) {
	                                downIndex = -1;
	                                notifyItemClicked(i);
	                                invalidate();
	                                handled = true;
	                                break;
	                        }
	                }
	                break;
	
	        case MotionEvent.ACTION_MOVE:
	                // While a press is active, staying inside any segment returns true at once.
	                // Leaving all of them cancels the press.
	                if (downIndex >= 0) {
	                        for(int i=0; i<menuRegions.length; i++) {
	                        	Region r = menuRegions[i];
	                                if(r.contains(x, y)) {
	                                        return true;
	                        }
	                }
	
	                selectedIndex = -1;
	                downIndex = -1;
	            }
	
	            invalidate();		
	            break;
	
	        // OUTSIDE only redraws, which paints with the highlight already cleared above.
	        case MotionEvent.ACTION_OUTSIDE:
	                invalidate();
	                handled = true;
	                break;
		}
		
		return handled;
	}
	
	/**
	 * Register a new callback to be invoked when a menu item is clicked.
	 * 
	 * @param listener the callback that will be invoked.
	 */
	public void setOnStartMenuOnClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}
}

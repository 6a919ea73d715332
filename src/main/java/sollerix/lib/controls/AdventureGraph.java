package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.WaypointList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * This class displays the adventure data as a graph.
 * It renders the graph into a cached bitmap,
 * so the redraw is quick.
 */
public class AdventureGraph extends View {
	
	private Paint borderPaint;
	private Paint fillPaint;
	private Paint gradientPaint;
	private Paint horizontalGridPaint;
	private Paint verticalGridPaint;
	private Paint textPaint;
	private Paint patternPaint;
	private int width;
	private int height;
	private int textSize;
	private final int padding = 5;
	private RectF bounds;
	private Path fillPath;
	private Path linePath;
	private TrackingData trackingData;
	private Adventure adventure;
	private double minValue = Double.MAX_VALUE;
	private double maxValue = Double.MIN_VALUE;
	private double totalDistance;
	private double yStep;
	private double xStep;
	private boolean drawAll;
	private static final Typeface labelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private long lastUpdateTime;
	/**
	 * Rendered once and returned by every later onDraw. Only updateAdventure and the finalizer
	 * recycle and clear it; setTrackingData and size changes leave it alone.
	 */
	private Bitmap cachedBitmap;

	/************************************************************************
	 *          Construction                                                *
	 ************************************************************************/
	
	/**
	 * Ctor.
	 * @param context the context
	 */
	public AdventureGraph(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Ctor.
	 * @param context the context
	 * @param attrs attributes
	 */
	public AdventureGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Ctor.
	 * @param context the context
	 * @param attrs attributes
	 * @param defStyle style
	 */
	public AdventureGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Ctor.
	 * @param context the context
	 * @param attrs attributes
	 * @param defStyle style
	 * @param defStyleRes style resource
	 */
	@SuppressLint("NewApi") 
	public AdventureGraph(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initialize(context);
	}

	/************************************************************************
	 *         Internal helpers                                             *
	 ************************************************************************/
	
	/**
	 * Sets a gradient shader for the given area code on the gradient paint
	 * @param corineCode The color code (defined in Corine class)
	 * @return Return the gradient paint
	 */
	private Paint createGradientPaint(int corineCode) {
		// Modifies and returns the shared gradientPaint, so each call replaces the previous
		// shader. The gradient runs over the full view height, from alpha 250 at the top to 150 at
		// the bottom.
		int c = Corine.fromCode(corineCode).getColor();
		Shader shader = new LinearGradient(0, 0, 0, height, 
				ColorUtils.withAlpha(c, 250), 
				ColorUtils.withAlpha(c, 150), 
				Shader.TileMode.CLAMP);
		gradientPaint.setShader(shader);
		return gradientPaint;
	}
	
	/**
	 * Create a new paint
	 * @param color color
	 * @param width stroke width
	 * @param fill if true, the fill paint will be created
	 * @return Return the new paint
	 */
	private Paint createPaint(int color, int width, boolean fill) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStrokeWidth(width);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		if (fill) {
			p.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			p.setStyle(Paint.Style.STROKE);
		}
		return p;
	}	
	
	/**
	 * Update the bounds
	 */
	private void updateBounds() {
		bounds.left = 0;
		bounds.right = width;
		bounds.bottom =  height;
		if (drawAll) {
			// The left margin fits a label as wide as "0000.". The bottom reserves one text line
			// plus padding for the distance labels.
			bounds.left = textPaint.measureText("0000.");
			bounds.bottom =  height - textSize - padding;
		}		
	}
	
	/**
	 * Initialize all the internal objects and settings
	 * @param context the context
	 */
	private void initialize(Context context) {
		Surface.initPaints();
		bounds = new RectF();
		
		Resources resources = context.getResources();
		textSize = resources.getDimensionPixelSize(R.dimen.adventure_graph_text_size);
		textPaint = createTextPaint();
		fillPaint = createPaint(Color.argb(50, 0, 0, 0), 1, true);
		borderPaint = createPaint(Color.argb(100, 0, 0, 0), 1, false);
		horizontalGridPaint = createPaint(0xff6d4736, 1, false);
		verticalGridPaint = createPaint(0xff36546d, 1, false);
		
		patternPaint = new Paint();
		patternPaint.setColor(Color.WHITE);
		patternPaint.setStyle(Paint.Style.FILL);

		fillPath = new Path();
		linePath = new Path();
	}	
	
	/**
	 * Draws the area color
	 * @param canvas the canvas to draw on
	 * @param corineCode the area code
	 * @param path the path to fill with the pattern
	 */
	private void drawAreaFill(Canvas canvas, int corineCode, Path path) {
		Corine c = Corine.fromCode(corineCode);
		int colorPatternResource = c.getIconRes();

		// A pattern resource of 0 means the area has none, so the gradient is used. A failed
		// decode or draw also falls back to the gradient.
		if(colorPatternResource == 0){
			canvas.drawPath(fillPath,  createGradientPaint(corineCode));
		} else {
			try {
				Resources resources = super.getResources();
				Bitmap pattern = BitmapFactory.decodeResource(resources, colorPatternResource);
				BitmapShader patternShader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				patternPaint.setShader(patternShader);
				canvas.drawPath(path, patternPaint);
			}catch(Exception ex){
				ex.printStackTrace();
				canvas.drawPath(fillPath,  createGradientPaint(corineCode));
			}
		}	
	}	
	
	/**
	 * Draws the path if the paint is not null
	 * @param canvas the canvas to draw on
	 * @param path the path to draw
	 * @param paint the paint, may be null
	 */
	private void drawPathSafely(Canvas canvas, Path path, Paint paint) {
		// A null paint means the surface has no stroke of that kind, and nothing is drawn. Drawing
		// errors are printed and skipped.
		if(paint != null) {
			try {
				canvas.drawPath(path, paint);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}	
	
	/**
	 * Compute the scale for the diagram
	 */
	private void computeScale() {
		// no data to display
		if(adventure.getPoints().size()==0) return;
		
		totalDistance = 0;
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;
		for (AdventurePoint point : adventure.getPoints()) {
			// update min and max
			if (point.getAltitude() < minValue)
				minValue = point.getAltitude();
			if (point.getAltitude() > maxValue)
				maxValue = point.getAltitude();
			// compute totalDistance
			totalDistance += point.getDistance();
		}
		
		// compute y scale
		double rangeValue = (double)((maxValue - minValue)/4);
		// compute highest step
		for (int ystep : new int[] { 5000,4000,3000,2000,1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1 }) {
			if (rangeValue > ystep) {
				yStep = ystep;
				break;
			}
		}
		
		// compute x step
		rangeValue = totalDistance / 10.0;
		// compute highest step
		for (int ystep : new int[] { 5000,4000,3000,2000,1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1 }) {
			if (rangeValue > ystep) {
				xStep = ystep;
				break;
			}
		}

		// align min and max to yStep, so that there never will be remainder
		// and the step marks correspond to it perfectly
		minValue -= (minValue % yStep);
		maxValue -= (maxValue % yStep);
		// prevent NaN catastrophe
		if (Double.isNaN(minValue)) minValue = 0.0;
		if (Double.isNaN(maxValue)) maxValue = 0.0;
		// if exactly on zero altitude..
		if(minValue == 0) minValue -= yStep;
		// extend max by two steps
		maxValue += yStep * 2.0;
		// if empty set
		if (maxValue == 0.0 && minValue == 0.0) {
			maxValue = 1.0;
			minValue = -1.0;
		}

		// set the gradient paint
		gradientPaint = createPaint(0xffaa5500, 1, true);
		gradientPaint.setShader(new LinearGradient(0, 0, 0, height, 
				Color.argb(250, Color.red(0xff873b00), Color.green(0xff873b00), Color.blue(0xff873b00)), 
				Color.argb(180, Color.red(0xff873b00), Color.green(0xff873b00), Color.blue(0xff873b00)), 
				Shader.TileMode.CLAMP));
	}	
	
	/**
	 * Don't allow update more than once in a second
	 */
	private boolean shouldRedraw() {
		// The first call always passes because lastUpdateTime starts at 0. A passing call records
		// the time, so it uses up the slot for the next 1000 ms. Rejected calls are dropped, not
		// deferred.
		final Calendar now = Calendar.getInstance();
		if (lastUpdateTime <= 0 || (now.getTimeInMillis() - lastUpdateTime) >= 1000) {
			lastUpdateTime = now.getTimeInMillis();
			return true;
		}
		return false;
	}

	/**
	 * Create a new paint for text
	 * @return Return the new paint
	 */
	private Paint createTextPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStrokeWidth(1);
		p.setTextSize(textSize);
		p.setTypeface(labelTypeface);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		return p;
	}

	/**
	 * Renders the the graph image to the bitmap, 
	 * which is returned and cached 
	 * @return Return the bitmap or null
	 */
	private Bitmap renderBitmap() {
		if (cachedBitmap != null) {
			return cachedBitmap;
		}
		// Before layout the size is 0, so nothing is cached and a later draw tries again.
		if (width == 0 || height == 0) return null;
		cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cachedBitmap);
		// first of all, update bounds
		updateBounds();
		// draw the background and the border
		float h = width - bounds.left;
		float v = bounds.bottom;
		float l = bounds.left;
		canvas.drawRect(l, 0, width, v, fillPaint);
		canvas.drawRect(l, 0, width-1, v-1, borderPaint);
		
		// if no data to plot, return
		if (adventure == null && trackingData == null) {
			return null;
		}
		
		// reset the paths
		double xpos = 0;
		boolean first = true;
		fillPath.reset();
		linePath.reset();
		// fill area
		boolean simplifyCorine = true;
		boolean render = true;
		if (adventure != null && adventure.getPoints().size()==0) 
			return cachedBitmap;

		if(adventure != null) {
			render = adventure.getDisplayOptions().isRenderEnabled();
			simplifyCorine = adventure.getDisplayOptions().isSimplifyEnabled();
			
			if(adventure.getPoints().size()>0){
				WaypointList points = adventure.getPoints();
				int corineCode = points.get(0).getCorineCode();
				int surfaceType = points.get(0).getSurfaceType();
				// Render mapping takes precedence over simplification. Points whose mapped types
				// match share one stroke run.
				if(render)
					surfaceType = Surface.fromCode(surfaceType).getRenderCode();
				else if(simplifyCorine)
					surfaceType = Surface.fromCode(surfaceType).getSimplifiedCode();
				// start of the current area segment
				float previousX = bounds.left;

				// draw area fill
				for (AdventurePoint point : points) {
					xpos += point.getDistance();
					// Each point's distance is a step from the previous point, so xpos is
					// cumulative and maps onto [l, width]. For example, h 400, total 10000 and
					// xpos 2500 give l + 100.
					float x = (float) (((double)h * xpos / totalDistance)) + l;
					float y = toPixelY(bounds.bottom, point.getAltitude(), maxValue, minValue);
					if (first) {
						fillPath.moveTo(x, y);
						first = false;
					} else {
						fillPath.lineTo(x, y);
					}
					
					// When the area code changes, the current segment is closed down to the
					// baseline v - 1 and back to where it started, then filled in that area's
					// colour. The next segment starts at the boundary point, so neighbouring areas
					// share an edge.
					if (point.getCorineCode() != corineCode) {
						fillPath.lineTo(x, v - 1);
						fillPath.lineTo(previousX, v - 1);
						fillPath.close();
						if(Corine.fromCode(corineCode).getIconRes() == 0){
							canvas.drawPath(fillPath,  createGradientPaint(corineCode));
						}else{
							drawAreaFill(canvas, corineCode, fillPath);
						}
						fillPath.reset();
						fillPath.moveTo(x, y);
						corineCode = point.getCorineCode();
						previousX = x;
					}
				}

				// The last segment is always closed against the right edge of the view.
				fillPath.lineTo(width - 1, v - 1);
				fillPath.lineTo(previousX, v - 1);
				fillPath.close();
				if(Corine.fromCode(corineCode).getIconRes() == 0){
					canvas.drawPath(fillPath,  createGradientPaint(corineCode));
				}else{
					drawAreaFill(canvas, corineCode, fillPath);
				}
				
				// draw line with surface type
				xpos = 0;
				
				first = true;
				for (AdventurePoint point : points) {
					xpos += point.getDistance();
					float x = (float) (((double)h * xpos / totalDistance) + l);
					float y = toPixelY(bounds.bottom, point.getAltitude(), maxValue, minValue);
					if (first) {
						linePath.moveTo(x, y);
						first = false;
					} else {
						linePath.lineTo(x, y);
					}
					
					int pointSurface = point.getSurfaceType();
					if (render)
						pointSurface = Surface.fromCode(pointSurface).getRenderCode();
					else if(simplifyCorine)
						pointSurface = Surface.fromCode(pointSurface).getSimplifiedCode();
					
					// On a surface change the run so far is stroked, outline first and then the
					// line paint on top. The new run starts at the boundary point so the runs
					// join.
					if(pointSurface != surfaceType) {
						drawPathSafely(canvas, linePath, Surface.fromCode(surfaceType).getFillPaint());
						drawPathSafely(canvas, linePath, Surface.fromCode(surfaceType).getStrokePaint());
						linePath.reset();
						linePath.moveTo(x, y);
						surfaceType = pointSurface;
					}
				}
				drawPathSafely(canvas, linePath, Surface.fromCode(surfaceType).getFillPaint());
				drawPathSafely(canvas, linePath, Surface.fromCode(surfaceType).getStrokePaint());
				
				
			}
		}
		
		// continues the fill path with the tracked points
		if(trackingData != null) {
			if (trackingData.getTrackPoints().size() > 0) {
			}
			for (TrackPoint point: trackingData.getTrackPoints()) {
				xpos += point.getDistance();
				float x = (float) (((double)h * xpos / totalDistance));
				float y = toPixelY(bounds.bottom, point.getAltitude(), maxValue, minValue);
				if (first) {
					fillPath.moveTo(x, y);
					first = false;
				} else {
					fillPath.lineTo(x, y);
				}
			}
		}
		
		// Without drawAll the cached bitmap holds only fills and lines, with no grid or labels.
		if (drawAll == false) return cachedBitmap;
		
		// horizontal grid with altitude labels on every other line
		float ystep = (float)(yStep * bounds.bottom / (maxValue - minValue));
		if (Double.isNaN(ystep)) ystep = 0;
		int txsize = textSize / 2;
		int  y = (int)minValue;
		if (ystep != 0.0f) {
			float gridY = v;
			boolean showLabel = true;
			for (; (gridY -= ystep) >= 0; showLabel = !showLabel)
			{
				y += yStep;
				canvas.drawLine(l, gridY, width, gridY, horizontalGridPaint);
				if (showLabel && (gridY - txsize) > 0)
				{
			          String text = Integer.toString(y);
			          canvas.drawText(text, l - textPaint.measureText(text) - padding, 
			        		  gridY + txsize - padding, textPaint);
				}			
			}
		}
		
		// vertical grid with distance labels on every other line
		boolean showKm = (totalDistance < 1200);
		float xstep = (float)(xStep * h / totalDistance);
		xpos = 0;
		boolean showLabel = true;
		boolean firstLabel = true;
		if (xstep > 0.0f)
		for (;; showLabel = !showLabel) {
		   xpos += xStep;
		   l += xstep;
		   if (l > width) break;
		   canvas.drawLine(l, 0, l, bounds.bottom, verticalGridPaint);
		   if (showLabel)
		   {
			   String text;
			   if (showKm) {
				   text =  TrackingData.formatNumber(xpos);
			   }
			   else {
				   text =  TrackingData.formatKilometers(xpos);
			   }
			   if (firstLabel) {
				   if (showKm) {
					   text =  TrackingData.formatLength(xpos);
				   } else {
					   text =  TrackingData.formatDistance(xpos, false);
				   }
			   }
		       float halfWidth = textPaint.measureText(text) / 2.0f;
		       // A label whose right half would cross the view's right edge is dropped, but its
		       // grid line is still drawn.
		       if ((l + halfWidth) < width) {
		    	   canvas.drawText(text, l - halfWidth, height - padding, textPaint);
		       }
		   }
		   firstLabel = false;
		}		
		return cachedBitmap;
	}
	
	/** Finalizer; releases the bitmaps
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		super.finalize();
	}	
	
	/************************************************************************
	 * 	       Public properties, methods and events	       			    *
	 ************************************************************************/
	/**
	 * Returns true if all labels and grid should be drawn (by default, false)
	 */
	public boolean getDrawAll() {
		return drawAll;
	}
	
	/**
	 * Converts the value to y position
	 * @param height the graph height
	 * @param value the value to convert
	 * @param maxValue the maximal value
	 * @param minValue the minimal value
	 * @return Return the y position
	 */
	protected float toPixelY(float height, double value, double maxValue, double minValue) {
		// Flips the axis so minValue lands on height (the bottom) and maxValue on 0. For example,
		// min 1200, max 1800, height 200 and value 1500 give 100.
		return -(((float)((double)(value - minValue)* height / (maxValue-minValue))) - height);
	}

	/**
	 * Updates the adventure data and invalidates the view.
	 * This method also releases the buffered bitmap.
	 * @param value new value
	 * @param force if you want to force update and ignore 1 sec interval, set this to true
	 */
	public void updateAdventure(Adventure value, boolean force) {
		// Only a first adventure or a different id replaces the data. The same id is ignored even
		// with force, and value must not be null once an adventure is set. When throttled, the
		// adventure and cache are still replaced, but the scale is not recomputed and no
		// invalidate is issued.
		if (adventure == null || adventure.getTnId() != value.getTnId()) {
			if (cachedBitmap != null) {
				cachedBitmap.recycle();
				cachedBitmap = null;
			}
			adventure = value;
			if (force || shouldRedraw()) {
				computeScale();
				invalidate();
			}
		}
	}
	
	/*-------------------------------------------------------------------*
	 *                    OVERRIDDEN METHODS                             *
	 *-------------------------------------------------------------------*/
	/**
	 * Overridden drawing method
	 * @param canvas The canvas on which the graph will be drawn
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap b = renderBitmap();
		if (b != null) {
			canvas.drawBitmap(b, 0, 0, null);
		}
	}

	/**
	 * Overridden layout size-changed method
	 * @param w New width
	 * @param h New height
	 * @param oldw Old width
	 * @param oldh Old height
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
	}
	
	/**
	 * Set adventure
	 * @param d the adventure to display
	 */
	public void setAdventure(Adventure d) {
		updateAdventure(d, false);
	}

	/**
	 * Set whether draw all 
	 * @param value true to draw all labels and grid
	 */
	public void setDrawAll(boolean value) {
		this.drawAll = value;
	}
	
	/**
	 * Set the tracking data. This will set the internal tracking data
	 * and invalidate the view. 
	 * NOTE: This doesn't update the cached image for the graph.
	 * @param trackingData the tracking data
	 */
	public void setTrackingData(TrackingData trackingData) {
		// The tracking data is stored only when the one-second throttle allows it; otherwise this
		// call's data is discarded.
		if(shouldRedraw()) {
			this.trackingData = trackingData;
			totalDistance = 0;
			minValue = Double.MAX_VALUE;
			maxValue = -Double.MAX_VALUE;
			for (TrackPoint point : trackingData.getTrackPoints()) {
				// update min and max
				if (point.getAltitude() < minValue)
					minValue = point.getAltitude();
				if (point.getAltitude() > maxValue)
					maxValue = point.getAltitude();
				// compute totalDistance
				this.totalDistance += point.getDistance();
			}
			// The margin is 10% of each value itself, not of the range. For example, max 800
			// becomes 880 and min 200 becomes 180.
			maxValue += maxValue / 10.0;
			minValue -= minValue / 10.0;
			// set the gradient paint
			gradientPaint = createPaint(0xffaa5500, 1, true);
			gradientPaint.setShader(new LinearGradient(0, 0, 0, height, 
					Color.argb(250, Color.red(0xff873b00), Color.green(0xff873b00), Color.blue(0xff873b00)), 
					Color.argb(180, Color.red(0xff873b00), Color.green(0xff873b00), Color.blue(0xff873b00)), 
					Shader.TileMode.CLAMP));
			invalidate();
		}
	}	
}

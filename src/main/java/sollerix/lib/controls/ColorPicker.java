/*
 * Draws a circular hue picker: a ring stroked with a sweep gradient around the view centre, and a
 * disc in the current colour at that centre. Each touch maps its angle around the centre to a
 * position along the hue stops and interpolates a colour. It then repaints the disc and notifies
 * the listener. Only releasing the touch stores that colour as the value getColor returns.
 * onSizeChanged sets the centre and disc radius that drawing and touch handling share.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	private ColorChangeListener listener;
	/**
	 * The first and last stops are equal, so the ring's colour returns to red where it closes and
	 * interpolation runs over six equal segments.
	 */
	private final int[] hueColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
	private int color;
	private Paint ringPaint = null;
	private Paint indicatorPaint = null;
	private int centerX = 150;
	private int centerY = 150;
	private int radius = 0x20;
	private boolean showIndicator = true;

	private int lerp(int a, int b, float ratio) {
		return Math.round((b - a) * ratio) + a;
	}

	/**
	 * The ends are clamped because at unit 1 the index would be the last stop and index + 1 would
	 * run past the array. Example: unit 0.25 gives pos 1.5, halfway between stops 1 and 2, so red
	 * rounds to 128 and blue stays 255.
	 */
	private int interpolateColor(int[] colors, float unit) {

		if (unit <= 0.0f) {
			return colors[0];
		}

		if (unit >= 1.0f) {
			return colors[colors.length - 1];
		}

		float pos = unit * (colors.length - 1);
		int index = (int) pos;
		float localUnit = pos - index;
		int c0 = colors[index];
		int c1 = colors[index + 1];
		int a = lerp(Color.alpha(c0), Color.alpha(c1), localUnit);
		int r = lerp(Color.red(c0), Color.red(c1), localUnit);
		int g = lerp(Color.green(c0), Color.green(c1), localUnit);
		int b = lerp(Color.blue(c0), Color.blue(c1), localUnit);

		return Color.argb(a, r, g, b);
	}

	private void initPaints() {
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The gradient is centred at the origin because onDraw translates the canvas to the view
		// centre before drawing, so it sweeps around the ring's centre.
		ringPaint.setShader(new SweepGradient(0.0f, 0.0f, hueColors, null));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(0x24);
		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		indicatorPaint.setColor(color);
		indicatorPaint.setStrokeWidth(5);
	}

	private void notifyColorChanged(int color) {
		if (listener != null) {
			listener.onColorChanged(color);
		}
	}

	public int getColor() {
		return color;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		// The stroke is centred on the oval, so half its width is subtracted to keep the outer
		// edge within the smaller of centerX and centerY.
		float radius = (float) Math.min(centerX, centerY) - ringPaint.getStrokeWidth() * 0.5f;
		canvas.translate((float) this.centerX, (float) this.centerY);
		RectF rect = new RectF(-radius, -radius, radius, radius);
		canvas.drawOval(rect, ringPaint);
		canvas.drawCircle(0.0f, 0.0f, (float) this.radius, indicatorPaint);
		
		if (showIndicator) {
			// setAlpha changes the paint's stored colour, so the colour taken here is restored
			// afterwards, together with the FILL style, for the next draw of the disc.
			int colorOld = indicatorPaint.getColor();
			indicatorPaint.setStyle(Paint.Style.STROKE);
			indicatorPaint.setAlpha(128);
			canvas.drawCircle(0.0f, 0.0f, (float) this.radius + indicatorPaint.getStrokeWidth(), indicatorPaint);
			indicatorPaint.setStyle(Paint.Style.FILL);
			indicatorPaint.setColor(colorOld);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.centerX = width / 2;
		this.centerY = height / 2;
		// For a 300 by 200 view the centre is (150, 100) and the disc radius is 20.
		int span = (height <= width ? height : width) / 10;
		this.radius = span;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - (float)centerX;
		float dy = event.getY() - (float)centerY;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			// atan2 gives -π to π, so dividing by 2π gives -0.5 to 0.5; negative values are
			// shifted by one to cover 0 to 1 once around the ring.
			float angle = (float) ((float)Math.atan2(dy, dx) / (Math.PI * 2.0f));
			float unit = angle < 0.0f ? angle + 1.0f : angle;
			int color = interpolateColor(hueColors, unit);
			indicatorPaint.setColor(color);
			invalidate();
			notifyColorChanged(color);

		}
		break;
		case MotionEvent.ACTION_UP:
			// Only release commits the colour; during a drag getColor still returns the previous
			// one.
			this.color = indicatorPaint.getColor();
			break;
		}
		return true;
	}

	public void setColor(int value) {
		this.color = value;
		indicatorPaint.setColor(color);
		invalidate();
	}

	public void setOnColorChange(ColorChangeListener listener) {
		this.listener = listener;
	}

	public ColorPicker(Context context) {
		super(context);
		initPaints();
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ColorPicker(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initPaints();
	}

	public static interface ColorChangeListener {
		public void onColorChanged(int color);
	}

}

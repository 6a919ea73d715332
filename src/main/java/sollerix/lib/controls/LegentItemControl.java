/*
 * One legend row. It inflates control_legend_item and fills its icon, label and statistics text
 * from a Surface or a Corine; a Surface takes precedence when both are set. render draws the icon
 * into a bitmap of the icon's measured size, so it can only draw after layout has measured the
 * icon. Until then it sets the text only and leaves drawn false, so onSizeChanged tries again.
 * setCorine and setSurface render only when the code changes.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class LegentItemControl extends RelativeLayout
{
	private TextView label;
	private TextView statistics;
	private Surface surface;
	private Corine corine;
	private Paint paint;
	/**
	 * Set by setStatistics, which does not render, so these values appear on the next render.
	 */
	private double area;
	private double percent;
	/**
	 * True once an icon has been drawn; from then on onSizeChanged stops rendering.
	 */
	private boolean drawn;
	private ImageView icon;

	public LegentItemControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public LegentItemControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	public LegentItemControl(Context context)
	{
		super(context);
		initialize(context);
	}

	private void initialize(Context context)
	{
		paint = new Paint();
		paint.setColor(Color.WHITE);
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newView = mInflater.inflate(R.layout.control_legend_item, this);
		icon = (ImageView) newView.findViewById(R.id.imgLegend);
		label = (TextView) newView.findViewById(R.id.txtlegend);
		statistics = (TextView) newView.findViewById(R.id.txtStatistics);
		
		// At construction surface and corine are still null, so this render changes nothing.
		if (!drawn)
		{
			render();
		}
	}
	
	/**
	 * Draws a horizontal line across the full width at the given y; a null paint draws nothing.
	 */
	private void drawLine(Canvas canvas, Paint paint, int width, int height)
	{
		if (paint != null)
			canvas.drawLine(0, height, width, height, paint);
	}
	
	private boolean isSized()
	{
		return icon != null && icon.getMeasuredWidth() > 0 && icon.getMeasuredHeight() > 0;
	}
	
	private void render()
	{
		boolean draw = false;
		if (surface != null)
		{
			draw = isSized();
			if (draw)
			{
				try
				{
					Bitmap bitmap = Bitmap.createBitmap(icon.getMeasuredWidth(), icon.getMeasuredHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					int w = bitmap.getWidth();
					// Both lines run through the vertical middle of the icon, with the stroke
					// drawn over the fill.
					int h = bitmap.getHeight() / 2;

					drawLine(canvas, surface.getFillPaint(), w, h);
					drawLine(canvas, surface.getStrokePaint(), w, h);

					icon.setImageBitmap(bitmap);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					draw = false;
				}
			}
			if (label != null)
			{
				label.setText(surface.getColor());
				// Shown only when both values are nonzero. For example, percent 12.34 with area
				// 850 shows "12.3%" plus formatLength(850) in parentheses, while areas of 1000 or
				// more use formatDistance. The decimal separator follows the default locale.
				if (area != 0 && percent != 0)
				{
					String format = "%.1f%%";
					format = String.format(Locale.getDefault(), format, percent);
					String statistic = area < 1000 ? TrackingData.formatLength(area) :
						TrackingData.formatDistance(area, false);
					format = format + " (" + statistic + ")";
					statistics.setText(format);
	
					statistics.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (corine != null)
		{
			draw = isSized();
			if (draw)
			{
				// An icon resource of 0 means there is no pattern, so only the plain color is
				// shown.
				if (corine.getIconRes() == 0)
				{
					// a plain color does not count as drawn, so it is redone on the next size change
					icon.setBackgroundColor(corine.getColor());
					draw = false;
				}
				else
				{
					icon.setBackgroundColor(Color.TRANSPARENT);

					try
					{
						Bitmap  bitmap = Bitmap.createBitmap(icon.getMeasuredWidth(), icon.getMeasuredHeight(),
								Bitmap.Config.ARGB_8888 );
						Canvas canvas = new Canvas(bitmap);
						Bitmap iconBitmap = BitmapFactory.decodeResource(super.getResources(), corine.getIconRes());
						// The icon resource is tiled over the whole bitmap through a repeating
						// shader set on the shared paint.
						BitmapShader iconShader = new BitmapShader(iconBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						paint.setShader(iconShader);
						canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
	
						icon.setImageBitmap(bitmap);
					}
					catch (Exception e)
					{
						// On failure the plain color is shown instead, and the item stays undrawn
						// so the next size change retries.
						icon.setBackgroundColor(corine.getColor());
						e.printStackTrace();
						draw = false;
					}
				}
			}
			
			if (label != null)
			{
				label.setText(corine.getLabelRes());
				statistics.setVisibility(View.GONE);
			}
		}
			
		if (draw)
			drawn = true;
	}

	public void setStatistics(double area, double percent)
	{
		this.area = area;
		this.percent = percent;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Retries after each size change until an icon has been drawn.
		if (!drawn)
			render();
	}

	public void setCorine(Corine value)
	{
		// Replaces the value only when the code differs, so passing an object with an equal code
		// keeps the old one and does not render; a null value throws.
		if (this.corine == null || this.corine.getCode() != value.getCode())
		{
			this.corine = value;
			render();
		}
	}
	
	public void setSurface(Surface value)
	{
		// Same rule as setCorine; once a surface is set, render ignores the corine.
		if (this.surface == null || this.surface.getCode() != value.getCode())
		{
			this.surface = value;
			render();
		}
	}
}

/*
 * Draws a horizontal strip showing the ground type along an adventure's route. setAdventure stores
 * each point's distance from the previous one and their total, then renderBitmap paints an
 * offscreen bitmap. Each run of points sharing a code becomes a band with a width proportional to
 * its distance, filled with a repeating tile loaded from assets and cached by code. onDraw only
 * copies that bitmap. onSizeChanged renders once the view has a size, if no full render has
 * happened yet.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.oscim.core.GeoPoint;

public class GroundTypeControl extends View
{
	/**
	 * Holds the tiles loaded so far, including failed loads stored with a null drawable, so a
	 * missing asset is not opened again.
	 */
	private TileList tileCache;
	private Paint fillPaint;

	private double totalWeight;
	private Adventure adventure;

	private Context context;
	private AssetManager assets;

	private Bitmap bitmap;
	/**
	 * Set after a complete render; from then on onSizeChanged skips rendering, so a later resize
	 * does not redraw.
	 */
	private boolean drawn;

	private int width;
	private int height;

	public GroundTypeControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public GroundTypeControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Scales a route distance to pixels: with width 300 and a total of 1200, a weight of 400 spans
	 * 100 pixels.
	 */
	private int toPixels(double weight)
	{
		return (int)(width * weight / totalWeight);
	}

	private void renderBitmap()
	{
		// setAdventure can call this before layout; in that case nothing is built, and the first
		// onSizeChanged renders later.
		if (width == 0 || height == 0)
			return;

		if (bitmap != null)
		{
			if (!bitmap.isRecycled())
				bitmap.recycle();
			bitmap = null;
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// The dark grey fill stays visible wherever no tile is drawn, for example when there are
		// no points or a tile is missing.
		canvas.drawRect(0, 0, width, height, fillPaint);

		if (adventure == null || adventure.getPoints().size() == 0)
			return;

		// The first point's code opens the first band; the first point has no distance of its own
		// because setAdventure only sets distances from the second point on.
		int code = adventure.getPoints().get(0).getCode();

		double offset = 0;
		double dist = 0;
		for (int i = 1; i < adventure.getPoints().size(); i++)
		{
			AdventurePoint point = adventure.getPoints().get(i);
			// The segment leading into a point is added before the code check, so the segment that
			// reaches a new code still counts toward the previous band.
			dist = dist + point.getDistance();

			if (point.getCode() != code)
			{
				// If no tile exists for the code, the tile for code - 1 is tried, then the tile
				// for code + 1; code is overwritten below in any case.
				BitmapDrawable drw = loadTile(code);
				if (drw == null)
					drw = loadTile(code - 1);
				if (drw == null)
				{
					code++;
					drw = loadTile(code);
				}
				if (drw != null)
				{
					int start = this.toPixels(offset);
					// The end is the start plus the band's own width. Each value is truncated
					// separately, so neighbouring bands may differ by a pixel at their shared
					// edge.
					int end = start + this.toPixels(dist);
					drw.setBounds(start, 0, end, height);
					drw.draw(canvas);
				}
				// Moves past the finished band; the current point's code now defines the open
				// band.
				offset = offset + dist;
				dist = 0;
				code = point.getCode();
			}
		}

		// The final band gets no fallback codes and runs to the right edge instead of to its
		// computed width.
		BitmapDrawable drw = loadTile(code);
		if (drw != null)
		{
			int start = this.toPixels(offset);
			int end = width;
			drw.setBounds(start, 0, end, height);
			drw.draw(canvas);
		}
		// Set only on a full render; the early returns for no size or no points leave it false.
		drawn = true;
	}

	private void initialize(Context context)
	{
		tileCache = new TileList();

		this.context = context;
		this.assets = this.context.getAssets();

		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(255, 51, 51, 51));
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private class Tile
	{
		private int code;
		private BitmapDrawable drawable;

		public int getCode()
		{
			return code;
		}

		public BitmapDrawable getDrawable()
		{
			return this.drawable;
		}

		public Tile(int code, BitmapDrawable drawable)
		{
			this.code = code;
			this.drawable = drawable;
		}
	}

	private class TileList extends ArrayList<Tile>
	{
		public Tile findTile(int code)
		{
			for (Tile tile : this)
				if (tile.getCode() == code)
					return tile;

			return null;
		}
	}

	public BitmapDrawable loadTile(int code)
	{
		InputStream istr = null;

		BitmapDrawable drawable = null;
		Tile tile = tileCache.findTile(code);
		if (tile != null)
			drawable = tile.getDrawable();

		else
		{
			try
			{
				// Tiles come from assets as corine/<code>.png and repeat in both directions, so a
				// band of any width is filled by tiling.
				istr = assets.open("corine/" + code + ".png");
				Bitmap bitmap = BitmapFactory.decodeStream(istr);

				drawable = new BitmapDrawable(context.getResources(), bitmap);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (istr != null)
					try
					{
						istr.close();
					}
					catch (IOException e)
					{
					}
			}

			// Also stored when loading failed, so later calls return null at once without
			// reopening the asset.
			tileCache.add(new Tile(code, drawable));
		}

		return drawable;
	}

	public Adventure getAdventure()
	{
		return adventure;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (width == 0 || height == 0)
			return;

		if (bitmap == null)
			return;

		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;

		// Needed when the adventure was set before the view had a size, because renderBitmap did
		// nothing then.
		if (!drawn)
			renderBitmap();
	}

	/**
	 * Each point after the first stores the value prev.vincentyDistance(fp) from the previous point as its
	 * distance, with NaN counted as 0. The sum of these distances is the total width weight.
	 */
	public void setAdventure(Adventure adventure)
	{
		this.adventure = adventure;

		totalWeight = 0;

		GeoPoint prev = null;
		for (AdventurePoint point : this.adventure.getPoints())
		{
			GeoPoint fp = point.getGeoPoint();
			if (prev != null)
			{
				double dist = prev.vincentyDistance(fp);
				if (Double.isNaN(dist))
					dist = 0;

				point.setDistance(dist);
				totalWeight = totalWeight + point.getDistance();
			}
			prev = fp;
		}

		// Renders immediately when the size is known; otherwise the first size change draws it.
		renderBitmap();
		invalidate();
	}
}

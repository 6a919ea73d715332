/*
 * LinearLayout that builds a legend for an adventure, with one LegentItemControl per entry.
 * setCorine lists each distinct nonzero point code once, in order of first appearance. setSurface
 * lists each statistics entry with a nonzero surface code, together with its distance and percent.
 * Each call first clears the existing items, so the two modes replace each other.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.maps.data.adventures.SurfaceProgress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LegentControl extends LinearLayout
{
	private Context context;

	public LegentControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setContext(context);
	}

	public LegentControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setContext(context);
	}

	public LegentControl(Context context)
	{
		super(context);
		setContext(context);
	}

	@SuppressLint("NewApi")
	public LegentControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setContext(context);
	}
	
	private LegentItemControl addItem()
	{
		LegentItemControl item = new LegentItemControl(context);
		// Each item spans the full width and takes the height of its content.
		LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		item.setLayoutParams(lps);
		super.addView(item);
		return item;
	}
	
	private void setContext(Context context)
	{
		this.context = context;
	}
	
	public LegentItemControl addSurfaceItem(Surface surface)
	{
		LegentItemControl item = addItem();
		item.setSurface(surface);
		return item;
	}
	
	public void addCorineItem(Corine corine)
	{
		// Code 0 gets no entry, matching the skip in setCorine.
		if (corine.getCode() != 0) 
		{
			LegentItemControl item = addItem();
			item.setCorine(corine);
		}
	}

	public void setCorine(Adventure adventure)
	{
		super.removeAllViews();
		
		ArrayList<Integer> codes = new ArrayList<Integer>();

		for (AdventurePoint point : adventure.getPoints())
		{
			int code = point.getCode();
			
			if (code == 0)
				continue;

			boolean processed = false;
			// The Integer is unboxed for the comparison, so codes compare by value: codes 5, 5, 7,
			// 5 give entries for 5 and 7 only.
			for (int i = 0; i < codes.size(); i++)
			{
				if (codes.get(i) == code)
				{
					processed = true;
					break;
				}
			}
				
			if (!processed)
			{
				codes.add(code);
				addCorineItem(Corine.fromCode(code));
			}
		}
	}
	
	public void setSurface(Adventure adventure)
	{
		super.removeAllViews();

		for (SurfaceProgress surface : adventure.getStatistics())
		{
			if (surface.getSurface().getCode() == 0)
				continue;
			
			LegentItemControl item = addSurfaceItem(surface.getSurface());
			// The item has not been measured yet, so setSurface could not draw its icon. It
			// renders again on its first size change, and by then these statistics are set.
			item.setStatistics(surface.getDistance(), surface.getPercent());
		}
	}
	
}

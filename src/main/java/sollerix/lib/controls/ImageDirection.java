/*
 * ImageView that remembers the drawable resource id it shows and reloads the image only when
 * setImageResId receives a different id.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageDirection extends ImageView
{
	private int resId = 0;
	
	public int getImageResId()
	{
		return resId;
	}
	
	public void setImageResId(int resId)
	{
		// Setting the same id again does nothing; an id of 0 is recorded but leaves the current
		// image on screen, since no resource is loaded for it.
		if (this.resId != resId)
		{
			this.resId = resId;
			if (resId != 0)
				super.setImageResource(resId);
		}
	}

	public ImageDirection(Context context)
	{
		super(context);
	}

	public ImageDirection(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageDirection(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	
	@SuppressLint("NewApi")
	public ImageDirection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
}

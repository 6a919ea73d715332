/*
 * ImageView whose background drawable reacts to two custom drawable states, checked and disabled,
 * kept in its own flags. setChecked and setEnabled update the flags and call refreshDrawableState,
 * which makes onCreateDrawableState merge at most one custom state into the base set. A disabled
 * button is never checked.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * StateButton allows adding of state drawables as XML attributes
 * the drawable is added to the background of the button
 */
public class StateButton extends ImageView 
{
	private static final int[] DISABLED_STATE = new int[] {R.attr.state_button_disabled};
	private static final int[] CHECKED_STATE = new int[] {R.attr.state_button_checked};
	
	private boolean enabledFlag = true;
	private boolean checkedFlag = false;
	
	private void initBackground() 
	{
		// In the layout editor preview, a translucent black fill is shown instead of the state
		// drawable.
		if (super.isInEditMode()) {			
			super.setBackgroundColor(0x55000000);
		} else {
			super.setBackgroundResource(R.drawable.state_button_background);
		}
	}
	
	/**
	 * Constructor for code creation
	 * @param context
	 */
	public StateButton(Context context) {
		super(context);
		this.initBackground();
	}

	/**
	 * Constructor for inflater creation
	 */
	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initBackground();
	}

	/**
	 * Constructor for inflater creation
	 */
	public StateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initBackground();
	}
	
	/**
	 * Constructor for inflater creation
	 */
	@SuppressLint("NewApi")
	public StateButton(Context context, AttributeSet attrs, int defStyle, int defaultStyle)
	{
		super(context, attrs, defStyle, defaultStyle);
		this.initBackground();		
	}
	
	public boolean getChecked()
	{
		return checkedFlag;
	}
	
	public boolean getEnabled() {
		return enabledFlag;
	}
	
	@Override
    public int[] onCreateDrawableState(int extraSpace) {
	  // Reserves one extra slot because either checked or disabled is added, never both.
	  final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	  
	  if (enabledFlag) {
		  if (checkedFlag) mergeDrawableStates(drawableState, CHECKED_STATE);
	  } else {
		  mergeDrawableStates(drawableState, DISABLED_STATE);
	  }
	  
	  return drawableState;
	}
	
	public void setChecked(boolean checked)
	{
		// Checking while disabled has no effect and forces the flag to false.
		checkedFlag = enabledFlag ? checked : false;
		this.refreshDrawableState();
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the custom flag changes here. Disabling also clears checked, so the two states
		// never coexist.
		enabledFlag = enabled;
		if (!enabledFlag) checkedFlag = false;
		this.refreshDrawableState();
	}	
}

/*
 * Status panel that inflates a statistics layout into itself and shows one value, the average
 * speed, converted and given a unit suffix by TrackingData. setStatus formats the number with a
 * NumberFormat created in init, so init must run first.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatusStatistics extends RelativeLayout 
{
	private TextView speedText;
	private NumberFormat numberFormat;
	
	private void init(Context context, AttributeSet attrs)
	{
		// This is a default-locale formatter, so the decimal separator follows the device locale.
		numberFormat = NumberFormat.getInstance();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this control, so the layout parameters below
		// apply to it.
		View view = inflater.inflate(R.layout.controls_statistics, this, true);
        
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        if (Build.VERSION.SDK_INT > 16) {
        	layoutParams.addRule(RelativeLayout.ALIGN_END, -1);
        } else {
        	layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, -1);
        }
        view.setLayoutParams(layoutParams);
        
        speedText = (TextView)view.findViewById(R.id.txtStatusSpeed);
	}
	
	private void setNumberFormating(int precision)
	{
		// Setting the minimum and maximum to the same value gives exactly that many fraction
		// digits, padding or rounding as needed.
		numberFormat.setMinimumFractionDigits(precision);
		numberFormat.setMaximumFractionDigits(precision);
	}
	
	public void setStatus(TrackPoint point, float averageSpeed) 
	{
		// The point only gates the update; the text comes from averageSpeed. With precision 1, a
		// converted 12.34 shows as 12.3 followed by the suffix.
		if (point != null) {
			setNumberFormating(1);
			speedText.setText(numberFormat.format(TrackingData.convertSpeed(averageSpeed)) + TrackingData.getSpeedSuffix());
		}
	}
	
	
	/** 
	 * Constructor for code creation
	 */
	public StatusStatistics(Context context) {
		super(context);
		this.init(context, null);
	}


	/** 
	 * Constructor for inflater creation
	 */
	public StatusStatistics(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}


	/** 
	 * Constructor for inflater creation
	 */
	public StatusStatistics(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	/**
	 * Constructor for inflater creation
	 */
	@SuppressLint("NewApi")
	public StatusStatistics (Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
		super(context, attrs, defStyle, defaultStyle);
		this.init(context, attrs);
	}

}

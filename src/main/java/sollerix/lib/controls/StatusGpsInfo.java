/*
 * Status panel that inflates a GPS info layout into itself and offers three setters that fill its
 * views. setStatus shows the heading as a compass label and rotates a direction control.
 * setStatusNmea shows PDOP with a quality icon, and setStatusSatellites shows used over visible
 * satellite counts. The setters rely on the views that init looks up.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.tracking.TrackPoint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StatusGpsInfo extends RelativeLayout
{
	/**
	 * setStatusNmea uses this to look up drawables by name.
	 */
	private String packageName;
	
	private ImageView satellitesIcon;
	private TextView satellitesText;
	private ImageView pdopIcon;
	private TextView pdopText;
	private DirectionControl directionView;
	private TextView directionText;
	/**
	 * Last bearing received; it is kept when a later point has no bearing.
	 */
	private float bearing = 0f;
	
	private void init(Context context, AttributeSet attrs)
	{
		packageName = context.getPackageName();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this control itself, so the layout parameters
		// and view lookups below apply to it.
		View view = inflater.inflate(R.layout.controls_gps_info, this, true);
        
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // ALIGN_END is used from API 17 on, where that rule exists, and ALIGN_RIGHT on older
        // releases.
        if (Build.VERSION.SDK_INT > 16) {
        	layoutParams.addRule(RelativeLayout.ALIGN_END, -1);
        } else {
        	layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, -1);
        }
        view.setLayoutParams(layoutParams);
        
        satellitesIcon = (ImageView)view.findViewById(R.id.imgSatellites);
		satellitesText = (TextView)view.findViewById(R.id.txtStatusSatellites);
		pdopIcon = (ImageView)view.findViewById(R.id.imgPdop);
		pdopText = (TextView)view.findViewById(R.id.txtStatusPdop);
		directionView = (DirectionControl)view.findViewById(R.id.imgStatusDirections);
		directionText = (TextView)view.findViewById(R.id.txtStatusDirections);
	}
	
	public void setStatus(TrackPoint point)
	{
		// A null point leaves the display unchanged.
		if (point != null) {
			if (point.hasBearing()) {
				bearing = point.getBearing();
				int direction;
				// Maps the bearing to one of 16 labels, each covering a 22.5-degree sector centred
				// on a multiple of 22.5. Label 1 covers both bearings below 11.25 and those from
				// 348.75 up. For example, 45 is below 56.25 and gives label 3, and 350 gives label
				// 1.
				if (bearing < 11.25f) direction = R.string.label_direction_1;
				else if (bearing < 33.75f) direction = R.string.label_direction_2;
				else if (bearing < 56.25f) direction = R.string.label_direction_3;
				else if (bearing < 78.75) direction = R.string.label_direction_4;
				else if (bearing < 101.25) direction = R.string.label_direction_5;
				else if (bearing < 123.75) direction = R.string.label_direction_6;
				else if (bearing < 146.25) direction = R.string.label_direction_7;
				else if (bearing < 168.75) direction = R.string.label_direction_8;
				else if (bearing < 191.25) direction = R.string.label_direction_9;
				else if (bearing < 213.75) direction = R.string.label_direction_10;
				else if (bearing < 236.25) direction = R.string.label_direction_11;
				else if (bearing < 258.75) direction = R.string.label_direction_12;
				else if (bearing < 281.25) direction = R.string.label_direction_13;
				else if (bearing < 303.75) direction = R.string.label_direction_14;
				else if (bearing < 326.25) direction = R.string.label_direction_15;
				else if (bearing < 348.75) direction = R.string.label_direction_16;
				else direction = R.string.label_direction_1;
				
				directionView.setOrientation(bearing);
				directionText.setText(direction);
			} else {
				// Without a bearing only the text clears, and the direction control keeps its last
				// orientation.
				directionText.setText("");
			}
		}
	}
	
	
	public void setStatusNmea(GpsReceiver.GpsFix fix)
	{
		// fix must be non-null, and the raw PDOP text is shown even when the value is not valid.
		double pdop = fix.getPdop();
		String cPdop = Double.toString(pdop);
		// A lower PDOP gives a higher icon number: above 25 is 1, above 15 is 2, above 5 is 3,
		// above 2 is 4, otherwise 5, and an invalid PDOP is 1. For example, 3.2 gives
		// ic_satellite_4.
		String strCategory = fix.hasValidPdop() ? 
				(pdop > 25.0 ? "ic_satellite_" + "1" : 
					pdop > 15.0 ? "ic_satellite_" + "2" : 
						pdop > 5.0 ? "ic_satellite_" + "3" : 
							pdop > 2.0 ? "ic_satellite_" + "4" : 
								"ic_satellite_" + "5") : "ic_satellite_" + "1";
		// getIdentifier returns 0 when no drawable has that name.
		int id = getResources().getIdentifier(strCategory, "drawable", packageName);
		pdopIcon.setImageResource(id);
		pdopText.setText(cPdop);
	}
	
	public void setStatusSatellites(SatelliteList satellites)
	{
		int resId = R.drawable.ic_satellite_nums;
		// When no satellites are used in the fix, the empty icon is shown. The text reads
		// used/total, such as 7/12.
		if (satellites.getFixCount() == 0) resId = R.drawable.ic_satellite_0;
		satellitesIcon.setImageResource(resId);
		satellitesText.setText(satellites.getFixCount() + "/" + satellites.size());
	}
	
	/** 
	 * Constructor for code creation
	 */
	public StatusGpsInfo(Context context) {
		super(context);
		this.init(context, null);
	}

	
	/** 
	 * Constructor for inflater creation
	 */
	public StatusGpsInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}
	
	
	/** 
	 * Constructor for inflater creation
	 */
	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}
	
	
	/**
	 * Constructor for inflater creation
	 */
	@SuppressLint("NewApi")
	public StatusGpsInfo (Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
		super(context, attrs, defStyle, defaultStyle);
		this.init(context, attrs);
	}

}

/*
 * A list preference for choosing the routing source. It offers only sources that are global or
 * belong to one of the app's regions. init builds parallel arrays of codes, stored as strings, and
 * labels. The dialog draws them with a radio button checked for the stored source. A tap stores
 * the choice in Preferences and notifies change listeners. The dialog has no positive button;
 * tapping an item closes it as if one had been pressed.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.settings.Preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RouteSelector extends ListPreference {
	private Context context;
	private String[] values;
	private String[] labels;
	/**
	 * Index into values chosen in the dialog. It stays 0 until a row is tapped.
	 */
	private int selectedIndex;
	private Route.RouteSource selectedSource;

    public RouteSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RouteSelector(Context context) {
        super(context);
        init(context);
    }

    @SuppressLint("NewApi")
	public RouteSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    @SuppressLint("NewApi")
	public RouteSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    	super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
    	this.context = context;
    	selectedSource = Preferences.getInstance().getRouteSource();
    	List<Route.RouteSource> sources = new ArrayList<Route.RouteSource>();
    	// A regional source is added once for each entry of getRegions() that matches its region.
    	for (Route.RouteSource source:Route.RouteSource.values()) {
    		if (source.getRegion() == MapRegion.Global) {
    			sources.add(source);
    		}
    		else {
        		for (MapRegion region:AppBase.getInstance().getRegions()) {
        			if (source.getRegion() == region) {
        				sources.add(source);
        			}
        		}    			
    		}
    	}
    	values = new String[sources.size()];
    	labels = new String[sources.size()];
    	for (int i = 0; i < sources.size(); i++) {
    		Route.RouteSource source = sources.get(i);
    		values[i] = Integer.toString(source.getCode());
    		labels[i] = source.getLabel();
    	}
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	if (positiveResult) {
    		if (selectedIndex >= 0 && values!= null) {
    	        String value = values[selectedIndex].toString();
    	        int key = 0;
    	        try {
    	            key = Integer.parseInt(value);
    	        }
    	        catch (Exception ex) {
    	            key = 0;
    	        }
    	        selectedSource = Route.RouteSource.fromCode(key);
                Preferences.getInstance().setRouteSource(selectedSource);
                // The change listener receives the code as a string, such as "3".
                super.callChangeListener(value);
    		}
    	}
    }

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.setEntries(labels);
        super.setEntryValues(values);
        // The adapter holds values, but each row shows labels[position]. The radio state comes
        // from selectedSource, not from the checked-item argument 0.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(context, R.layout.list_item_prefs_route_source, values) {
    			// Caches a row's views in its tag so that recycled rows skip findViewById.
    			class ViewHolder {
    			    TextView title;
    			    RadioButton checkBox;
    			}
    			
    			@Override
    			public View getView(int position, View convertView, ViewGroup parent) {
    				ViewHolder holder;
    		        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			    if (convertView == null) {
    			        convertView = inflater.inflate(R.layout.list_item_prefs_route_source, null);
    			        holder = new ViewHolder();
    			        holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
    			        holder.checkBox = (RadioButton) convertView.findViewById(R.id.chkMapFolder);
    			        convertView.setTag(holder);			    	
    			    }
    			    else {
    			        holder = (ViewHolder)convertView.getTag();
    			    }
    			    holder.title.setText(labels[position]);
    			    holder.checkBox.setChecked(Integer.toString(selectedSource.getCode()).equalsIgnoreCase(values[position]));
    			    return convertView;
    			}
    	    },
    	    0,
    	    new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which) {
    	        	selectedIndex = which;
    	            // Marking the positive button as clicked makes the preference pass true to
    	            // onDialogClosed when the dialog is dismissed.
    	            RouteSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    	            dialog.dismiss();
    	        }
    	    }
    	);
        // Removes the positive button, since tapping a row already commits the choice.
        builder.setPositiveButton(null, null);
	}
}

/*
 * Edits the GPS recording settings of one activity profile: time interval, distance interval and
 * track color. setTrack must run before the dialog is created, because it copies the profile's
 * values into fields and onCreateDialog also reads the profile directly. The two spinners and the
 * color picker only change these working fields. Nothing is written back until OK calls save,
 * which copies the fields into the profile, saves it and notifies the listener. Cancel notifies
 * the listener without touching the profile. The listener is set only by onAttach, when the host
 * activity implements TrackSettingsListener.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class RecordingSettingsDialog extends DialogFragment implements ColorPickerDialog.OnColorSelectedListener {
    /**
     * Callback for the host activity. Both methods receive the same profile object that was passed
     * to setTrack.
     */
    public interface TrackSettingsListener {
        void onTrackSaved(ActivityProfile track);
        void onTrackCancelled(ActivityProfile track);
    }
    private Activity activity;
    private ActivityProfile track;
    private TrackSettingsListener listener;

    /**
     * Working copies edited by the dialog. The profile keeps its old values until save copies
     * these into it.
     */
    private int timeInterval;
    private int distanceInterval;
    private int color;

    private ImageView colorView;
    
    /**
     * Tells the listener first and then closes. The profile is left unchanged, so edits made in
     * the dialog are dropped.
     */
    private void cancel() {
        if (listener != null) {
            listener.onTrackCancelled(track);
        }        
        super.dismiss();
    }

    
    /**
     * Opens a separate picker seeded with the current working color. The chosen color comes back
     * through onColorSelected.
     */
    private void pickColor() {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setOnColorSelectedListener(this);
        dialog.setColor(activity, color);
        dialog.show(activity.getFragmentManager(), "ColorChange");
    }

    
    /**
     * Needs colorView, so it can only run after onCreateDialog. The swatch is redrawn at once,
     * while the profile's color waits for save.
     */
    private void setColor(int color) {
        this.color = color;
        colorView.setImageDrawable(new ColorDrawable(color));
        colorView.invalidate();
    }
    
    
    /**
     * With no listener nothing happens here, and because onShow replaces the OK button's default
     * handler, the dialog then stays open. Otherwise the dialog is dismissed first, then the
     * profile is updated and saved, and the listener is called last with the saved profile.
     */
    private void save() {
        if (listener != null) {
            super.dismiss();
            track.setTimeInterval(timeInterval);
            track.setDistanceInterval(distanceInterval);
            track.setColor(color);
            track.save();
            listener.onTrackSaved(track);
        }
    }
    
    
    @Override
    public void onColorSelected(int color) {
        setColor(color);
    }

    /**
     * Must be called before the fragment is shown, because onCreateDialog reads track for the
     * spinner selections and the title.
     */
    public void setTrack(ActivityProfile track) {
        this.track = track;
        
        timeInterval = track.getTimeInterval();
        distanceInterval = track.getDistanceInterval();
        color = track.getColor();
    }
    
    /**
     * Spinner values come from string arrays, so item is a string such as "30" that is parsed to
     * 30. Null, reported when nothing is selected, keeps the previous interval.
     */
    protected void setTimeInterval(Object item) {
        if (item != null) {
            timeInterval = Integer.parseInt((String)item);
        }
    }
    
    protected void setDistanceInterval(Object item) {
        if (item != null) {
            distanceInterval = Integer.parseInt((String)item);
        }
    }
    
    /**
     * Spinner adapter over two parallel arrays. Labels are what the user sees, and getItem returns
     * the matching value string. getCount uses values.length, so labels needs at least as many
     * entries.
     */
    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] labels;
        private String[] values;

        
        public OptionAdapter(Context context, String[] labels, String[] values) {
            inflater = LayoutInflater.from(context);
            this.labels = labels;
            this.values = values;
        }
        
        
        /**
         * Matches by string form: 30 becomes "30" and is compared with each value entry. Returns 0
         * when nothing matches, so an interval that is not in the list shows the first option.
         */
        public int indexOfValue(int value) {
            String search = Integer.toString(value);
            
            for (int i=0; i<values.length; ++i) {
                if (values[i].equals(search)) {
                    return i;
                }
            }
            return 0;
        }
        
        
        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the spinner passes one in, and inflates a new row only
            // when it does not.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_simple, null);
            }

            TextView lblName = (TextView)view.findViewById(R.id.txtValue);
            lblName.setText(labels[position]);
            
            return view;
        }

    }    
    
    
    /**
     * The instanceof test already rules out a failing cast. A host that does not implement the
     * interface leaves listener null, and then OK does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (activity instanceof TrackSettingsListener) {
                listener = (TrackSettingsListener)activity;
            }
        }
        catch (ClassCastException ex) {
            // do nothing
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_profile, null);
        
        Resources res = super.getResources();

        final OptionAdapter timeAdapter = new OptionAdapter(activity,
                res.getStringArray(R.array.gps_time_interval_strings), 
                res.getStringArray(R.array.gps_time_interval_values));
        Spinner spinner = (Spinner)view.findViewById(R.id.spinTime);
        spinner.setAdapter(timeAdapter);
        // Preselects from the profile's stored value. If the value is not in the list, index 0 is
        // used.
        spinner.setSelection(timeAdapter.indexOfValue(track.getTimeInterval()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // getItem returns the value entry, not the label shown to the user.
                setTimeInterval(timeAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        final OptionAdapter distanceAdapter = new OptionAdapter(activity, 
                res.getStringArray(R.array.gps_distance_interval_strings), 
                res.getStringArray(R.array.gps_distance_interval_values));
        spinner = (Spinner)view.findViewById(R.id.spinDistance);
        spinner.setAdapter(distanceAdapter);
        spinner.setSelection(distanceAdapter.indexOfValue(track.getDistanceInterval()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                setDistanceInterval(distanceAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        
        colorView = (ImageView)view.findViewById(R.id.imgColor);
        colorView.setImageDrawable(new ColorDrawable(color));
        
        FrameLayout frame = (FrameLayout)view.findViewById(R.id.rangeColors);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();                
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // The listener is null here only so the button gets created. Its real handler is attached
        // in onShow so that a click does not dismiss the dialog automatically.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, track.getCategory(), activity.getString(track.getType())));
        
        final AlertDialog dialog = builder.create();
        // With back-button and outside-touch closing turned off, the dialog ends only through OK
        // with a listener present or through Cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // AlertDialog buttons exist only once the dialog is shown, so replacing the OK handler has
        // to wait for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button button = ((AlertDialog)d).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save();
                    }
                });
            }
        });        
        
        return dialog;
    }

    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with Shared.lockOrientation in onCreateDialog. It runs on every dismissal path
        // before the fragment's own dismissal handling.
        Shared.lockSensorOrientation(activity);
        super.onDismiss(dialog);
    }
}

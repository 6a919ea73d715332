/*
 * Edits a route's name, line width and color, and shows statistics derived from its points: 2D and
 * 3D length, altitude range, total ascent and descent, and duration. setRoute must run before the
 * dialog is created; it loads the points and accumulates the statistics into fields that
 * onCreateDialog then formats. Width and color changes go to the route at once, while the name is
 * applied only when OK passes validation. The nameValid flag links saveName to onDismiss: each
 * closing path shown sets it to true first, and onDismiss does its work only while it is true.
 * Delete, select and cancel report to the listener, which comes from setListener or from onAttach
 * when the host implements the interface.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class RouteSettingsDialog extends DialogFragment implements ColorPickerDialog.OnColorSelectedListener {
    /**
     * Each callback gets the route this dialog edits. onRouteRenamed is called here only with
     * close set to false.
     */
    public interface RouteSettingsListener {
        void onRouteCancelled(Route route);
        void onRouteDeleted(Route route);
        void onRouteRenamed(Route route, boolean close);
        void onRouteSelected(Route route);
    }
    
    private Route route;
    private Activity activity;
    
    private RouteSettingsListener listener;

    private ImageView colorView;
    private TextView nameField;
    private TextView widthLabel;
    
    /**
     * Becomes false after an empty name is rejected. Cancel, delete, select and a valid save set
     * it back to true.
     */
    private boolean nameValid = true;
    
    /**
     * Accumulated by computeAltitudeStats. They stay 0 when the route has no points.
     */
    private double distance3d;
    private double minAltitude;
    private double maxAltitude;
    private double ascent;
    private double descent;
    
    
    /**
     * Splits a count of seconds into whole minutes and the remaining seconds for a format with two
     * integer placeholders. For example, 125 gives 2 and 5. Minutes are not folded into hours, so
     * 3725 gives 62 and 5.
     */
    private String formatDuration(long duration, String format) {
        int seconds = (int)(duration % 60);
        int minutes = (int)(duration / 60);
        
        return String.format(format, minutes, seconds);
    }
    

    /**
     * Walks each pair of consecutive points once. Max and min start from the first point. Rising
     * steps add to ascent, and falling steps add their size to descent. Each step adds the
     * straight-line length along the slope to distance3d: a horizontal distance of 30 with a rise
     * of 40 adds 50, while a flat step adds only the horizontal distance. A single point sets min
     * and max but adds no distance.
     */
    private void computeAltitudeStats(TrackPointList points) {
        if ((points == null) || (points.size() == 0)) return;
        
        TrackPoint last = points.get(0);
        maxAltitude = last.getAltitude();
        minAltitude = last.getAltitude();
        
        for (int i=1; i<points.size(); ++i) {
            TrackPoint point = points.get(i);
            
            double altitude = point.getAltitude();
            if (altitude > maxAltitude) {
                maxAltitude = altitude;
            }
            else if (altitude < minAltitude) {
                minAltitude = altitude;
            }
            
            double altDiff = altitude - last.getAltitude();
            if (altDiff > 0) {
                ascent += altDiff;
            }
            else if (altDiff < 0) {
                descent -= altDiff;
            }
            
            float dist = last.distanceTo(point);
            if (altDiff == 0) {
                distance3d += dist;
            }
            else {
                distance3d += (float)Math.sqrt(Math.pow(dist, 2) + Math.pow(Math.abs(altDiff), 2));
            }
            
            last = point;
        }
    }
    
    
    /**
     * Resets nameValid before dismissing so that onDismiss completes.
     */
    private void cancel() {
        if (listener != null) {
            listener.onRouteCancelled(route);
        }        
        nameValid = true;
        super.dismiss();
    }
    
    
    /**
     * Changes the route immediately. The label then shows the width the route reports after
     * setting it.
     */
    private void setWidth(int width) {
        route.setWidth(width);
        widthLabel.setText(String.format(activity.getString(R.string.label_width), route.getWidth()));
    }

    
    private void setColor(int color) {
        route.setColor(color);
        colorView.setImageDrawable(new ColorDrawable(color));
        colorView.invalidate();
    }
    
    
    /**
     * Only opens the confirmation box and returns false, so the neutral button never closes this
     * dialog by itself. A Yes answer goes through deleteRoute, which does the closing.
     */
    private boolean confirmDelete() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogTitle = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));

        new AlertDialog.Builder(activity)
            .setCustomTitle(dialogTitle)
            .setMessage(activity.getString(R.string.msg_delete_track, route.getName()))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteRoute();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();            
        
        return false;
    }
    
    
    /**
     * With no listener the deletion is not reported and this dialog stays open.
     */
    private void deleteRoute() {
        if (listener != null) {
            listener.onRouteDeleted(route);
            
            nameValid = true;
            super.dismiss();
        }
    }
    
    
    private void pickColor() {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setOnColorSelectedListener(this);
        dialog.setColor(activity, route.getColor());
        dialog.show(activity.getFragmentManager(), "ColorChange");
    }

    
    /**
     * Makes the route visible if it is hidden before handing it to the listener. It then closes
     * whether or not a listener is set.
     */
    private void selectTrack() {
        if (!route.isVisible()) {
            route.toggleVisible();
        }
        if (listener != null) {
            listener.onRouteSelected(route);
        }
        nameValid = true;
        super.dismiss();
    }

    
    /**
     * An empty name shows an alert and keeps the dialog open with nameValid false. A non-empty
     * name is set on the route even without a listener, but the dialog is dismissed and the rename
     * reported only when a listener exists.
     */
    private void saveName() {
        String name = nameField.getText().toString();

        if (name.length() == 0) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogTitle = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));

            new AlertDialog.Builder(activity)
                .setCustomTitle(dialogTitle)
                .setMessage(R.string.alert_name).setPositiveButton(android.R.string.ok, null)
                .show();
            
            nameValid = false;
        } else {
            route.setName(name);
            nameValid = true;
            if (listener != null) {
                super.dismiss();
                listener.onRouteRenamed(route, false);
            }
        }
    }    
    
    
    @Override
    public void onColorSelected(int color) {
        setColor(color);
    }

    
    public void setListener(RouteSettingsListener listener) {
        this.listener = listener;        
    }
    

    /**
     * Must be called before the dialog is created, because onCreateDialog reads both the route and
     * the statistics computed here.
     */
    public void setRoute(Route route) {
        this.route = route;
        
        if (this.route != null) {
            this.route.loadPoints();
            computeAltitudeStats(route.getPoints());
        }
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (activity instanceof RouteSettingsListener) {
                listener = (RouteSettingsListener)activity;
            }
        }
        catch (ClassCastException ex) {
            // do nothing
        }
    }
    
    
    @Override 
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.lockOrientation(activity);

        // Rounds each statistic to a whole number: 1234.6 is shown as 1235, with grouping
        // separators as the default locale uses them.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_route, null);
        
        nameField = (TextView)view.findViewById(R.id.txtName);
        nameField.setText(route.getName());
        
        SeekBar seeker = (SeekBar)view.findViewById(R.id.progSize);
        // Progress 0 stands for width 5, so a width of 12 sits at progress 7. The listener adds
        // the 5 back.
        seeker.setProgress(route.getWidth() - 5);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes that do not come from the user, such as the setProgress call
                // above.
                if (fromUser) {
                    setWidth(progress + 5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });        
        
        widthLabel = (TextView)view.findViewById(R.id.txtSize);
        // Fills the width label. The route's width is set to the value it already has.
        setWidth(route.getWidth());
        
        colorView = (ImageView)view.findViewById(R.id.imgColor);
        setColor(route.getColor());

        FrameLayout frame = (FrameLayout)view.findViewById(R.id.rangeColors);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();                
            }
        });
        
        
        // All seven statistic rows share the label_distance format, each with one rounded number.
        String fmt = activity.getString(R.string.label_distance);
        ((TextView)view.findViewById(R.id.txtDist2d)).setText(String.format(fmt, nf.format(route.getLength())));
        ((TextView)view.findViewById(R.id.txtDist3d)).setText(String.format(fmt, nf.format(distance3d)));

        ((TextView)view.findViewById(R.id.txtAltMax)).setText(String.format(fmt, nf.format(maxAltitude)));
        ((TextView)view.findViewById(R.id.txtAltMin)).setText(String.format(fmt, nf.format(minAltitude)));

        ((TextView)view.findViewById(R.id.txtAltAsc)).setText(String.format(fmt, nf.format(ascent)));
        ((TextView)view.findViewById(R.id.txtAltDesc)).setText(String.format(fmt, nf.format(descent)));
        ((TextView)view.findViewById(R.id.txtAltDiff)).setText(String.format(fmt, nf.format(ascent + descent)));

        
        // The duration row has its own format, filled with the minutes and seconds that
        // formatDuration computes.
        fmt = activity.getString(R.string.label_ascent_time);
        ((TextView)view.findViewById(R.id.txtTimeDur)).setText(formatDuration(route.getDuration(), fmt));
      
        
        ImageView img = (ImageView)view.findViewById(R.id.imgSelectTrack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrack();
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // onShow replaces the handlers of OK here and of Delete below, so neither click closes the
        // dialog automatically. Only Cancel keeps its builder listener.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDelete();
            }
        });
        
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, route.getName()));

        final AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden on open, even though the dialog contains the name field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button button = ((AlertDialog)d).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveName();
                    }
                });
                button = ((AlertDialog)d).getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // confirmDelete returns false, so this branch does not dismiss. Closing
                        // happens in deleteRoute after the user confirms.
                        if (confirmDelete()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        
        return dialog;
    }

    
    /**
     * Covers the back button and outside touches, which are left enabled here. It resets the flag
     * so the dismissal that follows completes.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        nameValid = true;
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // While false, both the orientation restore and the base class's dismissal handling are
        // skipped.
        if (nameValid) {
            Shared.lockSensorOrientation(activity);
            super.onDismiss(dialog);
        }
    }    
}

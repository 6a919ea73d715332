/*
 * Shows an edit dialog for a track's name, line width and colour, alongside read-only statistics
 * such as distance, altitude, speed and duration. Callers set the track with setTrack or configure
 * before the dialog is created, because onCreateDialog reads track, existing and stopped to build
 * the view. The existing flag switches the layout between editing a saved track (name hint, share
 * box, not cancellable) and handling a new one (select, colour and cancel controls). User actions
 * reach the TrackListener through saveTrack, selectTrack, deleteTrack and cancelEdit. Orientation
 * is locked when the dialog is built and handed back to the sensor in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class TrackEditDialog extends DialogFragment implements ColorPickerDialog.OnColorSelectedListener {
	/**
	 * existing and stopped are copied in by setTrack and only read when the dialog is built.
	 */
	private boolean existing, stopped;
	private Track track;
	private TextView nameView, sizeView;
	private ImageView colorView;
	private CheckBox shareCheck;
	private Activity activity;
	private TrackListener listener;
	/**
	 * onDismiss releases the orientation lock and calls super only while this is true, so each
	 * path that dismisses sets it back to true first.
	 */
	private boolean nameValid = true;
	
	public interface TrackListener {
		public abstract void onTrackSelected(Track track);
		public abstract void onTrackSaved(Track track, boolean share);
		public abstract void onTrackDeleted(Track track);
		public abstract void onTrackCancelled(Track track);
	}
	
	/**
	 * Splits a second count into hours, minutes and seconds for a format with three int arguments;
	 * for example, 3725 s gives s = 5, then 62 minutes gives m = 2, leaving 1 hour.
	 */
	private String formatDuration(long seconds, String format) {
		int s = (int) (seconds % 60);
		seconds /= 60;
		int m = (int) (seconds % 60);
		seconds /= 60;
		return String.format(format, (int)seconds, m, s);
	}
	
	private void cancelEdit() {
		if (listener != null) {
			listener.onTrackCancelled(track);
		}
		nameValid = true;
		dismiss();
	}
	
	/**
	 * The model and the label change together; sizeView must already be found, so this is first
	 * called after txtSize is looked up.
	 */
	private void setWidth(int width) {
		track.setWidth(width);
		sizeView.setText(String.format(activity.getString(R.string.label_width), track.getWidth()));
	}
	
	private void setColor(int clr) {
		track.setColor(clr);
		colorView.setImageDrawable(new ColorDrawable(clr));
		colorView.invalidate();
	}
	
	/**
	 * Only shows the question and returns false, so the dialog stays open; the actual removal
	 * happens in deleteTrack if the user answers yes.
	 */
	private boolean confirmDelete() {
		View tv = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity)
			.setCustomTitle(tv)
			.setMessage(activity.getString(R.string.msg_delete_track, track.getName()))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteTrack();
				}
			})
			.setNegativeButton(android.R.string.no, null).show();
		return false;
	}
	
	/**
	 * Does nothing without a listener, so the dialog then stays open; exceptions from the listener
	 * are swallowed so that the dismiss still runs.
	 */
	private void deleteTrack() {
		if (listener != null) {
			try {
				listener.onTrackDeleted(track);
			}
			catch (Exception ex) { }
			nameValid = true;
			dismiss();
		}
	}
	
	private void openColorChooser() {
		ColorPickerDialog colorDialog = new ColorPickerDialog();
		colorDialog.setOnColorSelectedListener(this);
	    colorDialog.setColor(activity, track.getColor());
	    colorDialog.show(activity.getFragmentManager(), "ColorChange");
	}
	
	/**
	 * Marks a hidden track visible both in the model and in the tracks table before telling the
	 * listener, so the stored flag matches the model.
	 */
	private void selectTrack() {
		if (!track.isVisible()) {
			track.setVisible(true);
			SQLiteDatabase db = Databases.adventuresWritable();
			db.execSQL("update tracks set visible = 1 where _id = " + track.getId());
			db.close();
		}
		if (listener != null) {
			listener.onTrackSelected(track);
		}
		if (!existing) {
			nameValid = true;
			dismiss();
		}
	}
	
	private void saveTrack() {
		String newName = nameView.getText().toString();
		// For an existing track the hint holds the current name, so leaving the field empty keeps
		// that name.
		if (existing && newName.length() == 0) {
			newName = nameView.getHint().toString();
		}
		// A new track with an empty name gets an alert and the dialog stays open, because the
		// positive button no longer closes it by itself.
		if (newName.length() == 0) {
			android.view.View tv = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
			new AlertDialog.Builder(activity)
				.setCustomTitle(tv)
				.setMessage(R.string.alert_name)
				.setPositiveButton(android.R.string.ok, null).show();
			nameValid = false;
		} else {
			track.setName(newName);
			nameValid = true;
			if (listener != null) {
				// The dialog is dismissed before the listener is notified; without a listener the
				// name is set but the dialog stays open.
				dismiss();
				listener.onTrackSaved(track, shareCheck.isChecked());
			}
		}
	}

	@Override
	public void onColorSelected(int color) {
		setColor(color);
	}
	
	public void setListener(TrackListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Same as setTrack with stopped set to false, so the stopped notice stays hidden.
	 */
	public void configure(Track track, boolean existing) {
		setTrack(track, existing, false);
	}
	
	public void setTrack(Track track, boolean existing, boolean stopped) {
		this.track = track;
		this.existing = existing;
		this.stopped = stopped;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			if (activity instanceof TrackListener) {
				listener = (TrackListener) activity;
			}
		}
		catch (ClassCastException e) { }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		Shared.lockOrientation(activity);
		
		// Whole numbers for distances and altitudes first; the same formatter is switched to one
		// fraction digit later for speeds.
		NumberFormat f = NumberFormat.getInstance();
		f.setMinimumFractionDigits(0);
		f.setMaximumFractionDigits(0);
		
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.dialog_track, null);
		nameView = (TextView) view.findViewById(R.id.txtName);
		// An existing track shows its name only as a hint, which saveTrack falls back to; a new
		// track gets it as editable text.
		if (existing) {
			nameView.setHint(track.getName());
		} else {
			nameView.setText(track.getName());
		}
		if (stopped) {
			view.findViewById(R.id.txtTrackIsStopped).setVisibility(View.VISIBLE);
		}
		
		// slider position 0 corresponds to a line width of 5
		SeekBar widthBar = (SeekBar) view.findViewById(R.id.progSize);
		// For example, a width of 8 puts the slider at 3, and moving it to 3 sets the width back
		// to 8.
		widthBar.setProgress(track.getWidth() - 5);
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int sliderPos, boolean userAction) {
				// Ignores changes made by setProgress so that only user moves change the width.
				if (userAction) {
					setWidth(sliderPos + 5);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		sizeView = (TextView) view.findViewById(R.id.txtSize);
		// Runs after sizeView is assigned because setWidth writes to it.
		setWidth(track.getWidth());
		
		colorView = (ImageView) view.findViewById(R.id.imgColor);
		// Called once colorView is found, since setColor draws into it.
		setColor(track.getColor());
		FrameLayout fl = (FrameLayout) view.findViewById(R.id.rangeColors);
		fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openColorChooser();
			}
		});
		// The colour chooser is reachable only for new tracks.
		fl.setVisibility(existing ? View.GONE : View.VISIBLE);
		
		String distFormat = activity.getString(R.string.label_distance);
		((TextView) view.findViewById(R.id.txtDist2d)).setText(String.format(distFormat, f.format(track.getDistance())));
		((TextView) view.findViewById(R.id.txtPoints)).setText(Integer.toString(track.getPointsCount()));
		
		((TextView) view.findViewById(R.id.txtAltMax)).setText(String.format(distFormat, f.format(track.getMaxAltitude())));
		((TextView) view.findViewById(R.id.txtAltMin)).setText(String.format(distFormat, f.format(track.getMinAltitude())));
		((TextView) view.findViewById(R.id.txtAltAsc)).setText(String.format(distFormat, f.format(track.getAltAsc())));
		((TextView) view.findViewById(R.id.txtAltDiff)).setText(String.format(distFormat, f.format(track.getAltAsc() + track.getAltDesc())));
		((TextView) view.findViewById(R.id.txtAltDesc)).setText(String.format(distFormat, f.format(track.getAltDesc())));
		
		// speeds are converted from m/s to km/h
		f.setMinimumFractionDigits(1);
		// For example, 2.5 m/s multiplied by 3.6 shows as 9.0 km/h.
		f.setMaximumFractionDigits(1);
		String speedFormat = activity.getString(R.string.label_speed);
		((TextView) view.findViewById(R.id.txtSpeedMin)).setText(String.format(speedFormat, f.format(track.getSpeedMin() * 3.6)));
		((TextView) view.findViewById(R.id.txtSpeedAvg)).setText(String.format(speedFormat, f.format(track.getSpeed() * 3.6)));
		((TextView) view.findViewById(R.id.txtSpeedMax)).setText(String.format(speedFormat, f.format(track.getSpeedMax() * 3.6)));
		
		((TextView) view.findViewById(R.id.txtTimeStart)).setText(new DateTime(track.getTime()).format(activity));
		String timeFormat = activity.getString(R.string.label_duration_time);
		((TextView) view.findViewById(R.id.txtTimeDur)).setText(formatDuration(track.getDuration(), timeFormat));
		
		ImageView imgSelect = (ImageView) view.findViewById(R.id.imgSelectTrack); 
		// Selecting is offered only for new tracks; selectTrack dismisses in that case.
		if (existing) {
			imgSelect.setVisibility(View.GONE);
		} else {
			imgSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTrack();
				}
			});
		}
		
		shareCheck = (CheckBox) view.findViewById(R.id.chkShare);
		shareCheck.setVisibility(existing ? View.VISIBLE : View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
        builder.setView(view);
        // No listener here; onShow attaches the real handler so that a failed save does not close
        // the dialog.
        builder.setPositiveButton(R.string.label_ok, null);
        // Existing tracks get no cancel button and, with setCancelable below, can only be closed
        // by save or delete.
        if (!existing) {
        	builder.setNegativeButton(existing ? R.string.label_delete : R.string.label_cancel, new DialogInterface.OnClickListener() {
   			 	@Override
				 public void onClick(DialogInterface dialog, int whichButton) {
            		cancelEdit();
        		}
        	});
        }
        builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
	 		 public void onClick(DialogInterface dialog, int whichButton) {
        		confirmDelete();
	 		 }
        });
        // consume all key events, so the back key does not close the dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
        });

        // the title icon is looked up by activity and adventure type, falling back to the default activity type
        int activityType = track.getActType();
        if (activityType == 0) { activityType = Preferences.getInstance().getActivityType().getCode(); }
        
        // Builds a name such as activity_3_1_adv_loc for activity type 3 and adventure type 1;
        // getIdentifier returns 0 when no drawable of that name exists.
        int adventureImageId = activity.getResources().getIdentifier("activity_" + activityType + "_" + track.getAdvType() + "_adv_loc", "drawable", activity.getPackageName());
        View tv = DialogTitles.inflateTitle(li, adventureImageId, track.getName());
        builder.setCustomTitle(tv);
        
		AlertDialog d = builder.create();
		d.setCancelable(!existing);
		d.setCanceledOnTouchOutside(!existing);
		// Keeps the soft keyboard hidden until the user taps the name field.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Buttons can only be looked up once the dialog is shown; setting listeners on them
		// directly stops the automatic dismiss that builder buttons perform.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveTrack();
					}
				});
				((AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (confirmDelete()) {
							dialog.dismiss();
						}
					}
				});
			}
		});
		return d;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		nameValid = true;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        if (nameValid) {
		    Shared.lockSensorOrientation(activity);
		    super.onDismiss(dialog);
        }
	}
}

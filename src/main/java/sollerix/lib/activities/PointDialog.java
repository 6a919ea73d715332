/*
 * Edits, selects or deletes a stored WayPoint and reports the outcome to a Listener. setPoint
 * picks the mode. When shared is set, the name is shown as a hint, the last-used icon is
 * preselected and the share checkbox appears, while delete and select are hidden. onCreateDialog
 * fills the fields in the coordinate format chosen in Preferences, and only DD is editable. OK is
 * rewired in onShow so save can keep the dialog open on bad input. The valid flag decides whether
 * onDismiss releases orientation and completes the dismissal.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.GridFormatter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIconAdapter;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class PointDialog	extends DialogFragment {

	public interface Listener {
		void onSelect(WayPoint point);
		void onSave(WayPoint point, boolean checked);
		void onDelete(WayPoint point);
		void onCancel(WayPoint point);
	}

	private TextView nameView;
	private TextView commentView;
	private Spinner colorSpinner;
	private CheckBox shareCheckBox;
	private EditText xField;
	private EditText yField;
	private EditText zField;
	/**
	 * Spinner item id of the chosen icon. It is written to the point as its symbol and remembered
	 * as the last icon.
	 */
	private int colorIndex = 1;

	private WayPoint point;
	private WayPointIconAdapter colorAdapter;
	private Listener listener;

	/**
	 * Selects the mode described above. It is set only through setPoint.
	 */
	private boolean shared;
	/**
	 * Cleared only when save rejects an empty name. While it is false, onDismiss skips both the
	 * orientation restore and super.onDismiss.
	 */
	private boolean valid = true; // Cuando se oprime ok y el punto no es valido

	private Activity activity;
	/**
	 * Read from Preferences in onCreateDialog. save and copyCoordinates branch on it.
	 */
	private Shared.CoordinatesType coordinatesType;

	// ==================================================================================================
	// Private methods

	private double parseCoordinate(EditText edit, int messageId) {

		double result = 0;
		try {
			String s = edit.getText().toString();
			s = s.replace(",", ".");
			result = Double.parseDouble(s);
		} catch (Exception ex) {
		}
		if (result == 0) {
			edit.setText("");
			showError(messageId);
		}
		return result;
	}

	/**
	 * Opens a separate alert on top of this one. The point dialog stays open.
	 */
	private void showError(int messageId) {

		View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity)
		.setCustomTitle(title)
		.setMessage(messageId)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	/**
	 * Stores the item id rather than the position. getIconPosition maps a symbol back to a
	 * position for setSelection.
	 */
	private void onColorSelected(long id) {

		this.colorIndex = (int) id;
	}

	/**
	 * Checks the name, then (for DD only) latitude and then longitude. Each failure returns early
	 * and leaves the dialog open. In other formats the point keeps its current coordinates,
	 * because those fields are read-only. An altitude that fails to parse as an integer is saved
	 * as 0.
	 */
	private void save() {

		// Valir
		int z = 0;
		double y, x;
		String name = nameView.getText().toString();
		if (shared) {
			if (name.length() == 0) {
				// In shared mode an empty name falls back to the hint, which holds the point's
				// incoming name.
				name = nameView.getHint().toString();
			}
		}
		if (name.length() == 0) {
			showError(R.string.alert_name);
			valid = false;
			return;
		}

		y = point.getLatitude();
		x = point.getLongitude();

		if (coordinatesType == Shared.CoordinatesType.DD) {

			y = parseCoordinate(yField, R.string.alert_latitude);
			// parseCoordinate has already shown the error, so returning here only keeps the dialog
			// open.
			if (y == 0) return;
			x = parseCoordinate(xField, R.string.alert_longitude);
			if (x == 0) return;
		}

		try {
			String s = zField.getText().toString();
			z = Integer.parseInt(s);
		} catch (Exception ex) {
		}
		// Copiar datos de gui a modelo
		point.setName(name);
		point.setComment(commentView.getText().toString());
		point.setSymbol(colorIndex);
		point.setAltitude(z);
		point.setLatitude(y);
		point.setLongitude(x);

		// Poner en BD
		SQLiteDatabase db = Databases.adventuresWritable();
		// The point is saved before the icon is remembered and before the host is notified.
		point.save(db);
		db.close();

		// Preservar ultimo icono para proximo punto.
		Preferences.getInstance().setLastPointIcon(colorIndex);

		// Notificar al host
		valid = true;
		// With no listener the point is saved but the dialog stays open, because this is the only
		// dismiss in save.
		if (listener != null) {
			// Dismissed before onSave, so the host receives the point after the dialog has closed.
			super.dismiss();
			listener.onSave(point, shareCheckBox.isChecked());
		}
	}

	/**
	 * Builds "y, x, z" from the field text as displayed. In UTM the y row is hidden and x holds
	 * the whole grid string, so only "x, z" is copied.
	 */
	private void copyCoordinates() {

		String data = "";
		if (coordinatesType != Shared.CoordinatesType.UTM) {
			data += yField.getText().toString() + ", ";
		}
		data+= xField.getText().toString() + ", ";
		data+= zField.getText().toString();
		ClipboardManager cm = (ClipboardManager) AppBase.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("coordinates", data);
		cm.setPrimaryClip(clip);
		Toast.makeText(AppBase.getAppContext(), R.string.action_copy_coordinates_msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Resets valid so onDismiss completes, then tells the host which point was left unsaved.
	 */
	private void cancel() {

		valid = true;
		if (listener != null) {
			listener.onCancel(point);
		}
		super.dismiss();
	}

	/**
	 * Always returns false. The dialog actually closes in delete, once the user answers yes, so
	 * the neutral button's own handler never dismisses it.
	 */
	private boolean confirmDelete() {

		View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity)
		.setCustomTitle(title)
		.setMessage(activity.getString(R.string.msg_delete_track, point.getName()))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
		return false;
	}

	private void delete(){

		valid = true;
		SQLiteDatabase db = Databases.adventuresWritable();
		// Removes the row by the point's id. The in-memory WayPoint is still passed to onDelete.
		db.execSQL("delete from wpoints where _id = " + point.getId());
		db.close();
		if (listener != null) {
			listener.onDelete(point);
		}
		super.dismiss();
	}

	/**
	 * If needed, makes the point visible both in memory and in the wpoints table, then reports it
	 * through onSelect. The dialog closes only when not shared.
	 */
	private void markVisible(){

		if (!point.isVisible()) {
			point.toggleVisible();
			SQLiteDatabase db = Databases.adventuresWritable();
			db.execSQL("update wpoints set visible = 1 where _id = " + point.getId());
			db.close();
		}
		if (listener != null) {
			listener.onSelect(point);
		}
		if (!shared) {
			valid = true;
			super.dismiss();
		}
	}

	// ==================================================================================================
	// Public methods

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Must be called before showing. In shared mode onCreateDialog overwrites the point's symbol
	 * with the last-used icon.
	 */
	public void setPoint(WayPoint point, boolean shared) {
		this.point = point;
		this.shared = shared;
	}

	// Interface Fragment

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			if (activity instanceof Listener) {
				listener = (Listener) activity;
			}
		} catch (ClassCastException e) {
			// Nada
		}
	}

	// Interface Dialog

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Preparar
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		// The preference holds the type's numeric id as a string, which is parsed before lookup.
		coordinatesType = Shared.CoordinatesType.fromId(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput()));
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.dialog_point, null);

		// Preparar controles.
		nameView = (TextView) v.findViewById(R.id.txtName);
		if (shared) {
			point.setSymbol(Preferences.getInstance().getLastPointIcon());
			nameView.setHint(point.getName());
		} else {
			nameView.setText(point.getName());
		}
		commentView = (TextView) v.findViewById(R.id.txtComment);
		commentView.setText(point.getComment());
		xField = (EditText) v.findViewById(R.id.txtX);
		yField = (EditText) v.findViewById(R.id.txtY);
		double y = point.getLatitude();
		double x = point.getLongitude();
		// UTM shows one combined grid string in the x field and hides the y row.
		if (coordinatesType == Shared.CoordinatesType.UTM) {
			xField.setText(GridFormatter.formatGrid(y, x));
			((TextView) v.findViewById(R.id.lblX)).setText("xy:");
			yField.setVisibility(View.GONE);
			v.findViewById(R.id.lblY).setVisibility(View.GONE);
		} else {
			// For EGSA the WGS84 point is converted, so the y field shows grid.x and the x field
			// shows grid.y. If the conversion returns null, the raw latitude and longitude are
			// formatted instead.
			if (coordinatesType == Shared.CoordinatesType.EGSA) {
				CoordinateConverter.Cartesian grid = new CoordinateConverter().wgs84ToGrid(y, x);
				if (grid != null) {
					y = grid.x;
					x = grid.y;
				}
			}
			xField.setText(CoordinateFormatter.format(coordinatesType, x, false));
			yField.setText(CoordinateFormatter.format(coordinatesType, y, true));
		}
		// Only DD is editable, which matches save parsing the fields only for DD.
		if (coordinatesType != Shared.CoordinatesType.DD) {
			xField.setEnabled(false);
			yField.setEnabled(false);
		}
		zField = (EditText) v.findViewById(R.id.txtZ);
		zField.setText(Integer.toString(point.getAltitude()));
		colorAdapter = new WayPointIconAdapter(this.activity);
		colorSpinner = (Spinner) v.findViewById(R.id.spinnerColor);
		colorSpinner.setAdapter(colorAdapter);
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				onColorSelected(id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Maps the point's symbol to a spinner position.
		colorSpinner.setSelection(colorAdapter.getIconPosition(point.getSymbol()));
		ImageView icoSelect = (ImageView) v.findViewById(R.id.imgSelectPoint);
		if (shared) {
			icoSelect.setVisibility(View.GONE);
		} else {
			icoSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					markVisible();
				}
			});
		}
		ImageView icoCopy = (ImageView) v.findViewById(R.id.imgCopy);
		icoCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyCoordinates();			
			}
		});
		shareCheckBox = (CheckBox) v.findViewById(R.id.chkShare);
		// The checkbox is offered only in shared mode, yet its state is passed to onSave in every
		// case.
		shareCheckBox.setVisibility(shared ? View.VISIBLE : View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setView(v);
		// No listener here. The real OK handler is attached in onShow, so a click does not dismiss
		// automatically.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				cancel();
			}
		});
		if (!shared) {
			builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					confirmDelete();
				}
			});
		}
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, point.getName());
		builder.setCustomTitle(title);
		AlertDialog dlg = builder.create();
		// Shared points can only leave through a button. Others can also be canceled by back or an
		// outside tap.
		dlg.setCancelable(!shared);
		dlg.setCanceledOnTouchOutside(!shared);
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Interceptar botones
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						save();
					}
				});
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(confirmDelete()) {
							dialog.dismiss();
						}
					}
				});
			}
		}); 
		return dlg;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel always lets onDismiss run to completion.
		valid = true;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// While valid is false the dismissal is not passed to super, and orientation stays locked.
		if (valid) {
			Shared.lockSensorOrientation(activity);
			super.onDismiss(dialog);
		}
	}
}

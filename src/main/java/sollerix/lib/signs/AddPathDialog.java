/*
 * Collects a non-zero number and a non-empty sub-name, refuses the pair if sign_paths already has
 * a row with both values, and otherwise inserts it and hands the new row id to the listener.
 * onCreateDialog builds the form and gives OK an empty builder handler. onStart then swaps in a
 * click handler that runs savePath, so a failed check shows a separate message alert while the
 * form stays open. Only a successful insert or Cancel closes the dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddPathDialog extends DialogFragment {

	/**
	 * Receives the id returned by SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public interface PathCreatedListener {
		void onPathCreated(long pathId);
	}
	
	private PathCreatedListener listener;
	private EditText numberInput;
	private EditText subNameInput;
	private Activity activity;
	
	/**
	 * Shows the string for id in its own alert above the form, padded with blank lines and titled
	 * with the app name. Its OK button only closes that alert.
	 */
	private void showMessage(int id) {
		View title = DialogTitles.inflateTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("\n" + getString(id) + "\n")
		.setPositiveButton(R.string.label_ok, null)
		.setCustomTitle(title)
		.show();
	}
	
	private void savePath() {
		String temp = numberInput.getText().toString();
		if (temp.length() == 0) {
			showMessage(R.string.msg_path_enter_number);
			numberInput.requestFocus();
			return;
		}
		
		// A blank entry is caught above. Any text Integer.parseInt rejects, such as "12a" or a
		// value beyond int range, leaves number at 0 and is then refused like a typed 0.
		int number = 0;
		try {
			number = Integer.parseInt(temp);
		} catch (Exception err) {}
		
		if (number == 0) {
			showMessage(R.string.msg_path_enter_number);
			return;
		}
		
		temp = subNameInput.getText().toString();
		if (temp.length() == 0) {
			showMessage(R.string.msg_path_enter_revision);
			subNameInput.requestFocus();
			return;
		}
		
		//check if it exists
		boolean exists = false;
		SQLiteDatabase database1 = Databases.signsReadable();
		// The number goes into the SQL as an int literal and the sub-name as a bound argument.
		// Only a match on both columns counts, so number 5 with sub "b" is refused only if that
		// exact pair exists.
		Cursor cursor = database1.rawQuery("select _id from sign_paths where path_number = " + number
				+ " and path_sub = ?", new String[] { temp });
		if (cursor.getCount() > 0) exists = true;
		
		cursor.close();
		database1.close();
		
		if (exists) {
			showMessage(R.string.msg_path_exists);
			return;
		}
		
		SQLiteDatabase database2 = Databases.signsWritable();
		
		ContentValues values = new ContentValues();
		values.put("path_number", number);
		values.put("path_sub", temp);
		
		long id = database2.insert("sign_paths", null, values);
		database2.close();
		
		if (listener != null) listener.onPathCreated(id);
		dismiss();
	}
	
	private void onCancelled() {
		dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// getButton returns a button only once the dialog is shown, so the handler is attached
		// here rather than in onCreateDialog. Replacing the View listener also removes
		// AlertDialog's automatic dismiss after a click, which is why savePath calls dismiss
		// itself.
		AlertDialog dlg = (AlertDialog) super.getDialog();
        if (dlg != null) {
             final Button buttonOK = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
             
             buttonOK.setOnClickListener(new View.OnClickListener() {
                     @Override
                    public void onClick(View v) {
                            savePath();
                    }
             });
        }
	}
	
	public void setListener(PathCreatedListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_path, null);
		
		numberInput = (EditText) view.findViewById(R.id.txtNumber);
		subNameInput = (EditText) view.findViewById(R.id.txtSubName);
		
		builder.setView(view);
		
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				onCancelled();
			}
		});
		
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add));
		builder.setCustomTitle(title);
		
		AlertDialog dialog = builder.create();
		
		return dialog;
		
	}
}

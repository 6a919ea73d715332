/*
 * Lets the user tick paths in a list and returns the selection to the listener as one string on
 * OK. onCreateDialog hands the item array from setItemsFromCsv to SignPathAdapter, so that array
 * must be set before the dialog is shown. Row taps toggle entries in that adapter. The Add button
 * opens AddPathDialog on top of this one and, when a path is created, asks the adapter to reload
 * around the new id.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class PathPickerDialog extends DialogFragment {

	public interface PathChosenListener {
		void onItemChosen(String selectedPaths);
	}
	
	private PathChosenListener listener;
	private SignPathAdapter adapter;
	private Activity activity;
	private String[] items;
	
	protected void togglePath(int position) {
		adapter.toggle(position);
	}
	
	public void setListener(PathChosenListener listener) {
		this.listener = listener;
	}
	
	/**
	 * null yields an empty array. Otherwise String.split applies, so "3a,4" gives two items and an
	 * empty string gives one empty item.
	 */
	public void setItemsFromCsv(String list) {
		if (list == null) items = new String[0];
		else items = list.split(",");
	}
	
	/**
	 * The array returned by the adapter replaces items, so a later onCreateDialog would start from
	 * it.
	 */
	private void loadItemsFor(long selectedId) {
		items = adapter.reload(selectedId);
	}
	
	/**
	 * The listener is optional, and the dialog closes either way.
	 */
	private void confirmSelection() {
		if (listener != null) {
			String s = adapter.getSelectedPaths();
			listener.onItemChosen(s);
		}
		
		dismiss();
	}
	
	private void onCancelled() {
		dismiss();
	}
	
	private void openAddPath() {
		// The new dialog is shown through the same fragment manager under the tag ADDPATH, and
		// this picker stays open underneath.
		AddPathDialog dialog = new AddPathDialog();
		dialog.setListener(new AddPathDialog.PathCreatedListener() {
			public void onPathCreated(long pathId) {
				loadItemsFor(pathId);
			}
		});
		dialog.show(super.getFragmentManager(), "ADDPATH");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The neutral button gets its real handler here, after the dialog exists, so pressing Add
		// does not dismiss the picker. The empty builder handler only makes the button appear.
		AlertDialog dlg = (AlertDialog) super.getDialog();
        if (dlg != null) {
             final Button buttonAdd = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
             
             buttonAdd.setOnClickListener(new View.OnClickListener() {
                     @Override
                    public void onClick(View v) {
                            openAddPath();
                    }
             });
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_list, null);
		
		adapter = new SignPathAdapter(activity, items);
		
		ListView listPaths = (ListView) view.findViewById(R.id.list);
		listPaths.setAdapter(adapter);
		
        listPaths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        togglePath(position);
                }
        });
        
		builder.setView(view);
		
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmSelection();
			}
		});
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelled();
			}
		});
		
		builder.setNeutralButton(R.string.label_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add));
		builder.setCustomTitle(title);
		
		AlertDialog dialog = builder.create();
		
		Window wnd = dialog.getWindow();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
		
	}
}

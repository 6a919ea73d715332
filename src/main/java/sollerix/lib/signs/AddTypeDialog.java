/*
 * Shows a two-row list of add choices, reports the tapped row's position to the listener and then
 * closes. onCreateDialog fills a ListView through OptionsAdapter, and a tap reaches handleOption.
 * Cancel dismisses without any callback.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AddTypeDialog extends DialogFragment {
	
	/**
	 * index is the list position: 0 for the R.string.poi_add_poi label and 1 for
	 * R.string.poi_add_sign.
	 */
	public interface AddTypeListener {
		void onOptionSelected(int index);
	}
	
	private AddTypeListener listener;
	private Activity activity;
	
	/**
	 * Backs the list with a fixed array of two strings read from resources when the adapter is
	 * built. Positions also serve as item ids.
	 */
	private class OptionsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private String[] labels;
		
		OptionsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			
			labels = new String[2];
			labels[0] = context.getString(R.string.poi_add_poi);
			labels[1] = context.getString(R.string.poi_add_sign);
		}
		
		@Override
		public int getCount() {
			return labels.length;
		}
		
		@Override
		public Object getItem(int position) {
			return labels[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Text is set only when a new row is inflated. A convertView handed back by the
			// ListView is returned as it is.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_simple_big, null);
				TextView title = (TextView) convertView.findViewById(R.id.txtValue);
				title.setText(labels[position]);
			}
			
			return convertView;
		}
	}
	
	/**
	 * With no listener set, a tap neither reports nor dismisses, so the dialog stays open until
	 * Cancel.
	 */
	private void handleOption(int position) {
		if (listener != null) {
			listener.onOptionSelected(position);
			dismiss();
		}
	}
	
	private void onCancelled() {
		dismiss();
	}
	
	/**
	 * Must be set before the user taps an option, or taps are ignored.
	 */
	public void setListener(AddTypeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_list, null);
		
		ListView listOptions = (ListView) view.findViewById(R.id.list);
		listOptions.setAdapter(new OptionsAdapter(activity));
		listOptions.setDividerHeight(0);
		
        listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        handleOption(position);
                }
        });
        
		builder.setView(view);
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelled();
			}
		});
		
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add));
		builder.setCustomTitle(title);
		
		AlertDialog dialog = builder.create();
		
		// Keeps the soft keyboard hidden when the dialog window appears.
		Window wnd = dialog.getWindow();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}

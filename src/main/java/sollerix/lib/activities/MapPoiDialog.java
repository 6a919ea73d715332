/*
 * Shows a read-only popup with an icon and one line of text under the app's custom title, plus a
 * single close button. setContent must be called before the dialog is shown, because
 * onCreateDialog reads iconRes and text once while it builds the view.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MapPoiDialog extends DialogFragment {

	/**
	 * Drawable resource id, applied with setImageResource when the view is built.
	 */
	private int iconRes;
	private String text;

	/**
	 * Goes through DialogFragment.dismiss, so the fragment is removed along with its dialog.
	 */
	private void close() {

		super.dismiss();
	}

	// ==================================================================================================
	// Public methods

	public void setContent(int iconRes, String text) {

		this.iconRes = iconRes;
		this.text = text;
	}

	// Interface Dialog 

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.dialog_map_poi, null);
		ImageView image = (ImageView) v.findViewById(R.id.imgIco);
		image.setImageResource(iconRes);
		TextView label = (TextView) v.findViewById(R.id.txtName);
		label.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(v);
		// The only button. It just closes the dialog and notifies nobody.
		builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				close();
			}
		});
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));
		builder.setCustomTitle(title);
		return builder.create();
	}
}

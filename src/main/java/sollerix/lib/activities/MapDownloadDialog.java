/*
 * Shows a closable info dialog with a tappable link to the map download page and the local
 * directory where map files are kept. onCreateDialog builds the whole view on each call.
 * setLinkText wraps the registry URL in an HTML anchor so the user can open it from the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapFileSource;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MapDownloadDialog extends DialogFragment {
	private Activity activity;

	/**
	 * Builds an anchor such as <a href='URL'>label</a> and renders it with Html.fromHtml.
	 * LinkMovementMethod is what lets a tap on that span open the link instead of being ignored.
	 */
	private void setLinkText(TextView view, String link, String text) {
        view.setClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        String html = "<a href='" + link + "'>" + text + "</a>";
        view.setText(Html.fromHtml(html));		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_download_maps, null);

		TextView linkView = (TextView) view.findViewById(R.id.txtLink);
		// The target comes from the registry, while the visible label is fixed text.
		setLinkText(linkView, MapSourceRegistry.getMapUrl(), "download.mapsforge.org");
		
		TextView pathView = (TextView) view.findViewById(R.id.txtPath);
		pathView.setText(MapFileSource.getMapDir());

		// @formatter:off
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
        // With a null listener, AlertDialog still closes itself when Close is pressed.
        builder.setPositiveButton(R.string.label_close, null);
        builder.setCancelable(true);
        builder.setCustomTitle(DialogTitles.inflateTitle(inflater,
                R.drawable.ic_launcher, activity.getString(R.string.app_name)));

		return builder.create();
	}
}

/*
 * Exports selected adventures, tracks and signs to a file in a TML folder under the app root and
 * shows progress while it runs. The caller sets the source adapter and callback through
 * setCallbacks before showing. OK disables both buttons and calls startExport, which picks the
 * file name and starts LoadSignsTask. That task gathers the data in the background and stores it
 * through assignData. onLoadFinished then runs ExportTask, which writes the file with
 * ExchangeWriter and ends in onExportFinished. Both tasks drive one progress bar through
 * updateProgress and the shared statusMessage.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SignsExportDialog extends DialogFragment {

	public interface ExportCallback {
		/**
		 * When success is true, message is the absolute path of the written file. When it is
		 * false, message is the writer's error text.
		 */
		void onResult(boolean success, String message);
		/**
		 * Called only from the Cancel button, before the dialog closes.
		 */
		void onCancelled();
	}
	
	private ExportCallback callback;
	private SignExpandableAdapter signSource;
	private TextView statusText;
	private ProgressBar progressBar;
	private EditText nameInput;
	private LinearLayout controlsFrame;
	private LinearLayout waitFrame;
	private File exportFile;
	private Activity activity;
	private Shared.ExchangeFile exchangeFile;
	/**
	 * Written by loadStatusMessage from either task and shown only when updateProgress runs with
	 * max 0.
	 */
	private String statusMessage;
	
	private void loadStatusMessage(int id) {
		statusMessage = getString(id);
	}
	
	/**
	 * A max of 0 switches the bar to indeterminate and shows statusMessage. Any other max shows
	 * value out of max and leaves the text as it was. For example, with 3 adventures loaded,
	 * publishProgress(0) gives 0 of 3, and after the second query the bar shows 2 of 3.
	 */
	private void updateProgress(int max, int value) {
		if (max == 0) {
			progressBar.setIndeterminate(true);
			statusText.setText(statusMessage);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
			progressBar.setProgress(value);
		}
	}
	
	private AdventureList adventureList;
	private TrackList trackList;
	private SignList signStore;
	
	private void assignData(AdventureList adventureList2, TrackList trackList2, SignList signStore2) {
		adventureList = adventureList2;
		trackList = trackList2;
		signStore = signStore2;
	}
	
	private void onExportFinished(boolean success, String message) {
		if (success) FileUtils.notifyMediaScanner(exportFile);
		if (callback != null) callback.onResult(success, message);
		dismiss();
	}
	
	/**
	 * Holds the output path once ExportTask is built. If the export fails, the writer's errors
	 * replace it, so onExportFinished receives one or the other as its message.
	 */
	private String filePath;
	
	/**
	 * Runs the ExchangeWriter export off the UI thread and relays the writer's status and progress
	 * reports to the progress bar.
	 */
	private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements ExchangeWriter.ProgressListener {

		private SignsExportDialog owner;
		
		public ExportTask(SignsExportDialog owner) {
			this.owner = owner;
			filePath = owner.exportFile.getAbsolutePath();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ExchangeWriter writer = new ExchangeWriter(owner.exchangeFile);
			writer.setListener(this);
			boolean success = writer.export(owner.exportFile, adventureList, trackList, signStore);
			if (!success) filePath = writer.getErrors();
			return success;
		}

		@Override
		public void onFinished() {
			loadStatusMessage(R.string.label_exporting_ready);
			publishProgress(0);
		}

		@Override
		public void onStatusChanged(int statusId) {
			loadStatusMessage(statusId);
			// Resetting the count makes the next update indeterminate, so the new status text
			// shows until onProgress supplies a total.
			progressCount = 0;
			publishProgress(0);
		}

		private int progressCount;
		
		@Override
		public void onProgress(int count, int progress) {
			// count becomes the bar's max and progress its current value in onExportProgress.
			progressCount = count;
			publishProgress(progress);
		}

		@Override
		protected void onPostExecute(Boolean success) { 
			onExportDone(success); 
		} 
		@Override
		protected void onProgressUpdate(Integer... values) { 
			onExportProgress(values); 
		}
		
		protected void onExportDone(Boolean success) {
			onExportFinished(success, filePath);
		}

		protected void onExportProgress(Integer[] progress) {
			updateProgress(progressCount, progress[0]);
		}
	}
	
	/**
	 * Returns without starting anything when the typed name and the hint are both empty. With no
	 * source adapter, it closes the dialog instead.
	 */
	private void startExport() {
		if (signSource == null) {
			dismiss();
			return;
		}
		
		//try to close the keyboard from the dialog
		View focus = getDialog().getCurrentFocus();
		if (focus != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputManager.isActive(focus)) inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		
		// An empty or blank entry falls back to the hint built in onCreateDialog, which is a
		// timestamp plus the exchange file extension.
		String fileName = nameInput.getText().toString().trim();
		if (fileName.length() == 0) fileName = nameInput.getHint().toString();
		if (fileName.length() == 0) return;
		
		String temp = exchangeFile.toFileName(fileName);
		File outputDir = new File(StoragePaths.getAppRootPath(), "TML");
		if (!outputDir.exists()) {
			outputDir.mkdirs();
			outputDir.mkdir();
		}
		
		File file = new File(outputDir, exchangeFile.toFileName(temp));
		// An existing file of the same name is deleted first, so the export replaces it.
		if (file.exists()) file.delete();
		
		exportFile = file;
		
		startLoading();
	}
	
	/**
	 * Builds the lists to export from the adapter's selected entries. Adventures and tracks are
	 * loaded by id, then their top-level signs (parent = 0), then unattached signs if needed, and
	 * finally each sign is loaded in full.
	 */
	private class LoadSignsTask extends AsyncTask<SignExpandableAdapter, Integer, Boolean> {
		
		private SignsExportDialog owner;
		
		public LoadSignsTask(SignsExportDialog owner) {
			this.owner = owner;
		}
		
		@Override
		protected Boolean doInBackground(SignExpandableAdapter... params) {
			// progressMax is still 0 here, so this first update shows the loading text with an
			// indeterminate bar.
			loadStatusMessage(R.string.label_loading);
			publishProgress(0);
			
			SignExpandableAdapter signSource = params[0];
			
			AdventureList adventureList = AdventureList.createEmpty();
			TrackList trackList = TrackList.createEmpty();
			SignList signStore = SignList.loadRoots();
			
			SQLiteDatabase adventuresDb = Databases.adventuresReadable();
			SQLiteDatabase signsDb = Databases.signsReadable();
			
			progressMax = signSource.getContainers().size();
			int counter = 0;
			// Set by any selected entry whose container is neither Adventure nor Track. However
			// many such entries are ticked, the unattached signs are queried once below.
			boolean loadSignsWithoutAdventure = false;
			for (SignContainer container : signSource.getContainers()) {
				for (SignEntry entry : container.getItems()) {
					if (entry.isSelected()) {
						SignContainer.ContainerType type = container.getType();
						if (type == SignContainer.ContainerType.Adventure) {
							Adventure adventure = new Adventure(adventuresDb, entry.getId());
							adventure.ensureLoaded(false);
							adventureList.add(adventure);
							
						} else if (type == SignContainer.ContainerType.Track) {
							Track track = new Track();
							track.loadById(adventuresDb, entry.getId());
							trackList.add(track);
						} else {
							loadSignsWithoutAdventure = true;
						}
					}
					
					// The counter advances for every entry, selected or not, so the bar moves
					// through the whole list.
					counter++;
					publishProgress(counter);
				}
			}
			
			loadStatusMessage(R.string.label_loading_adventures);
			progressMax = adventureList.size();
			publishProgress(0);
			
			//load adventure signs
			counter = 0;
			for (Adventure adventure : adventureList) {
				// Adventure signs are matched by getTnId rather than by the entry id used to load
				// the adventure.
				Cursor cursor = signsDb.rawQuery("select * from signs where adv_id = " 
						+ adventure.getTnId() + " and parent = 0", null);
				while (cursor.moveToNext()) {
					signStore.addUnique(new Sign(cursor));
				}
				
				cursor.close();
				
				counter++;
				publishProgress(counter);
			}
			
			loadStatusMessage(R.string.label_loading_tracks);
			progressMax = trackList.size();
			publishProgress(0);
			
			counter = 0;
			for (Track track : trackList) {
				Cursor cursor = signsDb.rawQuery("select * from signs where track_id = " 
						+ track.getId() + " and parent = 0", null);
				while (cursor.moveToNext()) {
					signStore.addUnique(new Sign(cursor));
				}
				
				cursor.close();
				
				counter++;
				publishProgress(counter);
			}
			
			//load signs items that do not refer to any adventure or track
			loadStatusMessage(R.string.label_loading_signs);
			if (loadSignsWithoutAdventure) {
				publishProgress(0);
				
				// Rows with both adv_id and track_id at 0 are signs tied to neither an adventure
				// nor a track.
				Cursor cursor = signsDb.rawQuery("select * from signs where adv_id = 0 and track_id = 0 and parent = 0", null);
				progressMax = cursor.getCount();
				
				while (cursor.moveToNext()) {
					signStore.addUnique(new Sign(cursor));
				}
				
				cursor.close();
				
				publishProgress(1);
			}
			
			//load any missing track
			progressMax = signStore.size();
			publishProgress(0);
			
			counter = 0;
			// Runs after all signs are collected. Each sign's children and items are loaded, and a
			// referenced track not yet in the list is loaded so that the export includes it.
			for (Sign sign : signStore) {
				sign.load(signsDb);
				
				if (sign.getTrackId() > 0 && !trackList.containsTrack(sign.getTrackId())) {
					Track track = new Track();
					track.loadById(adventuresDb, sign.getTrackId());
					trackList.add(track);
				}
				
				counter++;
				publishProgress(counter);
			}
			
			// Both handles are closed only after the last loop, because the track lookup in that
			// loop still reads adventuresDb.
			adventuresDb.close();
			signsDb.close();
			
			// The lists reach the outer fields only here, and ExportTask reads them after
			// onLoadFinished starts it.
			assignData(adventureList, trackList, signStore);
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) { onLoadDone(success); } 
		@Override
		protected void onProgressUpdate(Integer... values) { onLoadProgress(values); }
		
		protected void onLoadDone(Boolean success) {
			onLoadFinished(success);
		}

		protected void onLoadProgress(Integer[] progress) {
			updateProgress(progressMax, progress[0]);
		}
		
		private int progressMax;
		
	}
	
	private void onLoadFinished(boolean success) {
		if (!success) {
			dismiss();
			return;
		}
		
		statusText.setText(R.string.label_exporting_signs);
		
		ExportTask exportTask = new ExportTask(this);
		exportTask.execute();
	}
	
	/**
	 * Swaps the name controls for the progress frame. INVISIBLE keeps the space of the controls in
	 * the layout.
	 */
	private void startLoading() {
		waitFrame.setVisibility(View.VISIBLE);
		controlsFrame.setVisibility(View.INVISIBLE);
		
		LoadSignsTask loadTask = new LoadSignsTask(this);
		loadTask.execute(signSource);
	}
	
	private void onExportCancelled() {
		if (callback != null) callback.onCancelled();
		dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();

        // The OK handler is replaced after show so that a click does not close the dialog. Both
        // buttons are disabled before the export starts, which keeps Cancel from firing while the
        // tasks run.
        AlertDialog dlg = (AlertDialog) super.getDialog();
        if (dlg != null) {
             final Button buttonOK = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
             final Button buttonCancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
             
             buttonOK.setOnClickListener(new View.OnClickListener() {
                     @Override
                    public void onClick(View v) {
                            buttonOK.setEnabled(false);
                            buttonCancel.setEnabled(false);
                            startExport();
                    }
             });
        }
    }
	
	/**
	 * Must be called before the user presses OK, because without a source adapter startExport just
	 * dismisses.
	 */
	public void setCallbacks(SignExpandableAdapter signSource2, ExportCallback callback2) {
		signSource = signSource2;
		callback = callback2;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// The exchange format is fixed to DBK, which sets the file name and the extension in the
		// hint.
		exchangeFile = Shared.ExchangeFile.DBK;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_signs_export, null);
		
		nameInput = (EditText) view.findViewById(R.id.txtName);
		controlsFrame = (LinearLayout) view.findViewById(R.id.frameControls);
		waitFrame = (LinearLayout) view.findViewById(R.id.frameWait);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		statusText = (TextView) view.findViewById(R.id.lblStatus);
		
		waitFrame.setVisibility(View.GONE);
		
		DateTime time = new DateTime();
		// Locale.ENGLISH keeps the digits of the year_month_day_hour_minute pattern independent of
		// the device locale.
		DateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
		String fileName = format.format(time.toDate());
		
		nameInput.setHint(fileName + exchangeFile.getExtension());
		
		builder.setView(view);
		
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				onExportCancelled();
			}
		});
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the release of the back key. Together with the non-cancelable settings
				// below, this means the dialog ends only through its buttons or the export tasks.
				return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
			}
		});
		
		builder.setCancelable(false);
		
		View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, getString(R.string.action_data_exporting));
		builder.setCustomTitle(title);
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

}

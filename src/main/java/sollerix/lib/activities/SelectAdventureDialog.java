/*
 * Shows the given adventures ordered by nearness to a track point and reports the one the user
 * taps. setData must supply the list and the point before creation; onCreateDialog builds the
 * dialog with a waiting frame and starts a background task that puts the list into an
 * AdventureList and sorts it, after which showAdventures swaps the frame for the filled list. A
 * null list closes the dialog instead. Orientation is locked at creation and released through the
 * dismiss override or onCancel.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adapters.AdventureAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SelectAdventureDialog extends DialogFragment
{
    // ////////////////////////////////////////////////////////////////////
    // / Worker class for ordering the adventures around a track point
    // ////////////////////////////////////////////////////////////////////

    private class AdventureLoadTask extends AsyncTask<TrackPoint, Object, AdventureList>
    {
        private SelectAdventureDialog owner;
        /**
         * List handed over by setData; it is sorted inside an AdventureList built from it.
         */
        private ArrayList<Adventure> adventures;


        public AdventureLoadTask(SelectAdventureDialog owner, ArrayList<Adventure> adventures)
        {
            this.owner = owner;
            this.adventures = adventures;
        }


        protected AdventureList findNearby(TrackPoint... params)
        {
            // A null input yields a null result, which makes the owner close the dialog.
            if (this.adventures == null) {
                return null;

            } else {
                // Only the first track point passed to execute is used.
                TrackPoint trackPoint = params[0];
                AdventureList list = new AdventureList(this.adventures);
                list.sortNear(trackPoint);
                return list;
            }
        }


        protected void onAdventuresLoaded(AdventureList result)
        {
            // Called from onPostExecute, so it runs on the UI thread and can update the list view.
            this.owner.showAdventures(result);
        }


        // ////////////////////////////////////////////////////////////////////
        // / Overrides
        // ////////////////////////////////////////////////////////////////////

        @Override
        protected AdventureList doInBackground(TrackPoint... params)
        {
            return this.findNearby(params);
        }


        @Override
        protected void onPostExecute(AdventureList result)
        {
            this.onAdventuresLoaded(result);
        }

    }


    // ////////////////////////////////////////////////////////////////////
    // / Communication with host
    // ////////////////////////////////////////////////////////////////////

    public interface OnAdventureSelectedListener
    {
        void onAdventureSelected(Adventure adventure);
    }


    // ////////////////////////////////////////////////////////////////////
    // / members
    // ////////////////////////////////////////////////////////////////////

    private Activity activity;
    private OnAdventureSelectedListener listener;

    private ArrayList<Adventure> adventures;
    private TrackPoint trackPoint;

    private AdventureList nearbyAdventures;
    private AdventureAdapter adapter;

    private ListView listView;
    private FrameLayout waitFrame;


    // ////////////////////////////////////////////////////////////////////
    // / Arbeitsmethoden
    // ////////////////////////////////////////////////////////////////////

    private void selectAdventure(int position)
    {
        if (this.listener != null) {
            // The position indexes nearbyAdventures, the sorted order the adapter shows; rows
            // exist only once showAdventures has set the adapter.
            this.listener.onAdventureSelected(this.nearbyAdventures.get(position));
        }

        this.dismiss();
    }


    private void showAdventures(AdventureList adventures)
    {
        if (adventures == null) {
            // With no list there is nothing to show, so the dialog closes.
            super.dismiss();

        } else {
            this.nearbyAdventures = adventures;
            this.adapter = new AdventureAdapter(this.activity, this.nearbyAdventures, false);
            // Once the adapter is set, the list replaces the waiting frame.
            this.listView.setAdapter(this.adapter);

            this.listView.setVisibility(View.VISIBLE);
            this.waitFrame.setVisibility(View.GONE);
        }
    }


    // ////////////////////////////////////////////////////////////////////
    // / Initialisierung
    // ////////////////////////////////////////////////////////////////////

    public void setOnAdventureSelectedListener(OnAdventureSelectedListener callback)
    {
        this.listener = callback;
    }


    /**
     * Must run before the dialog is created, since onCreateDialog hands both values to the
     * background task.
     */
    public void setData(ArrayList<Adventure> adventures, TrackPoint trackPoint)
    {
        this.adventures = adventures;
        this.trackPoint = trackPoint;
    }


    // ////////////////////////////////////////////////////////////////////
    // / Overrides
    // ////////////////////////////////////////////////////////////////////

    @Override
    public void dismiss()
    {
        // Releases the orientation lock before closing; the Close button and a selection both come
        // through here.
        Shared.lockSensorOrientation(this.activity);

        super.dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.activity = super.getActivity();

        Shared.lockOrientation(this.activity);

        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View form = inflater.inflate(R.layout.activity_select_adventures, null);

        this.waitFrame = (FrameLayout) form.findViewById(R.id.frameWait);

        this.listView = (ListView) form.findViewById(R.id.list);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                selectAdventure(position);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
            super.getString(R.string.label_select_adventure));

        builder.setView(form);

        builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss();
            }
        });

        builder.setCustomTitle(title);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Started after listView and waitFrame are assigned, so showAdventures finds them when the
        // result arrives later on the UI thread.
        new AdventureLoadTask(this, this.adventures).execute(this.trackPoint);

        return dialog;
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Back and outside taps cancel instead of calling dismiss, so the orientation lock is
        // released here too.
        Shared.lockSensorOrientation(this.activity);
        super.onCancel(dialog);
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }
}

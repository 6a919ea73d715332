/*
 * Shows a read-only summary of one adventure in an AlertDialog: description, author, difficulty,
 * ascent and descent times, loop type, a star rating, 2D and 3D lengths, elevation figures and a
 * region color swatch, plus an optional elevation graph and an optional link to a details screen.
 * setAdventure must be called before the dialog is created, because onCreateDialog reads the
 * adventure and both flags without checks. onCreateDialog locks the screen orientation and
 * onDismiss hands it back to the sensor, so the two bracket the dialog's lifetime. The 3D length
 * is worked out here by walking the adventure's points.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.core.GeoPoint;

import java.text.NumberFormat;

public class AdventureDetailsDialog extends DialogFragment
{
    /**
     * Host activity, captured in onCreateDialog and later used by the details-link listener and by
     * onDismiss.
     */
    private Activity activity;
    private Adventure adventure;
    /**
     * Both flags are set only through setAdventure; showGraph decides whether the graph and its
     * separator appear, showDetailsLink whether the details icon is clickable or hidden.
     */
    private boolean showGraph;
    private boolean showDetailsLink;


    // ////////////////////////////////////////////////////////////////////
    // / Arbeitsmethoden
    // ////////////////////////////////////////////////////////////////////

    private double computeDistance3d()
    {
        // Each step between consecutive points adds sqrt(d² + h²), where d is the Vincenty ground
        // distance and h the elevation change; for d = 300 and h = 40 the step adds sqrt(91600),
        // about 302.7.
        double dist3d = 0;
        GeoPoint lastPoint = null;
        double lastElevation = 0;

        for (AdventurePoint point : this.adventure.getPoints()) {

            if (lastPoint != null) {
                // 2D Länge
                double dist = point.getPosition().vincentyDistance(lastPoint);
                // A NaN distance is treated as zero so it cannot turn the whole sum into NaN.
                if (Double.isNaN(dist)) {
                    dist = 0;
                }

                // Zero-distance points are skipped, and because continue jumps past the updates at
                // the loop end, lastPoint and lastElevation stay on the earlier point; the next
                // distinct point is measured from there.
                if (dist == 0) {
                    continue;
                }

                // Writes the 2D segment length back onto the point as a side effect of computing
                // the total.
                point.setDistance(dist);

                // The sign of the change does not matter, since it is squared below.
                double relElevation = point.getElevation() - lastElevation;

                // 3D Länge
                dist3d = dist3d
                    + (float) Math.sqrt(Math.pow(dist, 2) + Math.pow(Math.abs(relElevation), 2));
            }

            lastPoint = point.getPosition();
            lastElevation = point.getElevation();
        }

        return dist3d;
    }


    private String formatDuration(long seconds)
    {
        // Zero gives an empty string, so the text view stays blank instead of showing a zero time.
        if (seconds == 0) {
            return "";
        } else {
            // Splits the count into whole units of 60 and a remainder padded to two digits; 3725
            // gives 62 and 5, shown as "62h 05'".
            long minutes = (seconds - (seconds % 60)) / 60;
            String secs = Long.toString(seconds - (minutes * 60));
            if (secs.length() < 2) {
                secs = "0" + secs;
            }
            return minutes + "h " + secs + "'";
        }
    }


    private void setStarVisible(View view, int starId, boolean visible)
    {
        // A star view missing from the layout is simply skipped.
        ImageView imgStar = (ImageView) view.findViewById(starId);
        if (imgStar != null) {
            imgStar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    // ////////////////////////////////////////////////////////////////////
    // / Initialisierung
    // ////////////////////////////////////////////////////////////////////

    public void setAdventure(Adventure adventure, boolean showGraph, boolean showDetailsLink)
    {
        // Asks the adventure to load itself before the dialog reads its points and statistics; a
        // null adventure fails here.
        this.adventure = adventure;
        this.adventure.ensureLoaded(false);
        this.showGraph = showGraph;
        this.showDetailsLink = showDetailsLink;
    }


    // ////////////////////////////////////////////////////////////////////
    // / Overrides
    // ////////////////////////////////////////////////////////////////////

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.activity = super.getActivity();

        // Stays locked until onDismiss restores sensor orientation.
        Shared.lockOrientation(activity);

        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View form = inflater.inflate(R.layout.dialog_adventure, null);

        // The drawable name combines the activity type code and difficulty, e.g. code "x" and
        // difficulty 3 give "activity_x_3_adv_loc"; getIdentifier returns 0 if no such drawable
        // exists.
        String imageName = "activity_" + adventure.getActivityType().getCode() + "_"
            + adventure.getDifficulty() + "_adv_loc";
        int imageId = this.activity.getResources().getIdentifier(imageName, "drawable",
            this.activity.getPackageName());

        View title = DialogTitles.inflateTitle(inflater, imageId, adventure.getName());

        TextView txtDescription = (TextView) form.findViewById(R.id.txtDescription);
        txtDescription.setText(adventure.getDescription());

        TextView txtAuthor = (TextView) form.findViewById(R.id.txtAuthor);
        txtAuthor.setText(adventure.getAuthor());

        TextView txtDifficulty = (TextView) form.findViewById(R.id.txtDifficulty);
        // Shown as a fraction of five, e.g. 3 becomes "3/5".
        txtDifficulty.setText(adventure.getDifficulty() + "/5");

        TextView txtAscentTime = (TextView) form.findViewById(R.id.txtAscentTime);
        txtAscentTime.setText(this.formatDuration(adventure.getAscentTime()));

        TextView txtDescentTime = (TextView) form.findViewById(R.id.txtDescentTime);
        txtDescentTime.setText(this.formatDuration(adventure.getDescentTime()));

        TextView txtAssistance = (TextView) form.findViewById(R.id.txtAssistance);
        txtAssistance.setText(adventure.getLoopType().getLabelRes());

        // Star 1 is never toggled here; stars 2 to 5 appear when the value exceeds their index
        // minus one, so a value of 3 shows stars 1 to 3.
        int scenicValue = adventure.getScenicValue();
        this.setStarVisible(form, R.id.imgStar2, scenicValue > 1);
        this.setStarVisible(form, R.id.imgStar3, scenicValue > 2);
        this.setStarVisible(form, R.id.imgStar4, scenicValue > 3);
        this.setStarVisible(form, R.id.imgStar5, scenicValue > 4);

        TextView txtDist2d = (TextView) form.findViewById(R.id.txtDist2d);
        txtDist2d.setText(TrackingData.formatLength(adventure.getLength()));

        TextView txtDist3d = (TextView) form.findViewById(R.id.txtDist3d);
        // Recomputed from all points every time the dialog is built.
        txtDist3d.setText(TrackingData.formatLength(this.computeDistance3d()));

        TextView txtEleMax = (TextView) form.findViewById(R.id.txtEleMax);
        txtEleMax.setText(TrackingData.formatAltitude(adventure.getMaxElevation()));

        TextView txtEleMin = (TextView) form.findViewById(R.id.txtEleMin);
        txtEleMin.setText(TrackingData.formatAltitude(adventure.getMinElevation()));

        TextView txtEleAsc = (TextView) form.findViewById(R.id.txtEleAsc);
        txtEleAsc.setText(TrackingData.formatAltitude(adventure.getAscent()));

        TextView txtEleDesc = (TextView) form.findViewById(R.id.txtEleDesc);
        // The descent is shown as a positive height whatever its stored sign.
        txtEleDesc.setText(TrackingData.formatAltitude(Math.abs(adventure.getDescent())));

        TextView txtEleDiff = (TextView) form.findViewById(R.id.txtEleDiff);
        // Total height change adds ascent and the size of the descent, e.g. ascent 500 and descent
        // -420 give 920.
        txtEleDiff.setText(TrackingData.formatAltitude(adventure.getAscent()
            + Math.abs(adventure.getDescent())));

        ImageView imgColor = (ImageView) form.findViewById(R.id.imgColor);
        imgColor.setBackgroundColor(adventure.getRegion().getColor());

        ImageView imgDetails = (ImageView) form.findViewById(R.id.imgDetails);
        if (this.showDetailsLink) {
            // Opens the details activity, passing the adventure's TN id under "adventure_id".
            imgDetails.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, ActivityAdventureDetails.class);
                    intent.putExtra("adventure_id", adventure.getTnId());
                    activity.startActivity(intent);
                }
            });
        } else {
            imgDetails.setVisibility(View.GONE);
        }

        AdventureGraph adventureGraph = (AdventureGraph) form.findViewById(R.id.adventureGraphBig);
        // The graph is fed the adventure only when shown; otherwise it and its separator are
        // hidden.
        if (this.showGraph) {
            adventureGraph.setAdventure(adventure);
        } else {
            adventureGraph.setVisibility(View.GONE);
            form.findViewById(R.id.sepGraph).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(form);

        builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss();
            }
        });

        // The custom view replaces the standard title, and setTitle(null) clears any title text.
        builder.setCustomTitle(title);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();

        // Back and outside taps also close the dialog; every path ends in onDismiss.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Releases the lock taken in onCreateDialog before the base class finishes dismissal.
        Shared.lockSensorOrientation(this.activity);

        super.onDismiss(dialog);
    }
}

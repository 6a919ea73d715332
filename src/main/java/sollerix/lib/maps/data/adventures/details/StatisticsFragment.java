/*
 * Shows an adventure's figures: difficulty, a loop or one-way icon, ascent and descent times, 2D
 * and 3D length, elevation extremes and totals, an elevation graph, and collapsible corine and
 * surface legends. onCreateView wires the legend toggles, hides both legend frames for the
 * Ubicarta app type, then calls bind, which fills every view from the stored adventure. The
 * legends open and close with height animations timed at one dp per millisecond. Only the
 * constructor taking a Listener is usable; the no-argument one always throws.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.LegentControl;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.tracking.TrackingData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatisticsFragment extends BaseFragment {

    public class InvalidConstructionException extends Exception {
        public InvalidConstructionException() {
            super("Not a valid construction!");
        }
    }


    private View root;
    private Adventure adventure;

    private LegentControl corineLegend;
    private LegentControl surfaceLegend;
    private AdventureGraph graph;

    private View switchCorine;
    private View switchSurface;

    private ImageView arrowCorine;
    private ImageView arrowSurface;


    /**
     * Throws on every call, so the fragment can only be built with a Listener.
     */
    public StatisticsFragment() throws InvalidConstructionException {
        super(null);
        throw new InvalidConstructionException();
    }


    public StatisticsFragment(Listener listener) {
        super(listener);
    }


    /**
     * Splits minutes into hours and a two-digit minute part, e.g. 135 gives 2h 15' and 65 gives 1h
     * 05'; 0 gives an empty string.
     */
    private String formatDuration(long totalMinutes) {
        if (totalMinutes == 0) {
            return "";
        }

        long hours = (totalMinutes - totalMinutes % 60) / 60;
        long minutes = totalMinutes - hours * 60;
        String tmp = Long.toString(minutes);
        if (tmp.length() < 2) {
            tmp = "0" + tmp;
        }
        return hours + "h " + tmp + "'";
    }

    /**
     * The legend's visibility is the toggle state. A visible legend is hidden and collapsed;
     * otherwise expand shows it from a height of 1, and the arrow icon is switched to match.
     */
    private void toggleCorineLegend() {
        if (corineLegend.getVisibility() == View.VISIBLE) {
            corineLegend.setVisibility(View.GONE);
            arrowCorine.setImageResource(R.drawable.ic_list_expand_off);
            collapse(corineLegend);
        } else {
            expand(corineLegend);
            corineLegend.setVisibility(View.VISIBLE);
            arrowCorine.setImageResource(R.drawable.ic_list_expand_on);
        }
    }

    private void toggleSurfaceLegend() {
        if (surfaceLegend.getVisibility() == View.VISIBLE) {
            surfaceLegend.setVisibility(View.GONE);
            arrowSurface.setImageResource(R.drawable.ic_list_expand_off);
            collapse(surfaceLegend);
        } else {
            expand(surfaceLegend);
            surfaceLegend.setVisibility(View.VISIBLE);
            arrowSurface.setImageResource(R.drawable.ic_list_expand_on);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_adventure_statistics, container, false);

        // init collapsable legends
        corineLegend = (LegentControl) root.findViewById(R.id.legendCorine);
        // Both legends start hidden with the collapsed arrow, matching the state the toggles test.
        corineLegend.setVisibility(View.GONE);

        arrowCorine = (ImageView) root.findViewById(R.id.imgSwitchCorine);
        arrowCorine.setImageResource(R.drawable.ic_list_expand_off);
        switchCorine = root.findViewById(R.id.switchCorine);
        switchCorine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCorineLegend();
            }
        });


        surfaceLegend = (LegentControl) root.findViewById(R.id.legendSurface);
        surfaceLegend.setVisibility(View.GONE);

        arrowSurface = (ImageView) root.findViewById(R.id.imgSwitchSurface);
        arrowSurface.setImageResource(R.drawable.ic_list_expand_off);
        switchSurface = root.findViewById(R.id.switchSurface);
        switchSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSurfaceLegend();
            }
        });


        // init elevation graph
        graph = (AdventureGraph) root.findViewById(R.id.adventureGraphBig);


        // For the Ubicarta app type both legend frames are hidden, though bind still fills the
        // legends.
        Shared.AppType appId = AppBase.getAppInfo().getAppType();
        if (appId == Shared.AppType.Ubicarta) {
            root.findViewById(R.id.frameCorine).setVisibility(View.GONE);
            root.findViewById(R.id.frameSurface).setVisibility(View.GONE);
        }


        bind(adventure);
        return root;
    }


    @Override
    public void bind(Adventure adventure) {

        this.adventure = adventure;

        // Before onCreateView only the adventure is stored; onCreateView binds it again.
        if (this.adventure == null || root == null) {
            return;
        }

        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(0);

        // difficulty
        TextView txt;

        txt = (TextView) root.findViewById(R.id.txtDifficulty);
        // Shown as a score out of five, e.g. 3 gives "3/5".
        txt.setText(adventure.getDifficulty() + "/5");

        // loop info
        ImageView img;
        img = (ImageView) root.findViewById(R.id.imgLoop);
        int resId = adventure.getLoopType() == Adventure.LoopType.Loop ?
                R.drawable.ic_path_return_loop_dark :
                R.drawable.ic_path_return_oneway_dark;
        img.setImageResource(resId);


        ImageView imgTime = (ImageView) root.findViewById(R.id.imgTime);
        TextView txtTimeAscent = (TextView) root.findViewById(R.id.txtAscentTime);
        // An ascent time of 0 hides both the time icon and its text.
        if (adventure.getAscentTime() == 0) {
            imgTime.setVisibility(View.GONE);
            txtTimeAscent.setVisibility(View.GONE);
        } else {
            imgTime.setVisibility(View.VISIBLE);
            txtTimeAscent.setVisibility(View.VISIBLE);
            txtTimeAscent.setText(formatDuration(adventure.getAscentTime()));
        }

        ImageView imgTimeBack = (ImageView) root.findViewById(R.id.imgTimeBack);
        TextView txtTimeDescent = (TextView) root.findViewById(R.id.txtDescentTime);
        // The return time is hidden when it is 0 or equal to the ascent time, so e.g. 90 and 90
        // minutes show only one time.
        if ((adventure.getAscentTime() == adventure.getDescentTime()) || (adventure.getDescentTime() == 0)) {
            imgTimeBack.setVisibility(View.GONE);
            txtTimeDescent.setVisibility(View.GONE);
        } else {
            imgTimeBack.setVisibility(View.VISIBLE);
            txtTimeDescent.setVisibility(View.VISIBLE);
            String strDescent = formatDuration(adventure.getDescentTime());
            txtTimeDescent.setText(strDescent);
        }


        // 2d+3d distance
        txt = (TextView) root.findViewById(R.id.txtDist2d);
        txt.setText(TrackingData.formatLength(adventure.getLength()));

        txt = (TextView) root.findViewById(R.id.txtDist3d);
        // The 3D length is recomputed from the points on each bind.
        txt.setText(TrackingData.formatLength(computeDistance3d()));

        // elevation min/max
        txt = (TextView) root.findViewById(R.id.txtEleMax);
        txt.setText(TrackingData.formatAltitude(adventure.getMaxElevation()));

        txt = (TextView) root.findViewById(R.id.txtEleMin);
        txt.setText(TrackingData.formatAltitude(adventure.getMinElevation()));

        // elevation differences
        txt = (TextView) root.findViewById(R.id.txtEleAsc);
        txt.setText(TrackingData.formatAltitude(adventure.getAscent()));

        txt = (TextView) root.findViewById(R.id.txtEleDesc);
        // The descent is shown without its sign, and the next line adds both magnitudes, e.g.
        // ascent 300 and descent -250 give 550.
        txt.setText(TrackingData.formatAltitude(Math.abs(adventure.getDescent())));

        txt = (TextView) root.findViewById(R.id.txtEleDiff);
        txt.setText(TrackingData.formatAltitude(adventure.getAscent() + Math.abs(adventure.getDescent())));

        // update elevation graph
        graph.setDrawAll(true);
        graph.updateAdventure(adventure, true);


        // Update legends
        corineLegend.setCorine(adventure);
        surfaceLegend.setSurface(adventure);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRetainInstance(true);
    }


    /**
     * Sums the slope length of each step between consecutive distinct positions. The flat Vincenty
     * distance and the elevation change form a right triangle, e.g. 300 m flat and 40 m climb give
     * sqrt(90000 + 1600) ≈ 302.65 m. Each step is narrowed to float before it is added. As a side
     * effect, each point that ends a counted step gets its flat distance stored through
     * setDistance.
     */
    private double computeDistance3d() {
        double distance = 0;

        org.oscim.core.GeoPoint lastPos = null;
        double lastElevation = 0;

        for (AdventurePoint p : adventure.getPoints()) {
            // The first point only seeds the reference position and elevation.
            if (lastPos == null) {
                lastPos = p.getPosition();
                lastElevation = p.getElevation();
                continue;
            }

            double distance2d = p.getPosition().vincentyDistance(lastPos);
            // A NaN distance counts as 0, so that step is skipped like a repeated position.
            if (Double.isNaN(distance2d)) {
                distance2d = 0;
            }

            // points at the same position keep the previous reference point
            if (distance2d == 0) {
                continue;
            }

            p.setDistance(distance2d);
            double deltaElevation = p.getElevation() - lastElevation;
            double sum2d3d = Math.pow(distance2d, 2) + Math.pow(Math.abs(deltaElevation), 2);
            double distance3d = Math.sqrt(sum2d3d);
            float tmpDistance3d = (float) distance3d;
            distance += tmpDistance3d;

            lastPos = p.getPosition();
            lastElevation = p.getElevation();
        }
        return distance;
    }


    /**
     * Measures the full height, starts the view at 1 px and grows it linearly. On the last frame
     * it switches to WRAP_CONTENT, so later content changes still resize it. Duration in ms equals
     * the height in dp, e.g. 300 px at density 2 lasts 150 ms.
     */
    public void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks linearly from the last measured height toward 0 and sets GONE on the final frame.
     * The height is left small, and expand resets it before the next opening.
     */
    public void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    @Override
    public int getTitleResId() {
        return R.string.label_fragment_statistics;
    }


}

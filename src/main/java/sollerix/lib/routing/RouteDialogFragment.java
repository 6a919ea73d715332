/*
 * Runs a modal dialog that finds the user's position, requests a route to it through
 * RouteRequester and returns the result to the hosting activity through RouteCallback.
 * setAdventure or setPoi should run before the dialog is created, because onCreateDialog reads
 * adventure for the title icon and may request a route straight away. onCreateDialog first tries a
 * recent stored track point and otherwise starts a GpsReceiver, whose onLocationChanged supplies
 * the target. With the SolleRix source, alternative routes arrive in onRoutesReady and fill the
 * list. Other sources show the fixed list of route types, and a tap calls downloadRoute. The
 * cancelled and gotFix flags stop late callbacks and repeated requests.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.gps.GpsEventHandler;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RouteDialogFragment extends DialogFragment implements GpsEventHandler, RouteRequester.RouteListener {

    /**
     * The hosting activity implements this, and onAttach picks it up with an instanceof check, so
     * a host that does not implement it receives no callbacks.
     */
    public interface RouteCallback {
        void onRouteReady(Route route);

        void onDismissed();
    }

    private Activity       activity;

    private ProgressBar    progressBar;
    private ProgressBar    spinner;
    private TextView       statusText;

    private LinearLayout   waitFrame;
    private ListView       listView;
    private RouteTypeAdapter typeAdapter;

    /**
     * Route origin, set by setAdventure (loops only) or setPoi; when still null, requestRoute
     * fills it from whichever adventure end is nearer the target.
     */
    private TrackPoint     startPoint;

    /**
     * Kept only for non-SolleRix sources, where downloadRoute builds the Route itself from the
     * chosen type.
     */
    private TrackPoint     endPoint;

    private GpsReceiver    locator;

    private Adventure      adventure;
    private String         nameSuffix;
    private Route.RouteSource routeSource;

    private RouteCallback  callback;

    private RouteRequester routeDownloader;

    /**
     * Last percentage shown, so onProgress skips repeated values.
     */
    private int            progress;
    /**
     * Set by cancel; onRouteReady and onRoutesReady return early once it is true, so a reply that
     * arrives after the user cancels is dropped.
     */
    private boolean        cancelled;
    /**
     * True once a target was taken from GPS; it stops onLocationChanged from requesting twice and
     * tells cancel that updates are already stopped.
     */
    private boolean        gotFix;

    private RouteListAdapter routeAdapter;

    /**
     * If no start point is set, the end of the adventure nearer the target is used. With neither a
     * start point nor an adventure, nothing is requested. The SolleRix source requests
     * alternatives, which arrive in onRoutesReady. Other sources show the type list and wait for a
     * pick.
     */
    private void requestRoute(TrackPoint target) {
        if (startPoint == null) {
            if (adventure == null)
                return;
            // Example: first point 2 km from the target and last point 5 km from it, so the first
            // point becomes the start; on equal distances the last point is used.
            if (adventure.getFirstPoint().distanceTo(target) < adventure.getLastPoint().distanceTo(target))
                startPoint = new TrackPoint(adventure.getFirstPoint().getLocation());
            else
                startPoint = new TrackPoint(adventure.getLastPoint().getLocation());
        }

        if (routeSource == Route.RouteSource.SolleRix) {
            statusText.setText(R.string.label_connecting);
            routeDownloader.requestAlternatives(startPoint, target, 0, false);
        } else {
            endPoint = target;

            typeAdapter = new RouteTypeAdapter(activity);

            listView.setAdapter(typeAdapter);

            // The type list replaces the wait frame; no network request is made until the user
            // taps a type.
            waitFrame.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void cancel() {
        // The flag is set before anything else, so any callback still pending is ignored; GPS is
        // stopped only if it is still listening, then the host is told.
        cancelled = true;
        if (locator != null && !gotFix)
            locator.stopUpdates();
        dismiss();
        if (callback != null)
            callback.onDismissed();
    }

    /**
     * A null route is passed through unchanged; callers use it to report that no route was
     * obtained.
     */
    private void deliverRoute(Route route) {
        if (callback != null)
            callback.onRouteReady(route);
    }

    /**
     * For SolleRix the position indexes routeAdapter, otherwise typeAdapter. This matches
     * whichever adapter requestRoute or onRoutesReady installed for the same routeSource.
     */
    private void downloadRoute(int position) {
        listView.setVisibility(View.GONE);
        waitFrame.setVisibility(View.VISIBLE);
        statusText.setText(R.string.label_downloading_route);

        if (routeSource == Route.RouteSource.SolleRix) {
            Route route = (Route) routeAdapter.getItem(position);
            // The visible name is the prefix string followed by nameSuffix, which already carries
            // its leading space.
            route.setName(super.getString(R.string.route_name_preffix) + nameSuffix);

            routeDownloader.fetchRoute(route);
        } else {
            // The type comes from typeAdapter at the same position the user tapped, since
            // requestRoute installed that adapter for this source.
            Route route = new Route((Route.RouteType) typeAdapter.getItem(position), endPoint, startPoint);
            route.setName(super.getString(R.string.route_name_preffix) + nameSuffix);
            route.setSource(routeSource);

            routeDownloader.fetchRoute(route);
        }
    }

    @Override
    public void onProviderEnabled(GpsSource source, String provider) {
    }

    @Override
    public void onProviderDisabled(GpsSource source, String provider) {
    }

    @Override
    public void onStatusChanged(GpsSource source, String provider, int status, Bundle extras) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof RouteCallback)
            callback = (RouteCallback) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // Kept in a field because requestRoute and the adapters need a context later, from GPS and
        // network callbacks.
        activity = super.getActivity();
        // The source is read once per dialog creation; a preference change while the dialog is
        // open has no effect on it.
        routeSource = Preferences.getInstance().getRouteSource();

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.dialog_routes, null);

        statusText = (TextView) view.findViewById(R.id.txtStatus);
        waitFrame = (LinearLayout) view.findViewById(R.id.frameWait);
        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                downloadRoute(position);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        spinner = (ProgressBar) view.findViewById(R.id.progressBar2);

        // The title icon is looked up by a drawable name built from the adventure's activity code
        // and difficulty; without an adventure the launcher icon is used.
        View title = DialogTitles.inflateTitle(
            inflater,
            (adventure == null ? R.drawable.ic_launcher : activity.getResources().getIdentifier(
                "activity_" + adventure.getActivityType().getCode() + "_" + adventure.getDifficulty() + "_adv_loc", "drawable", activity.getPackageName())),
            super.getString(R.string.label_downloading_routes));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(view);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        builder.setCustomTitle(title);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();

        // Back and outside touches are disabled, so the Cancel button, through cancel(), is the
        // user's only way out, and it both stops GPS and notifies the host.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Created before the location check because acceptRecentFix can call requestRoute at once,
        // and that uses routeDownloader.
        routeDownloader = new RouteRequester(this);

        // The app's last point is tried first. GPS starts only when that point is missing or
        // stale. If the receiver already holds a recent point, updates stop at once and gotFix
        // keeps onLocationChanged from asking again.
        if (!acceptRecentFix(AppBase.getTrackPoint())) {
            locator = new GpsReceiver(activity);
            locator.startWithInterval(this, 0, 0);

            if (acceptRecentFix(locator.getTrackPoint())) {
                gotFix = true;
                locator.stopUpdates();
            }
        }

        return dialog;
    }

    // Uses the point only if it is at most five minutes old
    private boolean acceptRecentFix(TrackPoint point) {

        // Example: a point stamped 4 minutes ago gives 240000 ms, which is at most 300000, so it
        // is used; a time of 0 counts as having no timestamp.
        if (point != null && point.getTime() != 0 && new DateTime().getMillis() - point.getTime() <= 300000) {
            requestRoute(point);
            return true;
        }
        return false;
    }

    @Override
    public void onLocationChanged(GpsSource source, TrackPoint location) {
        if (!gotFix) {
            gotFix = true;
            statusText.setText(R.string.label_connecting);
            requestRoute(location);

            // One position is enough, so updates stop after the first fix.
            locator.stopUpdates();
        }
    }

    @Override
    public void onSatellites(SatelliteList satellites) {
    }

    public void setAdventure(Adventure adventure) {
        // A loop starts and ends at the same place, so its first point is fixed as the start; for
        // other adventures requestRoute picks the nearer end later.
        if (adventure.getLoopType() == Adventure.LoopType.Loop)
            startPoint = new TrackPoint(adventure.getFirstPoint().getLocation());
        this.adventure = adventure;

        nameSuffix = " " + adventure.getName();
    }

    public void setPoi(Poi poi) {
        // Replaces any start point set earlier, including one from setAdventure.
        startPoint = poi.toTrackPoint();
        nameSuffix = " " + poi.getName();
    }

    @Override
    public void onRouteReady(Route route) {
        if (cancelled)
            return;

        // A route with no points becomes null, so the host sees null as the single failure signal.
        deliverRoute(route == null || route.getPoints().size() == 0 ? null : route);

        dismiss();
    }

    @Override
    public void onRequestSent() {
        // Switches from the spinner to the progress bar, which onProgress later turns determinate.
        statusText.setText(R.string.label_saving_route);
        spinner.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRoutesReady(RouteList routeList) {
        if (!cancelled) {
            if (routeList == null || routeList.size() == 0) {
                // cancel runs first, so the host gets onDismissed and then onRouteReady(null).
                cancel();

                deliverRoute((Route) null);
            } else {
                routeAdapter = new RouteListAdapter(activity, routeList);

                listView.setAdapter(routeAdapter);

                waitFrame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProgress(int percents) {
        if (progress != percents) {
            progress = percents;

            // The bar is made determinate on the first real value, with a fixed 0 to 100 scale.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(percents);
        }
    }
}

/*
 * Shows one adventure's details in a paged view and lets the user step through a history of
 * adventure ids, toggle a favorite flag, pick a route or jump to the map. Loading runs in
 * AsyncTask subclasses: AdventureLoader builds an Adventure with photo thumbnails off the UI
 * thread and hands it to showAdventure, which refreshes the title, pager and navigation buttons,
 * while TileIdsLoader fills an empty history with ids from an AdventureList. GPS fixes and
 * orientation-sensor headings pass distance and angle thresholds before being pushed into the
 * pager adapter. onCreate must run first, since it builds the views, pager adapter, history and
 * thumbnail size that every later callback uses. Sensor listening and location updates are started
 * in onResume and stopped in onPause.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.gps.GpsEventHandler;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.PhotoList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.details.AdventurePagerAdapter;
import sollerix.lib.maps.data.adventures.details.BaseFragment;
import sollerix.lib.maps.data.adventures.details.DetailsFragment;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.NavigationHistory;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

/**
 * Implements GpsEventHandler for location callbacks, BaseFragment.Listener for photo and POI picks
 * from the pages, and RouteDialogFragment.RouteCallback for the result of the route dialog.
 */
public class ActivityAdventureDetails extends BaseActivity implements GpsEventHandler, BaseFragment.Listener, RouteDialogFragment.RouteCallback
{
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static ActivityAdventureDetails instance;

    private GpsReceiver locationTracker;
    /**
     * Last fix forwarded to the pager; later fixes closer than 25 meters to it are dropped.
     */
    private TrackPoint lastPoint;
    /**
     * Reference fix for reloading: once a fix lies more than 100 meters from it, the adventure is
     * loaded again and the anchor moves to that fix.
     */
    private TrackPoint anchorPoint;

    private Adventure adventure;

    private AdventurePagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * History of adventure ids behind the previous and next buttons; built from the launching
     * intent in onCreate and filled by TileIdsLoader when it is empty.
     */
    private NavigationHistory selection;

    private ActionBar actionBar;

    private View previousButton;
    private View nextButton;
    private View previousDisabledButton;
    private View nextDisabledButton;
    private ImageView favoriteIcon;

    private FrameLayout waitFrame;
    /**
     * Pixel size handed to Adventure.getPhoto for thumbnails; set in onCreate before the first
     * AdventureLoader starts, which reads it on its background thread.
     */
    private int thumbSize;

    // ########################################
    //                    Compass
    // ########################################

    private float lastHeading = Float.MIN_VALUE;

    /**
     * Registered in onResume and unregistered in onPause, so headings arrive only while the
     * activity is in the foreground.
     */
    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Only orientation events are handled; their first value is the azimuth in degrees.
            switch (event.sensor.getType())
            {
                case Sensor.TYPE_ORIENTATION:
                    // Any exception while reading the event or applying the heading is swallowed,
                    // so a bad event cannot crash the activity.
                    try
                    {
                        final float heading = event.values[0];
                        onHeadingChanged(heading);
                    }
                    catch(Exception ex)
                    {
                        // ignore
                    }
            }
        }
    };

    /**
     * Applies a heading only if it differs from the last applied one by at least 5 degrees: with a
     * last value of 90, a new 93 gives a delta of 3 and is dropped, while 96 gives 6 and is kept.
     */
    private void onHeadingChanged(final float heading)
    {
        // The starting sentinel makes the first heading skip this comparison.
        if(lastHeading > Float.MIN_VALUE)
        {
            final float diff = lastHeading - heading;
            final float delta = diff < 0 ? -diff : diff;
            if(delta < 5)
            {
                // too small
                return;
            }
        }

        // Stored before the adapter check, so the 5 degree threshold counts from this value even
        // while no adapter exists.
        lastHeading = heading;

        if(pagerAdapter != null)
        {
            final Display display = super.getWindowManager().getDefaultDisplay();
            final int orientation = display.getOrientation();
            // The display orientation is a rotation index from 0 to 3, so index 1 adds 90 degrees;
            // a heading of 30 on index 1 becomes a bearing of 120.
            final int rotation = orientation * 90; // 0, 90, 180, 270

            // The bearing is applied through runOnUiThread because the pager's views may only be
            // changed on the UI thread.
            super.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pagerAdapter.setBearing(heading + rotation);
                }
            });
        }
    }

    // ########################################
    //               Show Adventure
    // ########################################

    private void showAdventure(Adventure adventure)
    {
        // Generic subtitle kept when loading produced no adventure.
        String subTitle = super.getString(R.string.label_adventures);
        if(adventure != null)
        {
            this.adventure = adventure;
            subTitle = this.adventure.getName();
            // Refreshes the favorite icon for the newly shown adventure.
            onDataChanged();
        }
        else
        {
            this.adventure = null;
        }

        this.actionBar.setTitle(R.string.app_name);
        this.actionBar.setSubtitle(subTitle);

        // The adapter receives null as well when loading failed.
        this.pagerAdapter.setAdventure(this.adventure);

        updateNavigationButtons();

        // Hides the wait overlay shown by onCreate or by the previous and next handlers.
        setLoading(false);

        // An empty history gets its ids filled in the background; setSelection then refreshes the
        // buttons.
        if(selection.isEmpty())
        {
            TileIdsLoader loadTilesTask = new TileIdsLoader(this);
            loadTilesTask.execute(selection);
        }
    }

    // ########################################
    //              Tile NavigationHistory
    // ########################################

    private class TileIdsLoader extends AsyncTask<NavigationHistory, Void, NavigationHistory>
    {
        /**
         * Kept so onPostExecute can hand the filled history back to the activity.
         */
        private ActivityAdventureDetails activity;

        public TileIdsLoader(ActivityAdventureDetails activityAdventureDetails)
        {
            this.activity = activityAdventureDetails;
        }

        /**
         * Collects the TnId of each adventure in an AdventureList(true), in list order, and stores
         * them in the passed history; with no argument it returns null.
         */
        @Override
        protected NavigationHistory doInBackground(NavigationHistory... parameters)
        {
            if(parameters == null || parameters.length == 0)
                return null;

            NavigationHistory selection = parameters[0];
            AdventureList tiles = new AdventureList(true);
            long[] tileIds = new long[tiles.size()];
            for(int i = 0; i < tileIds.length; i++)
            {
                Adventure adventure = tiles.get(i);
                tileIds[i] = adventure.getTnId();
            }
            // The history is changed in place on the background thread, and the same instance is
            // returned to the UI thread.
            selection.setIds(tileIds);
            return selection;
        }

        @Override
        protected void onPostExecute(NavigationHistory selection)
        {
            // Runs on the UI thread, so the buttons can be updated directly.
            this.activity.setSelection(selection);
        }
    }

    /**
     * Replaces the history and makes the previous and next buttons match it.
     */
    private void setSelection(NavigationHistory selection)
    {
        this.selection = selection;

        updateNavigationButtons();
    }

    /**
     * Loads one adventure by id on a background thread and passes the result, or null, to
     * showAdventure.
     */
    private class AdventureLoader extends AsyncTask<Long, Void, Adventure>
    {
        private ActivityAdventureDetails activity;

        public AdventureLoader(ActivityAdventureDetails activityAdventureDetails)
        {
            this.activity = activityAdventureDetails;
        }

        /**
         * Returns null for no argument or an id of 0; otherwise builds the adventure, ensures its
         * data is loaded and attaches a thumbnail of thumbSize pixels to each photo, so the UI
         * thread does no bitmap work.
         */
        @Override
        protected Adventure doInBackground(Long... parameters)
        {
            if(parameters == null || parameters.length == 0)
                return null;

            long tileId = parameters[0];
            // An id of 0 leads to showAdventure(null), which clears the current adventure and
            // shows the generic subtitle.
            if(tileId == 0)
            {
                return null;
            }
            else
            {
                Adventure a = new Adventure(tileId);
                a.ensureLoaded(false);
                final PhotoList photos = a.getPhotos();
                for(int i = 0; i < photos.size(); i++)
                {
                    Photo photo = photos.get(i);
                    BitmapDrawable photoBitmap = a.getPhoto(photo, thumbSize);
                    photo.setThumbnail(photoBitmap);
                }
                return a;
            }
        }

        @Override
        protected void onPostExecute(Adventure a)
        {
            // Runs on the UI thread after loading, even for a null result.
            this.activity.showAdventure(a);
        }
    }

    // ########################################
    //                Buttons
    // ########################################

    private boolean toggleFavorite()
    {
        // Flips the flag in memory, writes it to the adventures row with this row id, closes the
        // database and refreshes the icon; true is returned whether or not an adventure is shown.
        if(adventure != null)
        {
            adventure.setFavorite(!adventure.getFavorite());
            SQLiteDatabase db = Databases.adventuresWritable();
            String query = "update adventures set favorite = " + (adventure.getFavorite() ? "1" : "0") + " where " + "_id" + " = " + adventure.getRowId();
            db.execSQL(query);
            db.close();
            onDataChanged();
        }
        return true;
    }

    private void showRoutes()
    {
        // The dialog's result comes back through onRouteReady or onDismissed.
        if(adventure != null)
        {
            final RouteDialogFragment dlg = new RouteDialogFragment();
            dlg.setAdventure(adventure);
            dlg.show(super.getFragmentManager(), "Routes");
        }
    }

    // called from RouteDialogFragment when the route list is cancelled; nothing to undo here
    @Override
    public void onDismissed()
    {
    }

    // called from RouteDialogFragment
    @Override
    public void onRouteReady(final Route route)
    {
        // A null route means none was available, and only a message is shown.
        if(route == null)
        {
            super.showMessageRes(R.string.msg_no_routes);
        }
        else
        {
            // While the tile download service is running, the map opens straight away; otherwise
            // the user is asked whether to download the tiles along the route first.
            if(AdventureTileDownloadService.isRunning())
            {
                openRouteOnMap(route);
            }
            else
            {
                View view = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
                new AlertDialog.Builder(this)
                        .setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Yes starts the tile download and then opens the map; No opens
                                // the map only.
                                openRoute(route);
                            }
                        })
                        .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                openRouteOnMap(route);
                            }
                        })
                        .setCustomTitle(view)
                        .show();
            }
        }
    }

    /**
     * Starts the route's tile download before handing over to the map.
     */
    private void openRoute(Route route)
    {
        route.startDownload(this);

        openRouteOnMap(route);
    }

    /**
     * Passes the route id under ROUTE_COMMAND and finishes this activity, so going back from the
     * map does not return here.
     */
    private void openRouteOnMap(Route route)
    {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);

        super.finish();
    }

    /**
     * Opens the map on the current adventure's TnId under ADVENTURES_SOURCE and finishes this
     * activity; with no adventure nothing happens, and true is returned either way.
     */
    private boolean openMap()
    {
        if(adventure != null)
        {
            Intent intent = new Intent(this, ActivityMap.class);
            intent.putExtra("ADVENTURES_SOURCE", adventure.getTnId());
            super.startActivity(intent);

            super.finish();
        }
        return true;
    }

    /**
     * Shows the wait overlay and loads the id returned by previous(); showAdventure later hides
     * the overlay and updates the buttons.
     */
    private void showPreviousAdventure()
    {
        if(selection.hasPrevious())
        {
            setLoading(true);
            AdventureLoader task = new AdventureLoader(this);
            long tileId = selection.previous();
            task.execute(tileId);
        }
    }

    /**
     * Same flow as showPreviousAdventure in the other direction, loading the id returned by
     * next().
     */
    private void showNextAdventure()
    {
        if(this.selection.hasNext())
        {
            setLoading(true);
            AdventureLoader task = new AdventureLoader(this);
            long tileId = this.selection.next();
            task.execute(tileId);
        }
    }

    /**
     * Each direction has an enabled and a disabled view, and exactly one of each pair is visible,
     * depending on whether the history can move that way.
     */
    private void updateNavigationButtons()
    {
        previousDisabledButton.setVisibility(selection.hasPrevious() ? View.GONE : View.VISIBLE);
        previousButton.setVisibility(selection.hasPrevious() ? View.VISIBLE : View.GONE);
        nextDisabledButton.setVisibility(selection.hasNext() ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(selection.hasNext() ? View.VISIBLE : View.GONE);
    }

    // ########################################
    //                GPS
    // ########################################

    @Override
    public void onLocationChanged(GpsSource source, TrackPoint point)
    {
        // Fixes arriving while no pager adapter exists are dropped.
        if(pagerAdapter == null)
            return;

        // The first fix becomes the anchor and then continues to the 25 meter check below.
        if(this.anchorPoint == null)
        {
            this.anchorPoint = point;
        }
        else
        {
            final float distance = this.anchorPoint.distanceTo(point);
            // With the anchor 140 meters away, the anchor is reset, the current id is reloaded and
            // the fix is not forwarded; at 60 meters the fix falls through to the next check.
            if(distance > 100)
            {
                // moved more than 100 meters from the anchor point:
                // the anchor is reset and a reload is started
                this.anchorPoint = point;
                AdventureLoader task = new AdventureLoader(this);
                // The current id from the history is passed, so showAdventure shows the same
                // adventure again once it has been reloaded.
                task.execute(selection.getCurrentId());
                return;
            }
        }

        if(this.lastPoint != null)
        {
            final float distance = this.lastPoint.distanceTo(point);
            // A fix 10 meters from the last forwarded one is dropped; at 30 meters it replaces
            // lastPoint and is handed to the adapter.
            if(distance < 25)
            {
                // too small distance, ignore it
                return;
            }
        }
        this.lastPoint = point;

        if(pagerAdapter == null)
        {
            AdventureLoader task = new AdventureLoader(this);
            task.execute(new Long[0]);
        }
        else
        {
            // Hands the accepted fix to the pager adapter.
            this.pagerAdapter.setTrackPoint(point);
        }
    }

    /**
     * Provider, status and satellite callbacks are not used by this screen.
     */
    @Override
    public void onProviderEnabled(GpsSource source, String s)
    {
    }

    @Override
    public void onProviderDisabled(GpsSource source, String s)
    {
    }

    @Override
    public void onStatusChanged(GpsSource source, String s, int i, Bundle bundle)
    {
    }

    @Override
    public void onSatellites(SatelliteList list)
    {
    }

    // ########################################
    //                 Marks
    // ########################################

    @Override
    public void onPoiSelected(Poi poi)
    {
        // Ignored while no adventure is shown or when no POI was given.
        if(this.adventure != null && poi != null)
        {
            final HtmlPoi point = new HtmlPoi(poi.getLat(), poi.getLon(), poi.getTnId());
            // A POI whose HTML entry has a name opens ActivityLinkPoi with its id and coordinates;
            // any other POI opens on the map.
            if(point != null && point.hasName())
            {
                Intent intent = new Intent(this, ActivityLinkPoi.class);
                intent.putExtra("poi_id", point.getPoiId());
                intent.putExtra("args_lat", point.getLat());
                intent.putExtra("args_lng", point.getLon());
                super.startActivity(intent);
            }
            else
            {
                openPoiOnMap(poi);
            }
        }
    }

    /**
     * Opens the map centered on the POI with its icon and name, then finishes this activity; a POI
     * with a latitude or longitude of exactly 0 is skipped.
     */
    public void openPoiOnMap(Poi poi)
    {
        if(poi != null && poi.getLat() != 0 && poi.getLon() != 0)
        {
            Intent intent = new Intent(this, ActivityMap.class);
            intent.putExtra("poi_id", poi.getTnId());
            intent.putExtra("args_lat", poi.getLat());
            intent.putExtra("args_lng", poi.getLon());
            intent.putExtra("args_img", poi.getIconResId());
            intent.putExtra("args_name", poi.getName());
            super.startActivity(intent);

            super.finish();
        }
    }

    /**
     * Opens the image viewer for the photo at this index of the current adventure's photo list,
     * passing the file from Adventure.photoFile(photo, false) with its title and description; an
     * adventure must be loaded and the index must lie within its photo list.
     */
    @Override
    public void onIndexSelected(int index)
    {
        final Photo photo = this.adventure.getPhotos().get(index);
        final File file = Adventure.photoFile(photo, false);
        final Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", file.getAbsolutePath());
        intent.putExtra("image_title", photo.getTitle());
        intent.putExtra("image_description", photo.getDescription());
        super.startActivity(intent);
    }

    // ########################################
    //              Pager items
    // ########################################

    public DetailsFragment.PhotoInfo getPreviousItem()
    {
        // Delegates to the pager adapter, like the three accessors below, so onCreate must have
        // run before any of them is called.
        return this.pagerAdapter.getPoiSortOrder();
    }

    public DetailsFragment.PhotoInfo getNextItem()
    {
        return this.pagerAdapter.getTrackSortOrder();
    }

    public boolean hasPreviousItem()
    {
        return this.pagerAdapter.hasPoiFilter();
    }

    public boolean hasNextItem()
    {
        return this.pagerAdapter.hasTrackFilter();
    }

    // ########################################
    //               BaseActivity
    // ########################################

    @Override
    public void onDataChanged()
    {
        // Shows the on or off favorite icon from the adventure's flag; nothing changes while no
        // adventure is shown.
        if(this.adventure != null && this.adventure != null)
        {
            final int imageResId = this.adventure.getFavorite() ? R.drawable.ic_start_favorite_on : R.drawable.ic_start_favorite_off;
            this.favoriteIcon.setImageResource(imageResId);
        }
    }

    public void onItemsChanged()
    {
    }

    @Override
    public Resources getResources()
    {
        return super.getResources();
    }

    @Override
    public void onContentReady()
    {
    }

    /**
     * Reports that this activity does not handle the back key itself.
     */
    @Override
    protected boolean handlesBack()
    {
        return false;
    }


    // ########################################
    //               Activity
    // ########################################

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(null);
        super.setContentView(R.layout.activity_adventure_details);

        this.locationTracker = new GpsReceiver(this);
        // Location updates start here already; onResume restarts them only when they have been
        // stopped.
        this.locationTracker.startWithInterval(this, 0, 0);
        // Seeds the 25 meter filter with the tracker's current fix.
        this.lastPoint = locationTracker.getTrackPoint();

        pagerAdapter = new AdventurePagerAdapter(super.getSupportFragmentManager(), this);
        // POI clicks inside the pages are routed to onPoiSelected.
        this.pagerAdapter.setPoiListener(new AdventurePagerAdapter.OnPoiSelectedListener()
        {
            @Override
            public void onPoiSelected(Poi poi)
            {
                ActivityAdventureDetails.this.onPoiSelected(poi);
            }
        });

        this.pager = (ViewPager)super.findViewById(R.id.pager);
        this.pager.setAdapter(pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
		    @Override
		    public void onPageSelected(int position)
            {
		    }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

		    @Override
		    public void onPageScrollStateChanged(int state)
            {
		    }
        });

        // From here on getInstance returns this activity.
        instance = this;

        // The navigation history is read from the launching intent: adventure_id and navigation_ids.
        selection = new NavigationHistory(super.getIntent(), "adventure_id");
        // The home button is shown as up; onOptionsItemSelected handles its click.
        actionBar = super.getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        previousDisabledButton = super.findViewById(R.id.imgPreviousD);
        previousButton = super.findViewById(R.id.imgPrevious);
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPreviousAdventure();
            }
        });

        nextButton = super.findViewById(R.id.imgNext);
        nextDisabledButton = super.findViewById(R.id.imgNextD);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNextAdventure();
            }
        });

        super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openMap();
            }
        });

        super.findViewById(R.id.imgFavorites).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleFavorite();
            }
        });

        super.findViewById(R.id.imgNavigation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRoutes();
            }
        });

        favoriteIcon = (ImageView)super.findViewById(R.id.imgFavoritesInner);
        waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);

        final Resources resources = super.getResources();
        final int thumbMargin = resources.getDimensionPixelSize(R.dimen.photo_thumb_margin);
        final int thumbHeight = resources.getDimensionPixelSize(R.dimen.photo_thumb_height);
        // Worked example: a height of 120, width 90 and margin 8 give a thumbnail size of 112; a
        // height of 0 gives 82.
        final int thumbWidth = resources.getDimensionPixelSize(R.dimen.photo_thumb_width);
        // height is used unless it is zero
        this.thumbSize = (thumbHeight != 0 ? thumbHeight : thumbWidth) - thumbMargin;

        // The overlay stays up until showAdventure runs after this first load.
        setLoading(true);

        AdventureLoader adventureLoader = new AdventureLoader(this);
        // Loads the adventure at the history's current id from the launching intent.
        adventureLoader.execute(selection.getCurrentId());

        // The pager opens on its second page rather than the first.
        this.pager.setCurrentItem(1);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared so getInstance no longer returns a destroyed activity.
        instance = null;
        Shared.lockSensorOrientation(this);
        super.onDestroy();
    }

    private void setLoading(boolean loading)
    {
        // INVISIBLE, unlike GONE, keeps the frame's space in the layout.
        this.waitFrame.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The home or up item finishes through finishActivity; all other items go to the
        // superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                return finishActivity();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Nothing is restored here; the screen is rebuilt from the launching intent in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
    }

    public static ActivityAdventureDetails getInstance()
    {
        return instance;
    }

    @Override
    protected void onResume()
    {
        // Restarts location updates only when the tracker has stopped, pairing with stopUpdates in
        // onPause.
        if(this.locationTracker != null && !this.locationTracker.isRunning())
            this.locationTracker.startUpdates(this);

        SensorManager sensors = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The orientation sensor at normal rate feeds sensorListener until onPause removes it.
        sensors.registerListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);

        Shared.lockOrientation(this);

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // stop location updates
        if(this.locationTracker!= null)
            this.locationTracker.stopUpdates();

        ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);

        Shared.lockSensorOrientation(this);

        super.onPause();
    }

    /**
     * Both persistable state overloads store and restore nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle1, PersistableBundle bundle2)
    {
        // ignore
    }

    @Override
    public void onRestoreInstanceState(Bundle inState, PersistableBundle outState)
    {
        // ignore
    }
}

/*
 * Shows the locally stored adventures as a list, filtered by activity-type toggles and ordered by
 * a sort type kept in Preferences. onCreate reads the saved sort and type selection. LoadTypesTask
 * then hands an AdventureList to loadAdventures, which starts LoadAdventuresTask to group it in
 * the background and builds the filter toggles; showAdventures then picks a flat section list for
 * one group or an expandable list for several. Toggle changes, sort changes and finished downloads
 * all rerun that load, while the wait frame covers the list during grouping. Picking an adventure
 * opens its details for a result that may reopen the map on a point.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.AdventureLoader;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adapters.AdventureListAdapter;
import sollerix.lib.maps.data.adapters.AdventureSectionAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.data.adventures.AdventureGroups;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Listing of adventures
 */

@SuppressWarnings("ConstantConditions")
public class ActivityAdventures extends BaseActivity implements TaskQueue.Task, DownloadDialog.DownloadCallback, AdventureSectionAdapter.SectionListener {
    /**
     * Id of the adventure last opened in details; it stays 0 until one is opened, and
     * onActivityResult refreshes its favorite flag only when it is nonzero.
     */
    private long selectedAdventureId;
    /**
     * Becomes true once the user changes the type filter; it is passed to the map and makes goBack
     * finish with a result instead of plainly.
     */
    private boolean filtered;
    /**
     * Rebuilt by each loadAdventures call; onDownloadFinished looks up single-adventure downloads
     * in it, so it is null until the first load has run.
     */
    private AdventureList adventureSource;
    /**
     * Types currently switched on; loadAdventures replaces null or empty with every type found in
     * the source.
     */
    private Adventure.ActivityType[] activityTypes;
    private ListView listView;
    private ExpandableListView expandableList;
    private FrameLayout waitFrame;
    private LinearLayout filterLayout;
    private HorizontalScrollView filterScroll;
    /**
     * Set only when grouping yields exactly one group; openDetails uses whether it is null to tell
     * which adapter is showing.
     */
    private AdventureSectionAdapter adventureAdapter;
    /**
     * Set only when grouping yields more than one group; child clicks and favorite refreshes go
     * through it.
     */
    private AdventureListAdapter areaAdapter;
    private Adventure.SortType sortType;
    private MenuItem sortRegionItem;
    private MenuItem sortDistanceItem;
    private MenuItem sortDifficultyItem;
    /**
     * Area used for bounding-box downloads, taken from the intent extras or, failing that, from
     * the saved adventure boundary in startDownload.
     */
    private org.oscim.core.BoundingBox bbox;
    private ActionBar actionBar;
    /**
     * Key under which the list position is saved and restored across loads.
     */
    private String prefKey;
    private String adventuresLabel;
    private String adventureLabel;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any load task starts, because LoadAdventuresTask groups by this value.
        sortType = Preferences.getInstance().getAdventuresSortType();
        prefKey = AppBase.getInstance().registerClassName(this);
        setContentView(R.layout.activity_adventures);
        adventuresLabel = super.getString(R.string.label_adventures);
        adventureLabel = super.getString(R.string.label_adventure);

        actionBar = super.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(adventuresLabel);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any coordinate missing from the extras defaults to 0; without extras bbox stays null
            // until startDownload fills it.
            bbox = new org.oscim.core.BoundingBox(bundle.getDouble("lat_min", 0), bundle.getDouble("lon_min", 0),
                    bundle.getDouble("lat_max", 0), bundle.getDouble("lon_max", 0));
        }

        waitFrame = super.findViewById(R.id.frameWait);
        filterLayout = super.findViewById(R.id.frameFilter);
        filterScroll = super.findViewById(R.id.scrollFilter);
        listView = super.findViewById(R.id.list);
        // Positions in the flat list belong to adventureAdapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAdventureClicked(position);
            }
        });
        expandableList = super.findViewById(R.id.list2);
        // Returning true marks the child click as handled.
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onChildSelected(groupPosition, childPosition);
                return true;
            }
        });

        // Saved selection of activity types; may be empty, which loadAdventures treats as all
        // types.
        activityTypes = Preferences.getInstance().getSelectedTypes();
        // Starts the chain LoadTypesTask, loadAdventures, LoadAdventuresTask, showAdventures.
        new LoadTypesTask(this).execute();
        // Registers with TaskQueue so that stop() can close this activity; openMapWithPoi removes
        // the registration again.
        TaskQueue.add(this);
    }

    @Override
    public void onDownloadRequested(DownloadType info) {
        // A request from the dialog is handled like a finished download of the file at its path,
        // with the reload enabled.
        onDownloadFinished(info, false);
    }

    /**
     * A downloaded adventure list goes to AdventureLoader when the app supports regions, otherwise
     * it is parsed into an AdventureList and marked; a single-adventure file is loaded into the
     * matching entry of adventureSource. A missing file, an empty list or an unknown id end the
     * call silently. Unless noMsg is set, the list then reloads behind the wait frame and the main
     * service is toggled with SKIP_MAP.
     */
    public void onDownloadFinished(DownloadType downloadType, boolean noMsg) {
        File file = new File(downloadType.filePath);
        if (file.exists()) {
            if (downloadType.type == DownloadType.Type.Adventures) {
                if (AppBase.getInstance().supportsRegion()) {
                    AdventureLoader.load(file);
                } else {
                    AdventureList adventures = new AdventureList(file);
                    // An empty parsed list returns here, so no reload or service call follows.
                    if (adventures.size() == 0) {
                        return;
                    }
                    adventures.markUpdated(false);
                }
            } else {
                // Needs adventureSource from an earlier load; an unknown id returns without
                // reloading.
                Adventure adventure = adventureSource.findById(downloadType.adventureId);
                if (adventure == null) {
                    return;
                }
                adventure.loadFromJson(file);
            }

            // noMsg is true for the dev file, which loads data without reloading the list.
            if (!noMsg) {
                setWaiting(true);
                new LoadTypesTask(this).execute();
                Intent intent = AppBase.getInstance().newMainIntent();
                intent.putExtra("SKIP_MAP", true);
                AppBase.toggleService(intent, true);
            }
        }
    }

    private void onChildSelected(int group, int child) {
        // Only reachable while the expandable list is shown; the saved group index is restored by
        // setSelection in showAdventures.
        openDetails((Adventure) areaAdapter.getChild(group, child));
        Preferences.getInstance().setListItemIndex(prefKey, group);
    }

    @Override
    protected boolean handlesBack() {
        return goBack();
    }

    @Override
    public void onDownloadFailed(String msg) {
        super.showMessage(msg);
    }

    @Override
    public void onDialogDismissed() {
        Shared.lockSensorOrientation(this);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void stop() {
        // Called through the TaskQueue registration made in onCreate and closes this activity.
        super.finish();
    }

    /**
     * While the tile service is running only a message is shown, so this path starts at most one
     * tile download at a time. The Adventure is built from the id only to put its name in the
     * question; "no" does nothing.
     */
    private void confirmDownload(final long id) {
        if (AdventureTileDownloadService.isRunning()) {
            super.showMessageRes(R.string.msg_tile_downloading);
            return;
        }

        final Adventure adventure = new Adventure(id);
        View titleView = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_download_tiles, adventure.getName()) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTileDownload(id);
                    }
                }).setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView).show();
    }

    /**
     * Opens the map on the adventure source and adds the POI only when its uuid is non-empty, so
     * the "" default from onActivityResult is dropped. It then finishes and leaves TaskQueue.
     */
    private void openMapWithPoi(long tnId, String uuid) {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_SOURCE", tnId);
        if (uuid != null && uuid.length() > 0) {
            intent.putExtra("ADVENTURES_POI", uuid);
        }
        intent.putExtra("ADVENTURES_FILTER", filtered);
        super.startActivity(intent);
        super.finish();
        TaskQueue.remove(this);
    }

    /**
     * The id is kept for onActivityResult. Navigation ids come from whichever adapter is active:
     * all ids of the expandable list, or the favorite ids of the section list. Request code 1001
     * is matched in onActivityResult.
     */
    private void openDetails(Adventure adventure) {
        selectedAdventureId = adventure.getTnId();
        Intent intent = new Intent(this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", selectedAdventureId);
        intent.putExtra("navigation_ids",
                (adventureAdapter == null) ? areaAdapter.joinAllIds() : adventureAdapter.getFavoriteIds());
        super.startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result with a nonzero ADVENTURES_SOURCE opens the map on that adventure. Any other
        // result re-reads the adventure by id and copies its favorite flag into the expandable
        // list, which is skipped when the flat list is showing.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    long tnId = bundle.getLong("ADVENTURES_SOURCE", 0);
                    if (tnId != 0) {
                        openMapWithPoi(tnId, bundle.getString("ADVENTURES_POI", ""));
                    }
                }
            } else if (selectedAdventureId != 0 && areaAdapter != null) {
                Adventure t = new Adventure(selectedAdventureId);
                areaAdapter.setAdventureFavorite(selectedAdventureId, t.getFavorite());
            }
        }
    }

    private void onAdventureClicked(int index) {
        // Index is a position in adventureAdapter and is saved so a later load scrolls back to it.
        openDetails(((AdventureListItem) adventureAdapter.getItem(index)).getAdventure());
        Preferences.getInstance().setListItemIndex(prefKey, index);
    }

    /**
     * Affects only the expandable list; returns true so the menu item counts as handled.
     */
    private boolean showAllAdventures() {
        if (areaAdapter != null) {
            areaAdapter.makeAllVisible();
        }
        return true;
    }

    /**
     * Loads a file named dev from app storage as an adventure list with noMsg set, so nothing
     * reloads; a missing file does nothing.
     */
    private boolean startDevDownload() {
        File file = new File(StoragePaths.getAppStoragePath() + File.separator + "dev");
        if (file.exists()) {
            onDownloadFinished(new DownloadType(DownloadType.Type.Adventures, "", file.getAbsolutePath(), 0, ""), true);
        }
        return true;
    }

    /**
     * Does nothing unless Preferences allow network use. A list download needs bbox unless the app
     * supports regions, and a single-adventure download always needs bbox. Every path returns true
     * so the menu item counts as handled even when skipped.
     */
    private boolean startDownload(DownloadType.Type type, Adventure adventure) {
        if (Preferences.getInstance().canUseNetwork()) {
            if (bbox == null) {
                bbox = Preferences.getInstance().getAdventureBoundary();
            }
            long tnId = 0;
            File file;
            if (type == DownloadType.Type.Adventures) {
                if (bbox == null && !AppBase.getInstance().supportsRegion()) {
                    return true;
                }
                file = StoragePaths.getCacheFile("adventures");
            } else {
                if (bbox == null) {
                    return true;
                }
                tnId = adventure.getTnId();
                file = Adventure.adventureFile(tnId);
            }
            // An old target file is deleted so the dialog writes a fresh one; otherwise missing
            // parent folders are created.
            if (file.exists()) {
                file.delete();
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            DownloadType info = new DownloadType(type, super.getString(R.string.label_downloading_adventures),
                    file.getAbsolutePath(), tnId, Locale.getDefault().getLanguage());
            // Region apps fetch by app id; others send bbox in the order min lon, min lat, max
            // lon, max lat; a single adventure uses its web path. For example lon 10.1 to 10.2 and
            // lat 46.0 to 46.5 give "10.10000000001,46.00000000001,10.20000000001,46.50000000001".
            info.url = (type == DownloadType.Type.Adventures)
                    ? (AppBase.getInstance().supportsRegion())
                    ? Shared.AppConfig.getServerUrl() + String.format("/topoguidemap/php/get_adventures_by_tag_android.php?tag=%s", AppBase.getAppId())
                    : Shared.AppConfig.getServerUrl() + String.format("/topoguidemap/php/get_adventures_in_bbox.php?bbox=%s", String.format("%s,%s,%s,%s",
                    formatCoordinate(bbox.getMinLongitude()), formatCoordinate(bbox.getMinLatitude()),
                    formatCoordinate(bbox.getMaxLongitude()), formatCoordinate(bbox.getMaxLatitude())))
                    : Shared.AppConfig.getServerUrl() + String.format("/topoguidemap/php/read_adventure.php?name=%s", adventure.getWebPath());
            // Orientation stays locked while the dialog runs; onDialogDismissed returns it to
            // sensor control.
            Shared.lockOrientation(this);
            DownloadDialog downloadDialog = new DownloadDialog();
            downloadDialog.setDownloadType(info);
            downloadDialog.show(super.getFragmentManager(), "DownloadAdventures");
        }
        return true;
    }

    private String formatCoordinate(double v) {
        // String.format uses the default locale, so a decimal comma is swapped for a dot before
        // the suffix; for example 7.25 under a comma locale gives "7,25000", then "7.25000000001".
        String s = String.format("%.05f", v);
        s = s.replace(',', '.') + "000001";
        return s;
    }

    private boolean openAppInfo() {
        super.startActivity(new Intent(this, ActivityAppInfo.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private boolean openMapActivity() {
        super.startActivity(new Intent(this, ActivityMap.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private boolean openPois() {
        super.startActivity(new Intent(this, ActivityPois.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sort items are kept so updateSortChecks can tick the current order. App info is
        // shown only on branded builds whose app type id is below the listed type, and the dev
        // download only in debug config.
        super.getMenuInflater().inflate(R.menu.adventures, menu);
        sortRegionItem = menu.findItem(R.id.action_sort_region);
        sortDistanceItem = menu.findItem(R.id.action_sort_distance);
        sortDifficultyItem = menu.findItem(R.id.action_sort_difficulty);
        menu.findItem(R.id.action_app_info).setVisible(AppBase.isBrandedBuild() &&
                        AppBase.getAppInfo().getAppType().getId() < Shared.AppType.TopoNavigator.getId());
        menu.findItem(R.id.actions_adventures_download_debug).setVisible(DebugConfig.isDebug());
        updateSortChecks();
        return true;
    }

    /**
     * Used when a group is toggled in the expandable list: opens the map and closes this list.
     */
    private void openMapAndFinish() {
        super.startActivity(new Intent(this, ActivityMap.class));
        super.finish();
    }

    /**
     * Links one toggle to the ActivityTypeToggleList that owns it.
     */
    private interface ToggleListener {
        void onToggled(ActivityTypeToggle toggle);
    }

    /**
     * Links the toggle list to this activity, which reloads with the chosen types.
     */
    private interface ActivityTypesListener {
        void onTypesChanged(Adventure.ActivityType[] types);
    }

    /**
     * Builds an AdventureList off the main thread and passes it to loadAdventures on the main
     * thread in onPostExecute.
     */
    private class LoadTypesTask extends AsyncTask<Void, Void, AdventureList> {
        private ActivityAdventures activity;

        public LoadTypesTask(ActivityAdventures activity) {
            this.activity = activity;
        }

        @Override
        protected AdventureList doInBackground(Void... params) {
            return loadTypes(params);
        }

        @Override
        protected void onPostExecute(AdventureList adventures) {
            applyTypes(adventures);
        }

        protected AdventureList loadTypes(Void... params) {
            return new AdventureList();
        }

        protected void applyTypes(AdventureList adventures) {
            activity.loadAdventures(adventures);
        }
    }

    /**
     * The constructor shows the wait frame on the calling thread before execute. The background
     * step groups by the activity's sortType, read when the step runs, and onPostExecute shows the
     * result and hides the wait frame.
     */
    private class LoadAdventuresTask extends AsyncTask<AdventureList, Void, AdventureGroupList> {
        private ActivityAdventures activity;

        public LoadAdventuresTask(ActivityAdventures activity) {
            this.activity = activity;
            activity.setWaiting(true);
        }

        @Override
        protected AdventureGroupList doInBackground(AdventureList... params) {
            return loadAdventures(params);
        }

        @Override
        protected void onPostExecute(AdventureGroupList adventures) {
            applyResults(adventures);
        }

        protected AdventureGroupList loadAdventures(AdventureList... params) {

            // params[0] is the single list passed to execute.
            return new AdventureGroupList(params[0], activity.sortType);
        }

        protected void applyResults(AdventureGroupList areas) {
            activity.showAdventures(areas);
            activity.setWaiting(false);
        }
    }

    private void showAdventures(AdventureGroupList areas) {
        // The subtitle uses the singular label only for a count of 1; for example 12 gives "12 "
        // followed by the plural label.
        int size = areas.getAdventureCount();
        actionBar.setSubtitle(Integer.toString(size) + " " + ((size == 1) ? adventureLabel : adventuresLabel));
        // One group gives a flat sectioned list whose download requests go to confirmDownload.
        // Several groups give an expandable list, where toggling a group opens the map and a child
        // change asks for a download. Only one of the two lists is left visible.
        if (areas.size() == 1) {
            adventureAdapter = new AdventureSectionAdapter(this, new AdventureGroups(areas.get(0).getAdventures(), sortType));
            listView.setAdapter(adventureAdapter);
            listView.setSelection(Preferences.getInstance().getListItemIndex(prefKey));
            adventureAdapter.setItemClickListener(new AdventureSectionAdapter.ItemClickListener() {
                @Override
                public void onDownloadRequested(long tnId) {
                    confirmDownload(tnId);
                }
            });
            listView.setVisibility(View.VISIBLE);
            expandableList.setVisibility(View.GONE);
        } else {
            areaAdapter = new AdventureListAdapter(this, areas);
            expandableList.setAdapter(areaAdapter);
            expandableList.setAdapter(areaAdapter);
            expandableList.setSelection(Preferences.getInstance().getListItemIndex(prefKey));
            areaAdapter.setListener(new AdventureListAdapter.AdventureListener() {
                @Override
                public void onGroupToggled() {
                    openMapAndFinish();
                }

                @Override
                public void onChildChanged(long tnId) {
                    confirmDownload(tnId);
                }
            });

            listView.setVisibility(View.GONE);
            expandableList.setVisibility(View.VISIBLE);
        }
    }

    private void setWaiting(boolean show) {
        if (show) {
            waitFrame.setVisibility(View.VISIBLE);
        } else {
            waitFrame.setVisibility(View.GONE);
        }
    }

    /**
     * One icon with a count in the filter bar; it starts on when its type is in activityTypes. The
     * inflater field must be set before construction, which loadAdventures does, and each toggle
     * adds its own view to filterLayout.
     */
    private class ActivityTypeToggle {
        private boolean on;
        private ImageView icon;
        private Adventure.ActivityType type;
        private ToggleListener listener;

        public ActivityTypeToggle(Adventure.ActivityType t, int cnt) {
            for (Adventure.ActivityType type : activityTypes) {
                if (t == type) {
                    on = true;
                    break;
                }
            }
            type = t;
            View view = inflater.inflate(R.layout.activity_type, null);
            icon = view.findViewById(R.id.imgButton);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
            refreshIcon();
            ((TextView) view.findViewById(R.id.txtCount)).setText(Integer.toString(cnt));
            filterLayout.addView(view);
        }

        private void notifyListener() {
            if (listener != null) {
                listener.onToggled(this);
            }
        }

        /**
         * Flips the state, redraws the icon and then reports, so the list reads the new state.
         */
        private void toggle() {
            on = !on;
            refreshIcon();
            notifyListener();
        }

        private void refreshIcon() {
            // The icon name is built from state and type code, for example on with code X gives
            // "adventures/switch_on_X".
            icon.setImageBitmap(SvgBitmap.loadBitmap("adventures/switch_" + (on ? "on" : "off") + "_" + type.getCode(),
                    SvgBitmap.ViewType.Big));
        }

        public void setListener(ToggleListener listener) {
            this.listener = listener;
        }

        public boolean isOn() {
            return on;
        }

        public Adventure.ActivityType getType() {
            return type;
        }
    }

    /**
     * Clears filterLayout and adds one toggle per type with its adventure count, keeping the order
     * of the types array.
     */
    private class ActivityTypeToggleList extends ArrayList<ActivityTypeToggle> {
        private ActivityTypesListener listener;

        public ActivityTypeToggleList(Adventure.ActivityType[] types, AdventureList source) {
            filterLayout.removeAllViews();
            for (Adventure.ActivityType type : types) {
                ActivityTypeToggle t = new ActivityTypeToggle(type, source.countOfType(type));
                t.setListener(new ToggleListener() {
                    @Override
                    public void onToggled(ActivityTypeToggle toggle) {
                        notifySelection();
                    }
                });
                super.add(t);
            }
        }

        /**
         * Collects the switched-on types in list order. With all switched off an empty array is
         * passed on; only a later loadAdventures replaces an empty selection with all types.
         */
        private void notifySelection() {
            if (listener != null) {
                ArrayList<Adventure.ActivityType> types = new ArrayList<>();
                for (ActivityTypeToggle t : this) {
                    if (t.isOn()) {
                        types.add(t.getType());
                    }
                }
                Adventure.ActivityType[] array = new Adventure.ActivityType[types.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = types.get(i);
                }
                listener.onTypesChanged(array);
            }
        }

        public void setListener(ActivityTypesListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Rebuilds adventureSource and takes its types, using all of them when nothing is selected,
     * then starts grouping the filtered list. The filter bar is shown only for more than one type,
     * and the inflater is set first because each toggle uses it.
     */
    private void loadAdventures(AdventureList source) {
        adventureSource = new AdventureList();
        Adventure.ActivityType[] types = adventureSource.getActivityTypes();
        if (activityTypes == null || activityTypes.length == 0) {
            activityTypes = types;
        }
        new LoadAdventuresTask(this).execute(adventureSource.filterByTypes(activityTypes));
        if (types.length > 1) {
            filterScroll.setVisibility(View.VISIBLE);
            inflater = super.getLayoutInflater();
            new ActivityTypeToggleList(types, adventureSource).setListener(new ActivityTypesListener() {
                @Override
                public void onTypesChanged(Adventure.ActivityType[] types) {
                    applyActivityTypes(types);
                }
            });
        } else {
            filterScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the list as filtered, saves the selection and regroups a freshly read list. The
     * toggles are not rebuilt, so their counts stay as they were.
     */
    private void applyActivityTypes(Adventure.ActivityType[] types) {
        filtered = true;
        Preferences.getInstance().setSelectedTypes(types);
        activityTypes = types;
        AdventureList filtered = new AdventureList().filterByTypes(types);
        new LoadAdventuresTask(this).execute(filtered);
    }

    /**
     * Choosing the current sort does nothing; otherwise the choice is saved, the filtered list
     * regrouped and the checks updated. Always returns true.
     */
    private boolean changeSort(Adventure.SortType type) {
        if (sortType != type) {
            sortType = type;
            Preferences.getInstance().setAdventuresSortType(type);
            AdventureList filtered = new AdventureList().filterByTypes(activityTypes);
            new LoadAdventuresTask(this).execute(filtered);
            updateSortChecks();
        }
        return true;
    }

    /**
     * The menu items are null until onCreateOptionsMenu runs, so each is checked first.
     */
    private void updateSortChecks() {
        if (sortRegionItem != null) {
            sortRegionItem.setChecked(sortType == Adventure.SortType.Region);
        }
        if (sortDistanceItem != null) {
            sortDistanceItem.setChecked(sortType == Adventure.SortType.Distance);
        }
        if (sortDifficultyItem != null) {
            sortDifficultyItem.setChecked(sortType == Adventure.SortType.Difficulty);
        }
    }

    /**
     * After a filter change, finishes with RESULT_OK and an intent carrying the flag; otherwise
     * finishes plainly. Both the home button and back end here.
     */
    private boolean goBack() {
        if (filtered) {
            Intent intent = new Intent(this, ActivityAdventureDetails.class);
            intent.putExtra("ADVENTURES_FILTER", filtered);
            super.finishWithResultIntent(RESULT_OK, intent);
        } else {
            super.finishActivity();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed fall through to the base class.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return goBack();
        } else if (id == R.id.actions_map) {
            return openMapActivity();
        } else if (id == R.id.action_pois) {
            return openPois();
        } else if (id == R.id.action_app_info) {
            return openAppInfo();
        } else if (id == R.id.actions_adventures_download) {
            return startDownload(DownloadType.Type.Adventures, null);
        } else if (id == R.id.actions_adventures_download_debug) {
            return startDevDownload();
        } else if (id == R.id.action_sort_region) {
            return changeSort(Adventure.SortType.Region);
        } else if (id == R.id.action_sort_distance) {
            return changeSort(Adventure.SortType.Distance);
        } else if (id == R.id.action_sort_difficulty) {
            return changeSort(Adventure.SortType.Difficulty);
        } else if (id == R.id.actions_adventures_showall) {
            return showAllAdventures();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adventure id goes to the tile service under adv_command.
     */
    private void startTileDownload(long tnId) {
        Intent intent = new Intent(this, AdventureTileDownloadService.class);
        intent.putExtra("adv_command", tnId);
        super.startService(intent);
    }
}

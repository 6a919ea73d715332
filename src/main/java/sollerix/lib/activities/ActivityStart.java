/*
 * Start screen that opens the app's other activities from image buttons and a StartMenu. On start,
 * if regions are supported and no adventures are stored or the app version changed, it downloads
 * the adventure list for this app's tag in a dialog; otherwise it may start the tile download
 * service. The activity registers itself in TaskQueue and a static instance, and both are cleared
 * when back is pressed. Until self-guided content is ready, it shows a register dialog at once and
 * then on time ticks. The download dialog callbacks restore sensor orientation after
 * downloadAdventures locks it.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.StartMenu;
import sollerix.lib.download.AdventureLoader;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadSettings;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.TimeReceiver;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class ActivityStart extends FragmentActivity implements TaskQueue.Task, StartMenu.OnMenuItemClickListener, DownloadDialog.DownloadCallback
{
    /**
     * Set in onCreate and cleared only in onBackPressed.
     */
    private static ActivityStart instance;

    private TimeReceiver timeReceiver;

    private Handler handler;
    private Runnable pendingRunnable;

    /**
     * Codes that the image button listeners pass to onStartButtonClick; StartMenu items use R.id
     * values handled in onMenuItemClick instead.
     */
    private final int actionSponsor = 1;
    private final int actionFavorites = 2;
    private final int actionData = 3;
    private final int actionNearMe = 4;
    private final int actionSettings = 5;
    private final int actionAppInfo = 6;

    /**
     * Carries the delayed adventure download posted by checkStartupState.
     */
    private final Handler uiHandler = new Handler();

    public ActivityStart()
    {
    }

    public static ActivityStart getInstance()
    {
        return instance;
    }

    /**
     * Screens opened from the image buttons carry "start_from_start"; newIntent, used for
     * StartMenu items, does not add it.
     */
    private Intent createIntent(Class<?> cls)
    {
        Intent intent = new Intent(this, cls);
        intent.putExtra("start_from_start", true);
        return intent;
    }

    /**
     * runOnUiThread makes sure downloadAdventures, which shows a dialog fragment, runs on the UI
     * thread whatever thread delivers this runnable.
     */
    private final Runnable downloadAdventuresRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    downloadAdventures();
                }
            });
        }
    };

    private void showMessageDialog(String msg)
    {
        String title = super.getString(R.string.app_name);

        LayoutInflater inflater = super.getLayoutInflater();
        View titleView = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher, title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The blank lines around the message pad it inside the dialog.
        builder.setMessage("\n" + msg + "\n");
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setCustomTitle(titleView);
        builder.show();
    }

    /**
     * Counts the non-forced calls skipped since the register dialog was last shown.
     */
    private int registerClickCount = 0;

    // Unless forced, the dialog is only shown once every eleven calls
    private void showRegisterDialog(boolean force)
    {
        if(!force)
        {
            // Starting from 0, calls 1 to 10 raise the count to 10 and return; call 11 sees 10,
            // resets it to 0 and shows the dialog.
            if(registerClickCount < 10)
            {
                ++registerClickCount;
                return;
            }
            registerClickCount = 0;
        }
        // A new dialog is built each time; its listener forwards registration to
        // onRegisterDismissed.
        RegisterDialog dialog = new RegisterDialog();
        dialog.setListener(new RegisterDialog.RegisterListener()
        {
            @Override
            public void onRegistered()
            {
                ActivityStart.this.onRegisterDismissed();
            }
        });
        dialog.show(super.getFragmentManager(), "Register");
    }

    private Intent newIntent(Class<?> cls)
    {
        return new Intent(this, cls);
    }

    /**
     * Every click first cancels any pending runnable, then dispatches on the code; an unknown code
     * only cancels.
     */
    private void onStartButtonClick(int code)
    {
        cancelPendingRunnable();
        if(code == actionSponsor)
        {
            openSponsor();
        }
        else if(code == actionFavorites)
        {
            openFavorites();
        }
        else if(code == actionData)
        {
            openData();
        }
        else if(code == actionNearMe)
        {
            openNearMe();
        }
        else if(code == actionSettings)
        {
            openSettings();
        }
        else if(code == actionAppInfo)
        {
            openInfo();
        }
    }

    private void openInfo()
    {
        super.startActivity(createIntent(ActivityStartInfo.class));
    }

    private void openFavorites()
    {
        super.startActivity(createIntent(ActivityFavorites.class));
    }

    private void openData()
    {
        super.startActivity(createIntent(ActivityData.class));
    }

    private void openNearMe()
    {
        // Near Me reuses the favorites screen with "is_near" set to true.
        Intent intent = createIntent(ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
    }

    private void openSettings()
    {
        super.startActivity(createIntent(ActivityPreference.class));
    }

    private void openSponsor()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(super.getString(R.string.http_sponsor)));
        super.startActivity(intent);
    }

    private void openAppInfo()
    {
        // This intent comes from AppBase services, not from a class in this package.
        super.startActivity(AppBase.getInstance().getServices().createIntent(this));
    }

    private void openMaps()
    {
        super.startActivity(newIntent(ActivityMap.class));
    }

    private void openPois()
    {
        super.startActivity(newIntent(ActivityPois.class));
    }

    private void openAdventures()
    {
        super.startActivity(newIntent(ActivityAdventures.class));
    }


    /**
     * Downloads the adventures when none are stored or the app version changed,
     * otherwise checks the offline data. Stores the current app version.
     */
    private void checkStartupState()
    {
        int appVersion = AppBase.getAppInfo().getVersionCode();
        if(AppBase.getInstance().supportsRegion())
        {
            long []downloadedAdventures = Preferences.getInstance().getAdventureIds();
            // An empty id array means no adventures are stored yet; either case clears the
            // last-download record before the download.
            if(downloadedAdventures.length <= 0 || appVersion != Preferences.getAppVersion())
            {
                Preferences.getInstance().resetLastDownload();
                // The download is queued 500 ms later instead of running inside onCreate.
                uiHandler.postDelayed(downloadAdventuresRunnable, 500);
            }
            else
            {
                checkOfflineData();
            }
        }
        // Saved after the comparison above so the next start sees no change; it is saved even when
        // regions are unsupported.
        Preferences.saveAppVersion(appVersion);
    }

    private void downloadAdventures()
    {
        // Without network permission nothing happens, and no dialog or orientation lock occurs.
        if(Preferences.getInstance().canUseNetwork())
        {
            File file = StoragePaths.getCacheFile("adventures");
            // An existing cache file is deleted so the download writes a new one; if there is no
            // file, its parent directory is created if missing.
            if(file.exists())
            {
                file.delete();
            }
            else
            {
                if(!file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }
            }

            DownloadType dt = new DownloadType(DownloadType.Type.Adventures, super.getString(R.string.label_downloading_adventures), file.getAbsolutePath(), 0, Locale.getDefault().getLanguage());
            String tag = AppBase.getAppId();

            // The app id is inserted as the tag query value of the server's adventures endpoint.
            dt.url = Shared.AppConfig.getServerUrl() + String.format("/maps/php/get_adventures_by_tag_android.php?tag=%s", tag);

            // The lock stays until onDownloadRequested, onDownloadFailed or onDialogDismissed
            // switches back to sensor orientation.
            Shared.lockOrientation(this);
            DownloadDialog dlg = new DownloadDialog();
            dlg.setDownloadType(dt);
            dlg.show(super.getFragmentManager(), "DownloadAdventures");
        }
    }

    /**
     * Acts only when both a handler and a runnable are set, and clears both so a repeated call
     * does nothing.
     */
    private void cancelPendingRunnable()
    {
        if(this.handler != null && this.pendingRunnable != null)
        {
            this.handler.removeCallbacks(this.pendingRunnable);
            this.handler = null;
            this.pendingRunnable = null;
        }
    }

    /**
     * Shows the register dialog at once (forced), then creates the receiver whose ticks make
     * non-forced calls; the system registration happens in onResume, not here.
     */
    private void registerTimeReceiver()
    {
        this.showRegisterDialog(true);

        this.timeReceiver = new TimeReceiver(new TimeReceiver.OnTimeListener()
        {
            @Override
            public void onTimeTick()
            {
                ActivityStart.this.showRegisterDialog(false);
            }
        });
    }

    private void unregisterTimeReceiver()
    {
        // Any error from unregistering is ignored, and the field is cleared either way.
        if(this.timeReceiver != null)
        {
            try
            {
                super.unregisterReceiver(timeReceiver);
            }
            catch (Exception ex)
            {

            }
            timeReceiver = null;
        }
    }

    private void onRegisterDismissed()
    {
    }

    /**
     * StartMenu callback; ids are menu resource ids, and any pending runnable is cancelled before
     * dispatch.
     */
    @Override
    public void onMenuItemClick(final int id)
    {
        cancelPendingRunnable();
        if(id == R.id.action_adventures)
        {
            openAdventures();
        }
        else if(id == R.id.action_pois)
        {
            openPois();
        }
        else if(id == R.id.action_maps)
        {
            openMaps();
        }
        else if(id == R.id.action_app_info)
        {
            openAppInfo();
        }
    }

    @Override
    public void onDownloadRequested(final DownloadType downloadType)
    {
        Shared.lockSensorOrientation(ActivityStart.this);

        File fileOutput = new File(downloadType.filePath);
        // Only an adventure download whose output file exists and loads is acted on; in every
        // other case only the orientation is restored.
        if(fileOutput.exists())
        {
            if(downloadType.type == DownloadType.Type.Adventures)
            {
                if(AdventureLoader.load(fileOutput) != null)
                {
                    // Starts the main service only after AdventureLoader returns a non-null
                    // result.
                    AppBase.toggleService(AppBase.getInstance().newMainIntent(), true); //start main service
                    // the first run's download is done: the launcher opens the map from now on
                    Preferences.getInstance().setSetupDone(true);
                }
            }
        }
    }

    /**
     * Does nothing while the tile service runs, when downloading is marked stopped, or when the
     * current tile source is not raster. Otherwise, with regions supported, it clears the stopped
     * flag, loads DownloadSettings, and starts the tile service only when those settings are not
     * enabled.
     */
    public void checkOfflineData()
    {
        if(!TileDownloadService.isRunning())
        {
            Preferences prefs = Preferences.getInstance();

            boolean stopped = prefs.isDownloadStopped(false);

            if(!stopped && MapSourceRegistry.getInstance().findSource(Preferences.getTileSource()).getMapType() == Shared.MapType.Raster)
            {
                boolean network = AppBase.getInstance().supportsRegion();
                if(network)
                {
                    prefs.setDownloadIsStopped(false);
                    DownloadSettings.load();
                    if(!DownloadSettings.isEnabled())
                    {
                        if(!TileDownloadService.isRunning())
                        {
                            Intent intent = AppBase.getInstance().newTileDownloadIntent();
                            AppBase.toggleService(intent, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadFailed(String message)
    {
        Shared.lockSensorOrientation(ActivityStart.this);
        showMessageDialog(message);
    }

    @Override
    public void onDialogDismissed()
    {
        Shared.lockSensorOrientation(ActivityStart.this);
    }

    /**
     * TaskQueue.Task contract: this task always reports active, and stop() finishes the activity.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public void stop()
    {
        super.finish();
    }

    /**
     * Back unregisters the receiver, clears the static instance, finishes, leaves TaskQueue and
     * asks AppBase to schedule a cache clear.
     */
    @Override
    public void onBackPressed()
    {
        unregisterTimeReceiver();
        instance = null;
        super.finish();
        TaskQueue.remove(this);
        AppBase.getInstance().scheduleCacheClear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Published before any other setup so getInstance returns this activity from here on.
        ActivityStart.instance = this;
        ActivityMap.stopAdventureStatic();
        super.getActionBar().hide();

        super.setContentView(R.layout.activity_start);


        ViewStub stub = (ViewStub) super.findViewById(R.id.viewStubStart);
        // The stub is inflated before the lookups below. Each button is null-checked, so a layout
        // may leave any of them out.
        stub.inflate();

        View imgSponsor = super.findViewById(R.id.imgSponsor);
        if(imgSponsor != null)
        {
            imgSponsor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionSponsor);
                }
            });
        }
        View imgFavorites = super.findViewById(R.id.imgFavorites);
        if(imgFavorites != null)
        {
            imgFavorites.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionFavorites);
                }
            });
        }
        View imgData = super.findViewById(R.id.imgData);
        if(imgData != null)
        {
            imgData.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionData);
                }
            });
        }
        View imgNearMe = super.findViewById(R.id.imgNearMe);
        if(imgNearMe != null)
        {
            imgNearMe.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionNearMe);
                }
            });
        }
        View imgSettings = super.findViewById(R.id.imgSettings);
        if(imgSettings != null)
        {
            imgSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionSettings);
                }
            });
        }
        View imgAppInfo = super.findViewById(R.id.imgAppInfo);
        if(imgAppInfo != null)
        {
            imgAppInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionAppInfo);
                }
            });
        }

        TextView marqueeSponsor = (TextView)super.findViewById(R.id.marqueeSponsor);
        if(marqueeSponsor != null)
        {
            marqueeSponsor.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A TextView scrolls a marquee only while selected, so it is selected and limited to
            // one line.
            marqueeSponsor.setSelected(true);
            marqueeSponsor.setSingleLine(true);
            marqueeSponsor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onStartButtonClick(actionSponsor);
                }
            });
        }


        StartMenu startMenu = (StartMenu) super.findViewById(R.id.startMenu);
        if(startMenu != null)
        {
            startMenu.setOnStartMenuOnClickListener(this);
        }

        // Runs after all listeners are set; any download is delayed 500 ms by checkStartupState.
        checkStartupState();

        TaskQueue.add(this);

        // The register dialog and its time receiver are used only while self-guided content is not
        // ready.
        if (!AppBase.isSelfGuidedReady())
        {
            registerTimeReceiver();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterTimeReceiver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Any registration error is ignored, including when no receiver was created.
            super.registerReceiver(timeReceiver, TimeReceiver.createIntentFilter());
        }
        catch (Exception ex)
        {
        }

        AppBase.setActivityType(Shared.AppActivityType.Start);
        // Marks this as the current activity type, then lets TaskQueue drop its first inactive
        // task.
        TaskQueue.removeFirstInactive();
    }

}

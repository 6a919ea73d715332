/*
 * Hosts the map and the Tracker that feeds it. onCreate builds the drawer, then the layers (base
 * map first, the app's overlays stacked above it), and only then handles the launching intent,
 * because commands use those layers and the tracker. Commands from other screens arrive as intent
 * extras through onCreate, onNewIntent and successful onActivityResult, and all go through
 * handleCommands, which moves the map, loads data and starts adventures. The Tracker reports
 * fixes, saved tracks and adventures back through the TrackerListener methods, which update the
 * compass, track and marker layers and the status views. A static instance lets other code refresh
 * layers or stop the followed adventure, and the map position is saved in onPause and restored in
 * setupLayers.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.StartupScreen;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.drawer.AppCompatDrawerToggle;
import sollerix.lib.drawer.DrawerController;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.drawer.ItemListSpinnerAdapter;
import sollerix.lib.drawer.ListItem;
import sollerix.lib.drawer.ListItemAdapter;
import sollerix.lib.drawer.NavMenuItem;
import sollerix.lib.drawer.NavSeparatorItem;
import sollerix.lib.drawer.SpinnerItem;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.help.ActivityWhatsNew;
import sollerix.lib.help.AppInfoLauncher;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.ImageItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Waypoint;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.HighlightRouteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackMarkerItem;
import sollerix.lib.maps.layers.TrackMarkerLayer;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.SqliteTileSource;
import sollerix.lib.routing.Route;
import sollerix.lib.selection.SelectionList;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.SatelliteList;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

/**
 * The main map screen. It shows the map at the saved position with the app's layers, takes the
 * commands that other screens send in their intents and results, and reaches every screen through
 * its drawer.
 */
public class ActivityMap extends BaseActivity implements Tracker.TrackerListener {

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers do nothing while it is null.
	 */
	private static ActivityMap instance;

	/**
	 * Request codes for screens whose result may carry commands; onActivityResult does not check
	 * which code came back, only that the result is OK.
	 */
	private static final int requestData = 1001;
	private static final int requestSelectMap = 1003;

	/**
	 * Ids of the drawer entries; onMenu switches on these values, so each must stay unique.
	 */
	private static final int menuAdventures = 1;
	private static final int menuPois = 2;
	private static final int menuFavorites = 3;
	private static final int menuData = 4;
	private static final int menuSelectMap = 5;
	private static final int menuRecord = 6;
	private static final int menuSigns = 7;
	private static final int menuSettings = 8;
	private static final int menuHelp = 9;
	private static final int menuAbout = 10;
	private static final int menuWaypoint = 11;
	private static final int menuSign = 12;
	private static final int menuNearAdventures = 13;
	private static final int menuLegend = 14;

	private MapView mapView;
	private DrawerLayout drawerLayout;
	private ListView sliderMenu;
	private DrawerController drawerHelper;
	/**
	 * Kept so refreshMenu can switch its title between record and stop.
	 */
	private NavMenuItem recordItem;
	private StatusGpsInfo gpsStatus;
	private StatusStatistics statistics;

	/**
	 * Created once in setupLayers and never replaced, except adventureMarkers, which stays null
	 * until the first onAdventureSet and is rebuilt on every call after that.
	 */
	private CompassLayer compassLayer;
	private TrackLayer trackLayer;
	private RouteLayer routeLayer;
	private AdventureLayer adventureLayer;
	private AdventureMarkerLayer2<MarkerItem> adventureMarkers;
	/**
	 * Draws one saved route chosen through showRoute, apart from trackLayer, which holds the live
	 * recording and focused tracks.
	 */
	private TrackLayer routePathLayer;
	private PoiLayer<AdventureMarker> poiLayer;
	private TrackLayer2 savedTracksLayer;
	private HighlightRouteLayer highlightLayer;
	private TrackMarkerLayer<TrackMarkerItem> pointsLayer;
	/**
	 * Created last in setupLayers because it needs compassLayer and trackLayer; many methods use
	 * it without a null check and rely on setupLayers having run.
	 */
	private Tracker tracker;
	/** The base map's layers: a raster layer, or a vector layer with its buildings and labels. */
	private final ArrayList<Layer> baseLayers = new ArrayList<Layer>();

	/**
	 * Set through setDownloadPrompt and acted on in onResume, so the dialog appears once the map
	 * is back in front; showDownloadPrompt clears it.
	 */
	private boolean downloadPrompt;
	/**
	 * Set in onPause so that onResume calls resumeTracking only after a real pause, not on the
	 * first resume that follows onCreate.
	 */
	private boolean paused;

	/**
	 * Preference key that showWhatsNew reads before and after markHelpSeen.
	 */
	private static final String whatsNewKey = "whatsNewVersion";

	//----------------------------------------------------------------------------
	public static ActivityMap getInstance() {
		return instance;
	}

	//----------------------------------------------------------------------------
	// Stops the adventure that the tracker follows; works with no map open too
	//----------------------------------------------------------------------------
	public static void stopAdventureStatic() {
		// Each link is checked because this may be called before onCreate has run or after
		// onDestroy has cleared the instance.
		if (instance != null && instance.tracker != null && instance.tracker.getCurrentAdventure() != null)
			instance.tracker.stopTracking(false);
	}

	//----------------------------------------------------------------------------
	public static void refreshMapStatic() {
		// The reload is posted to the UI thread, so callers on any thread may use this.
		if (instance != null)
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.refreshLayers();
				}
			});
	}

	//----------------------------------------------------------------------------
	public static void refreshAdventuresStatic() {
		// Adventures and the POI overlay are both reloaded by refreshLayers, so this and
		// updatePoiOverlay only forward to refreshMapStatic.
		refreshMapStatic();
	}

	//----------------------------------------------------------------------------
	public static void refreshAdventureRoutes() {
		// Unlike refreshMapStatic this runs on the caller's thread; the route layer is emptied and
		// given a fresh AdventureList.
		if (instance != null && instance.routeLayer != null) {
			instance.routeLayer.clear();
			instance.routeLayer.setAdventures(new AdventureList());
		}
	}

	//----------------------------------------------------------------------------
	// The map theme or its labels changed: the base map is built again
	//----------------------------------------------------------------------------
	public static void refreshMapDirections() {
		if (instance != null)
			instance.loadBaseMap();
	}

	//----------------------------------------------------------------------------
	public static void updatePoiOverlay() {
		refreshMapStatic();
	}

	//----------------------------------------------------------------------------
	public static void showBounds(GeoBoundingBox bounds) {
		// A null or invalid box leaves the map where it is.
		if (instance != null && bounds != null && bounds.isValid())
			instance.moveTo(bounds);
	}

	//----------------------------------------------------------------------------
	public Map getMapView() {
		return mapView.map();
	}

	//----------------------------------------------------------------------------
	public void setDownloadPrompt(boolean value) {
		downloadPrompt = value;
	}

	//----------------------------------------------------------------------------
	// Asked for from the map list: the tiles of the chosen map are downloaded if the user agrees
	//----------------------------------------------------------------------------
	private void showDownloadPrompt() {
		// Cleared first so a later onResume does not show the dialog again.
		downloadPrompt = false;
		View title = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		new AlertDialog.Builder(this)
				.setMessage("\n" + super.getString(R.string.msg_download_tiles, Preferences.getTileSource()) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes starts the tile download service through AppBase; No only closes the
						// dialog.
						AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(title)
				.show();
	}

	//----------------------------------------------------------------------------
	// The screen is pinned (lock task mode)
	//----------------------------------------------------------------------------
	private boolean pinned() {
		// Any lock task state other than none counts, so refreshMenu stops a pin only when one is
		// present.
		return ((ActivityManager) super.getSystemService(ACTIVITY_SERVICE)).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	//----------------------------------------------------------------------------
	// Closes the drawer, the only menu the map keeps open
	//----------------------------------------------------------------------------
	public void hideMenus() {
		if (drawerLayout != null)
			drawerLayout.closeDrawers();
	}

	//----------------------------------------------------------------------------
	// May be called from a background task: the map is changed on the UI thread
	//----------------------------------------------------------------------------
	public void showTrack(final Track track) {
		// Every point goes to the live track layer, then the map fits the box around the track.
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (TrackPoint point : track.getPoints())
					trackLayer.addPoint(point);
				moveTo(GeoBoundingBox.extendWithTrack(null, track));
			}
		});
	}

	//----------------------------------------------------------------------------
	public void openHelp() {
		AppInfoLauncher.openAppInfoForResult(this);
	}

	//----------------------------------------------------------------------------
	public void openAdventures() {
		// getBoundingBox(0) gives the area now shown; its four corners go to ActivityAdventures as
		// separate doubles.
		GeoBoundingBox box = new GeoBoundingBox(mapView.map().getBoundingBox(0));
		Intent intent = new Intent(this, ActivityAdventures.class);
		intent.putExtra("lat_min", box.getMinLatitude());
		intent.putExtra("lon_min", box.getMinLongitude());
		intent.putExtra("lat_max", box.getMaxLatitude());
		intent.putExtra("lon_max", box.getMaxLongitude());
		super.startActivity(intent);
	}

	//----------------------------------------------------------------------------
	public void openPois() {
		super.startActivity(new Intent(this, ActivityPois.class));
	}

	//----------------------------------------------------------------------------
	// Draws the route's points in its colour in place of the one drawn before; null draws none
	//----------------------------------------------------------------------------
	private void showRoute(Route route) {
		// Cleared before the null check, so a null route leaves nothing drawn on this layer.
		routePathLayer.clear();
		if (route == null)
			return;
		// The route's points are loaded before they are read.
		route.loadPoints();
		// All addPoint calls sit between setPaused(true) and setPaused(false), and the colour is
		// set before the first point; keep new additions inside that pair.
		routePathLayer.setPaused(true);
		routePathLayer.setColor(route.getColor());
		for (TrackPoint point : route.getPoints())
			routePathLayer.addPoint(point);
		routePathLayer.setPaused(false);
	}

	//----------------------------------------------------------------------------
	private void moveTo(GeoBoundingBox bounds) {
		// A null box leaves the map unchanged.
		if (bounds == null)
			return;
		Map map = mapView.map();
		MapPosition position = map.getMapPosition();
		// Width and height are floored at 256 pixels, so a view not yet laid out still gives a
		// usable zoom: a 0 by 0 view fits the box into 256 by 256, while a 1080 by 1920 view is
		// used as is.
		position.setByBoundingBox(bounds, Math.max(map.getWidth(), 256), Math.max(map.getHeight(), 256));
		map.setMapPosition(position);
	}

	//----------------------------------------------------------------------------
	// Base map from the chosen tile source; the app's default when none is stored or found.
	// A vector source gets buildings, labels and the theme chosen in settings.
	//----------------------------------------------------------------------------
	private void loadBaseMap() {
		MapSourceRegistry registry = MapSourceRegistry.getInstance();
		MapTileSource source = registry.findSource(Preferences.getTileSource());
		// A stored source that is no longer registered falls back to the app's default.
		if (source == null)
			source = registry.findSource(AppBase.getInstance().getDefaultTileSource());
		Map map = mapView.map();
		// The old base layers are removed and detached before new ones go in, so switching sources
		// never stacks two base maps.
		for (Layer layer : baseLayers) {
			map.layers().remove(layer);
			layer.onDetach();
		}
		baseLayers.clear();
		// A raster source gets a single BitmapTileLayer; any other source is handled as vector. If
		// neither lookup finds a source, baseLayers stays empty and only updateMap runs.
		if (source != null && source.getMapType() == Shared.MapType.Raster)
			baseLayers.add(map.setBaseMap(new BitmapTileLayer(map, source)));
		else if (source != null) {
			VectorTileLayer vectorLayer = map.setBaseMap(vectorSource(source));
			baseLayers.add(vectorLayer);
			baseLayers.add(new BuildingLayer(map, vectorLayer));
			baseLayers.add(new LabelLayer(map, vectorLayer));
			// Buildings and labels are inserted at fixed positions 2 and 3 rather than appended,
			// so on a reload they go under the overlays setupLayers added instead of on top of
			// them.
			map.layers().add(2, baseLayers.get(1));
			map.layers().add(3, baseLayers.get(2));
			// Theme and text scale are read from settings each time, so a reload through
			// refreshMapDirections picks up a changed theme.
			IRenderTheme theme = ThemeLoader.load(Preferences.getInstance().getVectorMapTheme());
			theme.scaleTextSize(Preferences.getInstance().getVectorMapTextScale());
			map.setTheme(theme);
		}
		map.updateMap(true);
	}

	//----------------------------------------------------------------------------
	// Vector tiles: the app's own tile database, or the source's .map file
	//----------------------------------------------------------------------------
	private TileSource vectorSource(MapTileSource source) {
		// VTM sources read a SQLite tile cache named after the app id; every other vector type
		// reads the .map file given by the source's key suffix, with labels in the device
		// language.
		if (source.getMapType() == Shared.MapType.VectorVtm) {
			OSciMap4TileSource tileSource = new OSciMap4TileSource();
			tileSource.setCache(new SqliteTileSource(this, "osm", AppBase.getAppId() + ".map"));
			return tileSource;
		}
		MapFileTileSource tileSource = new MapFileTileSource();
		tileSource.setPreferredLanguage(Locale.getDefault().getLanguage());
		tileSource.setMapFile(source.getKeySuffix());
		return tileSource;
	}

	//----------------------------------------------------------------------------
	private void refreshLayers() {
		// Each overlay reloads its data; the null checks cover calls that arrive before
		// setupLayers has created them.
		if (adventureLayer != null)
			adventureLayer.reload();
		// The adventure markers are reloaded only while the tracker follows an adventure.
		if (adventureMarkers != null && tracker.getCurrentAdventure() != null)
			adventureMarkers.loadAdventure(tracker.getCurrentAdventure());
		if (poiLayer != null)
			poiLayer.loadPois();
		// pointsLayer is reloaded along with savedTracksLayer, since setupLayers creates both
		// together.
		if (savedTracksLayer != null) {
			savedTracksLayer.reload();
			pointsLayer.loadTracks();
		}
		// Forces a redraw so reloaded overlays show without the map being moved.
		mapView.map().updateMap(true);
	}

	//----------------------------------------------------------------------------
	private void setupLayers() {
		// The order of the add calls is the drawing order, bottom first: base map, routes, the
		// visible route, adventures, POIs, highlight, saved tracks, points, live track, and the
		// compass on top.
		Map map = mapView.map();
		loadBaseMap();
		routeLayer = new RouteLayer(map);
		adventureLayer = new AdventureLayer(map);
		trackLayer = new TrackLayer(map);
		// The compass starts in the mode chosen in settings.
		compassLayer = new CompassLayer(this, new Compass(Preferences.getInstance().getCompassMode()));
		map.layers().add(routeLayer);
		// The saved route that is set visible
		routePathLayer = new TrackLayer(map);
		map.layers().add(routePathLayer);
		// A saved route already marked visible is drawn at once.
		showRoute(Route.findVisible());
		map.layers().add(adventureLayer);
		// The POIs of the group shown from the POI list; a tap opens their bubble
		poiLayer = new PoiLayer<AdventureMarker>(mapView, new PoiLayer.PoiListener<AdventureMarker>() {
			@Override
			public boolean onTap(int index, AdventureMarker item) {
				return false;
			}

			@Override
			public boolean onLongPress(int index, AdventureMarker item) {
				return false;
			}
		});
		map.layers().add(poiLayer);
		highlightLayer = new HighlightRouteLayer(map);
		map.layers().add(highlightLayer);
		// The saved tracks and points that are set visible
		savedTracksLayer = new TrackLayer2(map);
		pointsLayer = new TrackMarkerLayer<TrackMarkerItem>(map, new WayPointIcons(this), new TrackMarkerLayer.ItemListener<TrackMarkerItem>() {
			@Override
			public boolean onTap(int index, TrackMarkerItem item) {
				return false;
			}

			@Override
			public boolean onLongPress(int index, TrackMarkerItem item) {
				return false;
			}
		});
		pointsLayer.loadTracks();
		map.layers().add(savedTracksLayer);
		map.layers().add(pointsLayer);
		map.layers().add(trackLayer);
		map.layers().add(compassLayer);
		// Restores the position that onPause saved.
		map.setMapPosition(Preferences.getSavedMapPosition());
		// The tracker comes last, after the layers it draws into, and reports back to this
		// activity as its listener.
		tracker = new Tracker(this, compassLayer, trackLayer);
	}

	//----------------------------------------------------------------------------
	private void setupDrawer() {
		drawerLayout = (DrawerLayout) super.findViewById(R.id.drawer_layout);
		sliderMenu = (ListView) super.findViewById(R.id.list_slidermenu);

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new NavSeparatorItem(R.string.app_name));
		items.add(new NavMenuItem(menuAdventures, R.drawable.ic_launcher, R.string.menu_adventures));
		items.add(new NavMenuItem(menuNearAdventures, R.drawable.ic_launcher, R.string.menu_adventures_near));
		items.add(new NavMenuItem(menuPois, R.drawable.ic_launcher, R.string.menu_pois));
		items.add(new NavMenuItem(menuFavorites, R.drawable.ic_launcher, R.string.menu_favorites));
		items.add(new NavMenuItem(menuData, R.drawable.ic_launcher, R.string.menu_data));
		items.add(new NavMenuItem(menuSelectMap, R.drawable.ic_launcher, R.string.menu_select_map));
		recordItem = new NavMenuItem(menuRecord, R.drawable.ic_launcher, R.string.menu_record);
		items.add(recordItem);
		// The activity type that the next recording uses, with its profile
		SelectionList types = TrackingActivity.buildItems(Preferences.getInstance().getActivityType());
		// The spinner opens on the stored activity type.
		SpinnerItem typeItem = new SpinnerItem(new ItemListSpinnerAdapter(this, types), types.getSelectedPosition());
		typeItem.setSelectionListener(new SpinnerItem.SelectionListener() {
			@Override
			public void onItemChosen(ItemListSpinnerAdapter adapter, int selectedPosition) {
				// The chosen row's item id is turned back into an activity type and saved at once.
				Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.fromCode((int) adapter.getItemId(selectedPosition)));
			}
		});
		items.add(typeItem);
		items.add(new NavMenuItem(menuWaypoint, R.drawable.ic_launcher, R.string.poi_add_poi));
		// Sign entries are shown only when the app info reports that signs are supported.
		if (AppBase.getAppInfo().isSupportsSigns()) {
			items.add(new NavMenuItem(menuSign, R.drawable.ic_launcher, R.string.poi_add_sign));
			items.add(new NavMenuItem(menuSigns, R.drawable.ic_launcher, R.string.menu_signs));
		}
		items.add(new NavMenuItem(menuSettings, R.drawable.ic_launcher, R.string.menu_settings));
		items.add(new NavMenuItem(menuHelp, R.drawable.ic_launcher, R.string.menu_help));
		items.add(new NavMenuItem(menuLegend, R.drawable.ic_launcher, R.string.menu_legend));
		items.add(new NavMenuItem(menuAbout, R.drawable.ic_launcher, R.string.menu_about));
		sliderMenu.setAdapter(new ListItemAdapter(this, items, true));
		sliderMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes before the command runs, so a screen that onMenu opens appears
				// over a closed drawer.
				drawerLayout.closeDrawers();
				onMenu((int) id);
			}
		});

		// API 21 and later use AppCompatDrawerToggle, as ActivityAppInfo does.
		if (Build.VERSION.SDK_INT > 20)
			drawerHelper = new AppCompatDrawerToggle(this, drawerLayout);
		else
			drawerHelper = new DrawerToggle(this, drawerLayout);
		// Both toggle classes must implement DrawerLayout.DrawerListener for this cast to hold.
		drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) drawerHelper);
		// The home button opens the drawer.
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		super.getActionBar().setHomeButtonEnabled(true);
	}

	//----------------------------------------------------------------------------
	// A way point at the current position; PointDialog names it and offers the last icon
	//----------------------------------------------------------------------------
	// The adventures nearest to the position (or the map's centre); the chosen one is shown with its graph
	private void selectNearAdventure() {
		// A recording's last fix is preferred as the reference point for distance.
		TrackPoint here = tracker.getLastPoint();
		if (here == null) {
			MapPosition position = mapView.map().getMapPosition();
			here = new TrackPoint(position.getLatitude(), position.getLongitude());
		}
		SelectAdventureDialog select = new SelectAdventureDialog();
		// The dialog gets every adventure with the reference point; choosing one opens
		// AdventureDetailsDialog and does not start tracking.
		select.setData(new AdventureList(true), here);
		select.setOnAdventureSelectedListener(new SelectAdventureDialog.OnAdventureSelectedListener() {
			@Override
			public void onAdventureSelected(Adventure adventure) {
				AdventureDetailsDialog details = new AdventureDetailsDialog();
				details.setAdventure(adventure, true, true);
				details.show(getFragmentManager(), "AdventureDetails");
			}
		});
		select.show(super.getFragmentManager(), "SelectAdventure");
	}

	// What's new shows once after the app is installed or updated: the version stored when it was
	// last shown changes
	private void showWhatsNew() {
		// 0 is read when nothing is stored yet; ActivityWhatsNew starts only when markHelpSeen
		// changed the stored value between the two reads.
		int seen = Preferences.getInstance().getInt(whatsNewKey, 0);
		AppInfoLauncher.markHelpSeen(this, whatsNewKey);
		if (seen != Preferences.getInstance().getInt(whatsNewKey, 0))
			super.startActivity(new Intent(this, ActivityWhatsNew.class));
	}

	// A new sign at the current position; while recording it belongs to the track being recorded.
	private void addSign() {
		// Nothing happens without a fix, since the sign needs a position.
		if (tracker.getLastPoint() == null)
			return;
		Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_sign_point", tracker.getLastPoint());
		intent.putExtra("args_tracking", tracker.isRecording());
		if (tracker.getCurrentAdventure() != null)
			intent.putExtra("args_adventure_id", tracker.getCurrentAdventure().getTnId());
		super.startActivity(intent);
	}

	private void addWaypoint() {
		// Without a fix no way point is offered.
		if (tracker.getLastPoint() == null)
			return;
		PointDialog dialog = new PointDialog();
		dialog.setPoint(new WayPoint(tracker.getLastPoint()), true);
		dialog.setListener(new PointDialog.Listener() {
			@Override
			public void onSelect(WayPoint point) {
			}

			@Override
			public void onSave(WayPoint point, boolean checked) {
				// Only a save changes what is drawn; the other callbacks leave the map as it is.
				refreshLayers();
			}

			@Override
			public void onDelete(WayPoint point) {
			}

			@Override
			public void onCancel(WayPoint point) {
			}
		});
		dialog.show(super.getSupportFragmentManager(), "Point");
	}

	//----------------------------------------------------------------------------
	private void onMenu(int id) {
		switch (id) {
		case menuAdventures:
			openAdventures();
			break;
		case menuPois:
			openPois();
			break;
		case menuFavorites:
			super.startActivity(new Intent(this, ActivityFavorites.class));
			break;
		case menuData:
			// Both screens return results that onActivityResult passes to handleCommands.
			super.startActivityForResult(new Intent(this, ActivityData.class), requestData);
			break;
		case menuSelectMap:
			super.startActivityForResult(new Intent(this, ActivitySelectMap.class), requestSelectMap);
			break;
		case menuRecord:
			// Stops a running recording or starts a fresh one; refreshMenu then retitles the entry
			// and updates screen pinning.
			if (tracker.isRecording())
				tracker.stopTracking(true);
			else
				tracker.resetAndRestart();
			refreshMenu();
			break;
		case menuWaypoint:
			addWaypoint();
			break;
		case menuNearAdventures:
			selectNearAdventure();
			break;
		case menuSign:
			addSign();
			break;
		case menuSigns:
			super.startActivity(new Intent(this, ActivitySigns.class));
			break;
		case menuSettings:
			super.startActivity(new Intent(this, ActivityPreference.class));
			break;
		case menuHelp:
			AppInfoLauncher.openAppHelp(this);
			break;
		case menuLegend:
			AppInfoLauncher.openLegend(this);
			break;
		case menuAbout:
			super.startActivity(new Intent(this, ActivityAbout.class));
			break;
		default:
			break;
		}
	}

	//----------------------------------------------------------------------------
	// Acts on the commands other screens put into the intent or result
	//----------------------------------------------------------------------------
	private void handleCommands(Intent intent) {
		// Every command below is optional and several may arrive in one intent; they are handled
		// in this fixed order.
		if (intent == null || intent.getExtras() == null)
			return;
		Bundle extras = intent.getExtras();
		// One writable database serves the lookups below and is closed before ADVENTURES_SHOW
		// opens another screen.
		SQLiteDatabase db = Databases.adventuresWritable();

		String file = extras.getString("FILE_OPEN");
		if (file != null)
			importFile(file);

		// The new source is saved first so that loadBaseMap picks it up.
		String mapSource = extras.getString("MAP_SOURCE");
		if (mapSource != null) {
			Preferences.setTileSource(mapSource);
			loadBaseMap();
		}

		if (extras.getBoolean("POINT_CHANGE") || extras.getBoolean("TRACK_CHANGE"))
			refreshLayers();

		// 0 means no adventure was sent; otherwise it is read from the database and the map fits
		// its box.
		long adventureId = extras.getLong("ADVENTURES_SOURCE", 0);
		Adventure adventure = adventureId == 0 ? null : new Adventure(db, adventureId);
		if (adventure != null) {
			moveTo(GeoBoundingBox.extendWithAdventure(null, adventure));
			// The map follows the adventure from the point nearest to the position; onAdventureSet
			// draws it.
			tracker.startAdventure(adventure, -1);
		}

		// ADVENTURES_POI may be a Long, a stored POI id, or a String matched by source id or name
		// inside the adventure just loaded, where the last match wins; ADVENTURES_POI_STRING, when
		// present, overrides both.
		Object poiKey = extras.get("ADVENTURES_POI");
		Poi poi = null;
		if (poiKey instanceof Long)
			poi = new Poi((Long) poiKey);
		else if (poiKey instanceof String && adventure != null)
			for (Waypoint waypoint : adventure.getActivities())
				for (Poi item : waypoint.getPois())
					if (poiKey.equals(item.getSourceId()) || poiKey.equals(item.getName()))
						poi = item;
		if (extras.getString("ADVENTURES_POI_STRING") != null)
			poi = new Poi(extras.getString("ADVENTURES_POI_STRING"));
		if (poi != null) {
			moveTo(GeoBoundingBox.extendWithPoi(null, poi));
			// A POI with an area has it highlighted for a while.
			if (poi.getTags().isLoaded())
				highlightLayer.showRoute(poi.getTags());
		}

		// args_lng is read whenever args_lat is present; the map moves to that single point.
		if (extras.containsKey("args_lat"))
			moveTo(GeoBoundingBox.extendWithPoi(null, new Poi(extras.getDouble("args_lat"), extras.getDouble("args_lng"))));
		// A name opens a small dialog with the given image and text over the map.
		if (extras.containsKey("args_name")) {
			MapPoiDialog dialog = new MapPoiDialog();
			dialog.setContent(extras.getInt("args_img"), extras.getString("args_name"));
			dialog.show(super.getSupportFragmentManager(), "MapPoi");
		}

		// An id of 0 here and for the point and route below means that command is absent.
		long trackId = extras.getLong("TRACK_FOCUS", 0);
		if (trackId != 0) {
			Track track = new Track();
			track.loadById(db, trackId);
			// The track is drawn on the live track layer and the map fits it.
			showTrack(track);
		}

		long pointId = extras.getLong("POINT_FOCUS", 0);
		if (pointId != 0)
			moveTo(GeoBoundingBox.extendWithLatLng(null, new WayPoint(db, pointId)));

		long routeId = extras.getLong("ROUTE_COMMAND", 0);
		if (routeId != 0) {
			Route route = new Route(routeId);
			showRoute(route);
			moveTo(GeoBoundingBox.extendWithRoute(null, route));
		}

		// The box arrives as a string and is parsed; showBounds ignores a result that is null or
		// invalid.
		String boundary = extras.getString("BOUNDARY_COMMAND");
		if (boundary != null)
			showBounds(GeoBoundingBox.fromString(boundary));

		db.close();

		// Runs last, after the map has moved, so ActivityAdventures receives the new visible area.
		if (extras.getBoolean("ADVENTURES_SHOW"))
			openAdventures();
	}

	//----------------------------------------------------------------------------
	private void importFile(String path) {
		// The path is wrapped in an intent as a file URI for ImportDialog; on success the layers
		// reload and the map fits the imported area.
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(path)));
		ImportDialog dlg = new ImportDialog();
		dlg.configure(intent, new ImportDialog.ImportCallback() {
			@Override
			public void onImportFinished(boolean success, GeoBoundingBox coverage) {
				if (success) {
					refreshLayers();
					showBounds(coverage);
				}
			}
		});
		dlg.show(super.getFragmentManager(), "IMPORTDATA");
	}

	//----------------------------------------------------------------------------
	// Tracker.TrackerListener
	//----------------------------------------------------------------------------
	@Override
	public void showMessage(int resId, boolean vibrate, boolean ring, boolean longDuration) {
		// A resId of 0 shows no text and leaves only the optional vibration and sound.
		if (resId != 0)
			Toast.makeText(this, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		// The navigation settings choose whether an alarm vibrates and rings.
		if (vibrate && Preferences.getInstance().isGpsNavigationVibrate())
			((Vibrator) super.getSystemService(VIBRATOR_SERVICE)).vibrate(500);
		if (ring && Preferences.getInstance().isGpsNavigationSound())
			RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
	}

	@Override
	public void onGpsFix(GpsReceiver.GpsFix fix) {
		gpsStatus.setStatusNmea(fix);
	}

	@Override
	public void onSatellites(SatelliteList satellites) {
		gpsStatus.setStatusSatellites(satellites);
	}

	@Override
	public void onAdventureSet(Adventure adventure, Tracker.DirectionEnum direction) {
		// The route layer gets the adventure first; the marker layer is then replaced rather than
		// updated.
		adventureLayer.setAdventure(adventure);
		// Its milestones, start and end flags, POIs and photos over the track, in place of the
		// last adventure's; the layer opens the bubble of a POI or photo tapped.
		Map map = mapView.map();
		map.layers().remove(adventureMarkers);
		adventureMarkers = new AdventureMarkerLayer2<MarkerItem>(mapView, adventure,
				new MarkerSymbol(SvgBitmap.loadIconDrawable("adventures/flag_start", SvgBitmap.ViewType.Medium), MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER),
				new MarkerSymbol(SvgBitmap.loadIconDrawable("adventures/flag_stop", SvgBitmap.ViewType.Medium), MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER),
				new AdventureMarkerLayer2.MarkerTapCallbacks<ImageItem>() {
			@Override
			public boolean onTap(int index, ImageItem item) {
				return false;
			}

			@Override
			public boolean onTap(int index, AdventureMarker item) {
				return false;
			}

			@Override
			public boolean onLongPress(int index, ImageItem item) {
				return false;
			}

			@Override
			public boolean onLongPress(int index, AdventureMarker item) {
				return false;
			}
		});
		// Inserted just above adventureLayer, so markers draw over the adventure's route but under
		// the POIs and tracks added later in setupLayers.
		map.layers().add(map.layers().indexOf(adventureLayer) + 1, adventureMarkers);
	}

	@Override
	public void onTrackSaved(Track track) {
		showTrack(track);
	}

	@Override
	public void onPointAdded(TrackPoint point) {
		trackLayer.addPoint(point);
	}

	@Override
	public void onPointUpdated(TrackPoint point, TrackingData data) {
		// Moves the compass to the point, then updates the GPS status and the statistics with the
		// average speed.
		onPointSet(point);
		gpsStatus.setStatus(point);
		statistics.setStatus(point, data.getAverageSpeed());
	}

	@Override
	public void onDirectionsChanged(TrackingDirections directions) {
	}

	@Override
	public void showTitle(String title) {
		if (super.getActionBar() != null)
			super.getActionBar().setSubtitle(title);
	}

	@Override
	public void onPointSet(TrackPoint point) {
		// A recording may start before the first fix: there is no position yet.
		if (point != null)
			compassLayer.updatePosition(point.getLatitude(), point.getLongitude(), point.getAccuracy());
	}

	@Override
	public void onTrackingStarted(TrackPoint point, TrackingData data) {
		onPointSet(point);
	}

	@Override
	public void refreshMenu() {
		// Before API 23 only the title changes and pinning is skipped.
		recordItem.setTitleRes(tracker.isRecording() ? R.string.menu_record_stop : R.string.menu_record);
		// The settings may pin the screen while a track is recorded.
		if (Build.VERSION.SDK_INT < 23)
			return;
		// Pins while recording with the setting on; once recording stops, unpins only if the
		// screen is pinned.
		if (tracker.isRecording() && Preferences.getInstance().isGpsScreenPin())
			super.startLockTask();
		else if (!tracker.isRecording() && pinned())
			super.stopLockTask();
	}

	//----------------------------------------------------------------------------
	@Override
	protected boolean handlesBack() {
		// Back closes an open drawer and is consumed; otherwise the base class handles it.
		if (drawerLayout.isDrawerOpen(sliderMenu)) {
			drawerLayout.closeDrawers();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the home button first; other items go to the base class.
		return drawerHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's icon in step after rotation and other configuration changes.
		drawerHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; any OK result is treated as commands, whatever its
		// request code.
		if (resultCode == RESULT_OK)
			handleCommands(data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so the static helpers work during the rest of setup.
		instance = this;
		AppBase.getInstance().initialize();
		super.setContentView(R.layout.activity_map);
		mapView = (MapView) super.findViewById(R.id.mapView);
		gpsStatus = (StatusGpsInfo) super.findViewById(R.id.statusGps);
		statistics = (StatusStatistics) super.findViewById(R.id.statusStatistics);
		// Drawer before layers and layers before handleCommands, because commands use the tracker
		// and layers that setupLayers creates.
		setupDrawer();
		setupLayers();
		handleCommands(super.getIntent());
		// The startup panel offers help, adventures and POIs over the map.
		if (savedInstanceState == null && Preferences.getInstance().isShowStartUp())
			super.startService(new Intent(this, StartupScreen.class));
		// Only on a fresh start, not when the activity is recreated with saved state.
		if (savedInstanceState == null)
			showWhatsNew();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after the state is restored, so the toggle matches whether the drawer is open.
		drawerHelper.syncState();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleCommands(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppBase.setForeground(true);
		mapView.onResume();
		// Checked on every resume, so a setting changed on another screen takes effect on return.
		if (Preferences.getInstance().isScreenAlwaysOn())
			super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Tracking resumes only if onPause paused it; the flag is then cleared.
		if (paused)
			tracker.resumeTracking();
		paused = false;
		if (downloadPrompt)
			showDownloadPrompt();
	}

	@Override
	protected void onPause() {
		// Saved before the map view pauses; setupLayers restores it next time.
		Preferences.saveMapPosition(mapView.map().getMapPosition());
		AppBase.setForeground(false);
		mapView.onPause();
		// Tracking is paused with the screen and resumed in onResume.
		tracker.pauseTracking();
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// tracker stays null if setupLayers never ran.
		if (tracker != null)
			tracker.releaseTracker();
		// The static is cleared only while it still points to this activity, since a newer map
		// screen may already have replaced it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
// class ActivityMap
//----------------------------------------------------------------------------------------------------------------------

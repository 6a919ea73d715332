/*
 * Lists points of interest in an expandable list showing live distance and bearing, with name
 * search, sorting, favourites and jumps to the map. onCreate starts GPS, registers with TaskQueue
 * and runs LoadTask, whose result showPois turns into the default adapter. Orientation sensor and
 * location callbacks then update that adapter. A submitted search reaches onNewIntent, runs
 * SearchTask against basePois off the UI thread and swaps in a separate result adapter; an empty
 * query swaps the default adapter back. onPause and onResume stop and restart GPS and sensor
 * listening.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.gps.GpsEventHandler;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adapters.PoiListAdapter;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

public class ActivityPois extends BaseActivity implements TaskQueue.Task, GpsEventHandler, PoiListAdapter.PoiListener {
	private ExpandableListView listView;
	/**
	 * The full loaded list. Searches always filter this, never an earlier search result.
	 */
	private PoiGroups basePois;
	private PoiGroups currentPois;
	private PoiListAdapter defaultAdapter;
	/**
	 * The adapter the list shows right now, either the default one or a search result; child
	 * clicks are resolved against it.
	 */
	private PoiListAdapter activeAdapter;
	private SearchView searchView;
	private MenuItem searchItem;
	private SearchHistory searchHelper;
	private FrameLayout waitView;
	/**
	 * Key under which Preferences stores the last expanded list item for this screen.
	 */
	private String clientId;
	private Pois.SortOrder sortOrder;
	private MenuItem sortNameItem;
	private MenuItem sortDistanceItem;
	private MenuItem sortTypeItem;
	private GpsReceiver locationClient;
	private TrackPoint lastLocation;
	/**
	 * Id of the POI opened in the link screen, kept so that onResume can refresh its favourite
	 * flag; cleared after use.
	 */
	private long lastPoiId;
	/**
	 * Float.MIN_VALUE marks "no heading yet", so the first reading always passes the 5-degree
	 * filter.
	 */
	private float lastHeading = Float.MIN_VALUE;
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
				// The azimuth, rotation around the Z axis (0 <= azimuth < 360).
				case Sensor.TYPE_ORIENTATION:
					try {
						// Only orientation events are handled. Any exception from applying the
						// heading is dropped.
						onHeadingChanged(event.values[0]);
					} catch(Exception ex) { }
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Readings within 5 degrees of the last applied one are skipped: from 100, a reading of 103 is
	 * ignored and 106 is applied. The display rotation index (0 to 3) times 90 is added so
	 * bearings follow a turned screen, and the adapter update is posted to the UI thread.
	 */
	private void onHeadingChanged(float heading) {
		if (lastHeading > Float.MIN_VALUE && Math.abs(lastHeading - heading) < 5) {
			return;
		}
		lastHeading = heading;
		if (defaultAdapter != null) {
			int rotation = super.getWindowManager().getDefaultDisplay().getOrientation() * 90;
			
			super.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultAdapter.setBearingOffset(heading + rotation);
				}});
		}
	}
	
	private void onPoiSelected(int groupPosition, int childPosition) {
		// POIs whose HtmlPoi has a name open the link page; all others go straight to the map.
		// Either way, the tapped position is stored so showPois can reopen it next time.
		Poi poi = (Poi)activeAdapter.getChild(groupPosition, childPosition);
		if (poi != null) {
			HtmlPoi poi2 = new HtmlPoi(poi.getLat(), poi.getLon(), poi.getTnId());
			
			if (poi2 != null && poi2.hasName()) {
				lastPoiId = poi.getId();
				Intent intent = new Intent(this, ActivityLinkPoi.class);
				
				intent.putExtra("poi_id", poi2.getPoiId());
				intent.putExtra("args_lat", poi2.getLat());
				intent.putExtra("args_lng", poi2.getLon());
				super.startActivity(intent);
			} else {
				onPoiLocate(poi);
			}
			Preferences.getInstance().setListItemExpanded(clientId, groupPosition, childPosition);
		}
	}
	
	private void showPois(PoiGroups pois) {
		// Resets both the base and current lists to the loaded data and seeds the new adapter with
		// the last known location and heading. The stored item is re-expanded only when both its
		// group and child index are non-zero.
		basePois = pois;
		currentPois = pois;
		defaultAdapter = new PoiListAdapter(this, currentPois);
		defaultAdapter.setCurrentLocation(lastLocation);
		defaultAdapter.setBearingOffset(lastHeading);
		activeAdapter = defaultAdapter;
		listView.setAdapter(defaultAdapter);
		Point point = Preferences.getInstance().getListItemExpanded(clientId);
		
		if (point.x != 0 && point.y != 0) {
			listView.expandGroup(point.x);
			listView.setSelectedChild(point.x, point.y, true);
		}
		refreshAdapter();
		waitView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sortOrder = Pois.SortOrder.Name;
		// GPS starts before any adapter exists; onLocationChanged ignores fixes until
		// defaultAdapter is set.
		locationClient = new GpsReceiver(this);
		locationClient.startWithInterval(this, 0, 0);
		lastLocation = locationClient.getTrackPoint();
		clientId = AppBase.getInstance().registerClassName(this);
		super.setContentView(R.layout.activity_pois);
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.menu_pois);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		listView = (ExpandableListView)super.findViewById(R.id.list);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				onPoiSelected(groupPosition, childPosition);
				return true;
			}
		});
		waitView = (FrameLayout)super.findViewById(R.id.frameWait);
		searchHelper = new SearchHistory("pois");
		// Registered so the queue can finish this screen through stop(). onDestroy and the map
		// jumps remove it again.
		TaskQueue.add(this);
		new LoadTask(this).execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.pois, menu);
		// App info is shown only in branded builds whose app type id ranks below TopoNavigator.
		menu.findItem(R.id.action_app_info).setVisible(AppBase.isBrandedBuild() && 
				AppBase.getAppInfo().getAppType().getId() < Shared.AppType.TopoNavigator.getId());
		sortNameItem = menu.findItem(R.id.action_sort_name);
		sortDistanceItem = menu.findItem(R.id.action_sort_distance);
		sortTypeItem = menu.findItem(R.id.action_sort_type);
		searchItem = menu.findItem(R.id.action_search);			
		SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
		searchView = (SearchView)searchItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int selectedItem) {
				return true;
			}			
			@Override
			public boolean onSuggestionClick(int selectedItem) {
				// Column 1 of the suggestion cursor holds the query text. Submitting it sends it
				// through the normal search path, and returning false leaves the SearchView its
				// default handling.
				Cursor cursor = (Cursor)searchView.getSuggestionsAdapter().getItem(selectedItem);
				String entry = cursor.getString(1);
				
				searchView.setQuery(entry, true);
				searchView.clearFocus();
				return false;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String value) {
				// Returning false lets the SearchView do its default submit, which sends the
				// search intent that onNewIntent handles.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String value) {
				updateSuggestions(value);
				return true;
			}
		});
		// The close button is looked up by the platform's internal id, so that closing also
		// restores the full list rather than only emptying the text field.
		int searchCloseButtonId = super.getResources().getIdentifier("android:id/search_close_btn", null, null);  
		ImageView closeButton = (ImageView)searchView.findViewById(searchCloseButtonId);  
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSearch();
			}});
		updateSortMenu();
		return true;
	};
	
	private void setSortOrder(Pois.SortOrder sortBy) {
		// Does nothing when the order is unchanged. Only the default adapter is re-sorted; search
		// results keep their order. The menu items may still be null before onCreateOptionsMenu,
		// which updateSortMenu tolerates.
		if (sortOrder != sortBy) {
			sortOrder = sortBy;
			if (defaultAdapter != null) {
				defaultAdapter.sortPois(sortBy);
			}
			updateSortMenu();
		}
	}

	private void showSearchResults(PoiGroups pois) {
		// Search results get their own adapter with every group expanded. defaultAdapter stays
		// untouched, so clearing the search can swap it back without reloading.
		activeAdapter = new PoiListAdapter(this, pois);
		listView.setAdapter(activeAdapter);
		for (int index = 0; index < activeAdapter.getGroupCount(); index++) {
			listView.expandGroup(index);
		}
		refreshAdapter();
		waitView.setVisibility(View.GONE);
	}
	
	/**
	 * Calls loadPois on a background thread and hands the result to showPois on the UI thread
	 * through onPostExecute.
	 */
	private class LoadTask extends AsyncTask<Void, Void, PoiGroups> {
		private ActivityPois owner;
		
		public LoadTask(ActivityPois poiListActivity) {
			owner = poiListActivity;
		}
		
		protected PoiGroups loadPois(Void... params) {
			PoiGroups pois = new PoiGroups();
			
			return pois;
		}
		
		protected void applyPois(PoiGroups pois) {
			owner.showPois(pois);
		}
		
		@Override
		protected PoiGroups doInBackground(Void... params) {
			return loadPois(params);
		}
		
		@Override
		protected void onPostExecute(PoiGroups result) {
			applyPois(result);
		}
	}

	/**
	 * Filters the given base list by name on a background thread, using params[0] as the query,
	 * and shows the result through showSearchResults.
	 */
	private class SearchTask extends AsyncTask<String, Void, PoiGroups> {
		private ActivityPois owner;
		private PoiGroups pois;
		
		public SearchTask(ActivityPois poiListActivity, PoiGroups basePois) {
			owner = poiListActivity;
			pois = basePois;
		}
		
		protected PoiGroups queryPois(String... params) {
			return pois.searchByName(params[0]);
		}
		
		protected void applyResult(PoiGroups pois) {
			owner.showSearchResults(pois);
		}
		
		@Override
		protected PoiGroups doInBackground(String... params) {
			return queryPois(params);
		}
		
		@Override
		protected void onPostExecute(PoiGroups result) {
			applyResult(result);
		}
	}
	
	private void performSearch(String value) {
		// addEntry records the query in the history, and its return value is what gets filtered. A
		// non-empty value also collapses the search field.
		value = searchHelper.addEntry(value);
		if (value.length() > 0) {
			searchItem.collapseActionView();
		}
		filterPois(value);
	}

	private void updateSuggestions(String value) {
		searchView.setSuggestionsAdapter(searchHelper.filter(this, value));
	}
	
	private void updateSortMenu() {
		if (sortNameItem != null) {
			sortNameItem.setChecked(sortOrder == Pois.SortOrder.Name);
		}
		if (sortDistanceItem != null) {
			sortDistanceItem.setChecked(sortOrder == Pois.SortOrder.Distance);
		}
		if (sortTypeItem != null) {
			sortTypeItem.setChecked(sortOrder == Pois.SortOrder.Type);
		}
	}
	
	private void filterPois(String value) {
		// An empty query restores the default adapter at once. Otherwise the wait overlay stays up
		// until SearchTask completes.
		if (value.length() == 0) {
			activeAdapter = defaultAdapter;
			listView.setAdapter(defaultAdapter);
			waitView.setVisibility(View.GONE);
		} else {
			waitView.setVisibility(View.VISIBLE);
			new SearchTask(this, basePois).execute(value);
		}
	}
	
	private void clearSearch() {
		// Passing submit false sends no search intent; performSearch("") restores the full list
		// directly.
		searchView.setQuery("", false);
		performSearch("");
	}

	private boolean openMap() {
		super.startActivity(new Intent(this, ActivityMap.class));
		super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
		return true;
	}
	
	private boolean openAdventures() {
		super.startActivity(new Intent(this, ActivityAdventures.class));
		super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
		return true;
	}
	
	private boolean openAppInfo() {
		super.startActivity(new Intent(this, ActivityAppInfo.class));
		super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
		return true;
	}
	
	@Override
	protected boolean handlesBack() {
		resetState();
		return false;
	}

	private void resetState() {
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = true;
		
		if (itemId == R.id.action_search) {
			// Posted so the query is set after the action view has expanded, which prefills it
			// with the last search.
			searchView.post(new Runnable() {
				@Override
				public void run() {
					String phrase = searchHelper.getLastQuery();

			        // Later set a new query string in the SearchView
					searchView.setQuery(phrase, false);
			    }});
		} else if (itemId == android.R.id.home) {
			resetState();
			result = finishWithResult(0);
		} else if (itemId == R.id.actions_map) {
			openMap();
		} else if (itemId == R.id.action_adventures) {
			openAdventures();
		} else if (itemId == R.id.action_app_info) {
			openAppInfo();
		} else if (itemId == R.id.action_sort_name) {
			setSortOrder(Pois.SortOrder.Name);
		} else if (itemId == R.id.action_sort_distance) {
			setSortOrder(Pois.SortOrder.Distance);
		} else if (itemId == R.id.action_sort_type) {
			setSortOrder(Pois.SortOrder.Type);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search field and leaves the screen only when the field is
		// already closed.
		if (!searchItem.isActionViewExpanded()) {
			super.onBackPressed();
		} else {
			searchItem.collapseActionView();
		}
	}

	@Override
	protected void onDestroy() {
		TaskQueue.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			performSearch(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void stop() {
		super.finish();
	}

	@Override
	public void onPoiLocate(Poi poi) {
		// Hands the POI id to the map as "ADVENTURES_POI", then finishes this screen and removes
		// it from the queue right away rather than waiting for onDestroy.
		if (poi != null) {
			Intent intent = new Intent(this, ActivityMap.class);
			
			intent.putExtra("ADVENTURES_POI", poi.getId());
			super.startActivity(intent);
			super.finish();
			TaskQueue.remove(this);
		}
	}
	
	@Override
	public void onDownloadInfo(String boundary) {
		// Passes the boundary to the map as "BOUNDARY_COMMAND" and closes this screen the same way
		// onPoiLocate does.
		Intent intent = new Intent(this, ActivityMap.class);
		
		intent.putExtra("BOUNDARY_COMMAND", boundary);
		super.startActivity(intent);
		super.finish();
		TaskQueue.remove(this);
	}

	@Override
	protected void onPause() {
		if (locationClient != null) {
			locationClient.stopUpdates();
		}
		
		SensorManager sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorMan.unregisterListener(sensorListener);
		super.onPause();
	}
	
	private void restoreSelection() {
		// Re-reads the favourite flag of the POI opened in the link page, where it may have
		// changed, and pushes it into the default adapter.
		if (lastPoiId != 0) {
			if (defaultAdapter != null) {
				Poi poi = new Poi(lastPoiId);
	
				defaultAdapter.setPoiFavorite(lastPoiId, poi.isFavorite());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (locationClient != null && !locationClient.isRunning()) {
			locationClient.startUpdates(this);
		}
		SensorManager sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorMan.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		restoreSelection();
		// Cleared after use, so a later resume without a new selection does not re-read it.
		lastPoiId = 0;
	}

	@Override
	public void onLocationChanged(GpsSource source, TrackPoint point) {
		// Only the first fix, or a move of at least 25 in distanceTo's units, updates distances
		// and re-sorts. This keeps the list from reshuffling on every fix.
		if (defaultAdapter != null && (lastLocation == null || lastLocation.distanceTo(point) >= 25)) {
			lastLocation = point;
			defaultAdapter.setCurrentLocation(point);
			defaultAdapter.sortPois(sortOrder);
		}
	}

	private void refreshAdapter() {
		// Routes the adapter's favourite, locate and download callbacks back to this activity, so
		// it must run after each adapter swap.
		activeAdapter.setListener(this);
	}
	
	@Override
	public void onProviderDisabled(GpsSource source, String provider) { 
	}

	@Override
	public void onProviderEnabled(GpsSource source, String provider) {
	}

	@Override
	public void onSatellites(SatelliteList satellites) {
	}

	@Override
	public void onStatusChanged(GpsSource source, String provider, int status, Bundle args) {
	}

	@Override
	public void onFavoriteAdded(long poiId) {
		// Sets the favourite flag of the POI row with this _id in the adventures database: 1 here
		// and 0 on removal. The connection is closed afterwards.
		SQLiteDatabase db = Databases.adventuresReadable();
		db.execSQL("update pois set favorite = 1 where _id = " + poiId);
		db.close();
	}	
	@Override
	public void onFavoriteRemoved(long poiId) {
		SQLiteDatabase db = Databases.adventuresReadable();
		db.execSQL("update pois set favorite = 0 where _id = " + poiId);
		db.close();
	}
}

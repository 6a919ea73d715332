/*
 * Lists favorites, or, when the is_near extra is set, items within a radius of the current
 * position. FavoritesAdapter builds the list on a background task. The position comes from the
 * latitude and longitude extras or, failing those, from a GpsReceiver, and while locating an
 * orientation sensor feeds the list a bearing. Tapping an item opens the map focused on it or a
 * detail screen; when the user returns, onResume re-reads the favorite flag of the adventure or
 * poi that was opened. The near-me seek bar maps progress p to a radius of (p+1)*1000 and reloads
 * the list when released.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.gps.GpsEventHandler;
import sollerix.lib.gps.GpsReceiver;
import sollerix.lib.gps.GpsSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adapters.FavoritesAdapter;
import sollerix.lib.maps.data.adapters.ListItem;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;

import android.app.ActionBar;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityFavorites extends BaseActivity implements TaskQueue.Task, GpsEventHandler, FavoritesAdapter.PoiActionListener
{
	/**
	 * Records which kind of detail screen was opened last, so onResume knows which favorite flag
	 * to re-read; None means there is nothing to refresh.
	 */
	private enum SelectionMode
	{
		None,
		Adventure,
		Poi
	}
	
	private boolean nearMe;
		
	private ListView list;
	
	private SeekBar radiusBar;
	private TextView radiusInfo;
	
	private FrameLayout waitFrame;
	private RelativeLayout nearFrame;
	
	private TrackPoint currentPoint;
	private TrackPoint lastPoint;
	
	/**
	 * 2000 matches seek bar progress 1.
	 */
	private int radius = 2000;
	
	private FavoritesAdapter itemAdapter;
	private GpsReceiver locationHelper;
	
	private SelectionMode mode;
	private long selectedId;
	
	/**
	 * True only when no position came with the intent and GPS was started; it gates the
	 * orientation sensor in onResume and onPause.
	 */
	private boolean locating;
	/**
	 * Float.MIN_VALUE means no heading has been applied yet, so the first reading always passes
	 * the change filter.
	 */
	private float lastHeading = Float.MIN_VALUE;
	
	private SensorEventListener sensorListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {}
		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			switch (event.sensor.getType())
			{
			case Sensor.TYPE_ORIENTATION:
				try 
				{
					// values[0] of an orientation event is the azimuth in degrees; any failure
					// while applying it is dropped.
					updateHeading(event.values[0]);
				}
				catch (Exception e) {}
				
				break;
			}
		}
	};

	/**
	 * Headings within 5 degrees of the last applied one are skipped: 90 after 87 is dropped, while
	 * 93 after 87 is applied. 2 after 359 is also applied, because there is no wrap-around. The
	 * display rotation index times 90 is added before the bearing is posted through runOnUiThread.
	 */
	private void updateHeading(final float heading)
	{
		if (lastHeading > Float.MIN_VALUE)
		{
			float delta = lastHeading - heading;
			if (delta < 0.0f)
			{
				delta = -delta;
			}
			
			if (delta < 5.0f)
			{
				return;
			}
		}
		
		lastHeading = heading;
		
		if (itemAdapter != null)
		{
			final int rotation = super.getWindowManager().getDefaultDisplay().getOrientation() * 90;
			
			super.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					itemAdapter.setBearing(heading + rotation);
				}
			});
		}
	}
	
	/**
	 * The adapter is built off the UI thread and installed in onPostExecute. The center point is
	 * passed only in near-me mode, and null otherwise.
	 */
	private class LoadAdapterTask extends AsyncTask<Void, Void, FavoritesAdapter>
	{
		private ActivityFavorites activity;
		
		public LoadAdapterTask(ActivityFavorites activity)
		{
			this.activity = activity;
		}
		
		protected FavoritesAdapter loadAdapter(Void... params) 
		{
			return new FavoritesAdapter(activity, activity.nearMe ? activity.currentPoint : null, activity.radius);
		}
		
		protected void onAdapterLoaded(FavoritesAdapter adapter)
		{
			activity.setItemAdapter(adapter);
		}

		@Override
		protected FavoritesAdapter doInBackground(Void... params) 
		{
			return loadAdapter(params);
		}
		
		@Override
		protected void onPostExecute(FavoritesAdapter result) 
		{
			onAdapterLoaded(result);
		}
	}
	
	/**
	 * ADVENTURES_POI is added only for a non-empty name. The activity then finishes and removes
	 * itself from TaskQueue.
	 */
	private void openAdventures(long adventureId, String poiName)
	{
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_SOURCE", adventureId);
		
		if (poiName != null && poiName.length() > 0)
		{
			intent.putExtra("ADVENTURES_POI", poiName);
		}
		
		super.startActivity(intent);
		super.finish();
		
		TaskQueue.remove(this);
	}
	
	/**
	 * Runs after each load and replaces any earlier adapter. The current point is pushed in again
	 * because onLocationChanged may have moved it during the load, and only now is the wait frame
	 * hidden.
	 */
	private void setItemAdapter(FavoritesAdapter adapter)
	{
		itemAdapter = adapter;
		itemAdapter.setCurrentLocation(currentPoint);
		itemAdapter.setListener(this);
		
		list.setAdapter(itemAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				onItemSelected(arg2);
			}
		});
		
		waitFrame.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The adventure is remembered for refreshSelection on return; onActivityResult matches request
	 * code 1001.
	 */
	private void openAdventure(Adventure adventure)
	{
		mode = SelectionMode.Adventure;
		selectedId = adventure.getTnId();
		
		Intent intent = new Intent(this, ActivityAdventureDetails.class);
		intent.putExtra("adventure_id", selectedId);
		
		super.startActivityForResult(intent, 1001);
	}
	
	private void openRoute(Route route)
	{
		route.setVisible(true);
		
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ROUTE_COMMAND", route.getId());
		
		super.startActivity(intent);
		super.finish();
	}
	
	private void openTrack(Track track)
	{
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("TRACK_FOCUS", track.getId());
		
		super.startActivity(intent);
		super.finish();
	}
	
	private void openPointFocus(WayPoint pti)
	{
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("POINT_FOCUS", pti.getId());
		
		super.startActivity(intent);
		super.finish();
	}
	
	/**
	 * A poi whose HtmlPoi has no name goes straight to the map through onPoiSelected. A named one
	 * opens ActivityLinkPoi and is remembered for refreshSelection.
	 */
	private void openPoi(Poi poi)
	{
		if (poi != null)
		{
			HtmlPoi poi2 = new HtmlPoi(poi.getLat(), poi.getLon(), poi.getTnId());
			
			if (poi2 == null || !poi2.hasName())
			{
				onPoiSelected(poi);
			}
			else
			{
				mode = SelectionMode.Poi;
				selectedId = poi.getId();
				
				Intent intent = new Intent(ActivityFavorites.this, ActivityLinkPoi.class);
				
				intent.putExtra("poi_id", poi2.getPoiId());
				intent.putExtra("args_lat", poi2.getLat());
				intent.putExtra("args_lng", poi2.getLon());
				
				super.startActivity(intent);
			}
		}
	}
	
	private void showRadius(int progress)
	{
		radiusInfo.setText(progress + TrackingData.getDistanceSuffix());
	}
	
	/**
	 * Progress is zero-based: progress 2 gives a radius of 3000 and a label of 3. The list is
	 * hidden behind the wait frame, and a reload starts only when a position is known.
	 */
	private void applyRadius(int progress)
	{
		radius = (progress + 1) * 1000;
		
		showRadius(progress + 1);
		
		waitFrame.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);
		
		if (currentPoint != null)
		{
			(new LoadAdapterTask(this)).execute();
		}
	}
	
	/**
	 * Only items whose isSelectable is false are opened, chosen by the runtime type of their
	 * value. Any other item or value type is ignored.
	 */
	private void onItemSelected(int index)
	{
		ListItem item = (ListItem) itemAdapter.getItem(index);
		if (!item.isSelectable())
		{
			Object value = item.getValue();
			
			if (value instanceof Poi)
			{
				openPoi((Poi) value);
				return;
			}
			else if (value instanceof Track)
			{
				openTrack((Track) value);
				return;
			}
			else if (value instanceof WayPoint)
			{
				openPointFocus((WayPoint) value);
				return;
			}
			else if (value instanceof Adventure)
			{
				openAdventure((Adventure) value);
				return;
			}
			else if (value instanceof Route)
			{
				openRoute((Route) value);
				return;
			}
		}
	}
	
	/**
	 * The corner-to-corner distance of the adventure boundary is divided by 2000, rounded down and
	 * raised by one, with a floor of 5, and then one is taken off. For example, 13400 gives 6.7,
	 * then 7, and returns 6, so the bar reaches radius 7000; 4000 gives 3, raised to 5, and
	 * returns 4. With no boundary it returns -1.
	 */
	private int computeMaxRadius()
	{
		GeoBoundingBox bounds = Preferences.getInstance().getAdventureBoundary();
		if (bounds == null)
		{
			return -1;
		}
		
		int maxRadius = 5;
		double width = (new TrackPoint(bounds.getMaxLatitude(), bounds.getMaxLongitude()).distanceTo(new TrackPoint(bounds.getMinLatitude(), bounds.getMinLongitude()))) / 2000.0d;
		
		double rest = width % 1.0d;
		int constraint = (int) (width - rest) + 1;
		
		if (constraint >= maxRadius)
		{
			maxRadius = constraint;
		}
		
		return maxRadius - 1;
	}
	
	@Override
	public boolean isActive()
	{
		return false;
	}
	
	@Override
	public void stop()
	{
		super.finish();
	}
	
	/**
	 * Re-reads the favorite flag of the adventure or poi opened last and writes it into the
	 * adapter. A zero id or a missing adapter skips the update.
	 */
	public void refreshSelection()
	{
		if (mode != SelectionMode.None)
		{
			if (selectedId != 0 && itemAdapter != null)
			{
				if (mode == SelectionMode.Adventure)
				{
					Adventure adventure = new Adventure(selectedId);
					itemAdapter.setAdventureFavoriteById(selectedId, adventure.getFavorite());
				}
				else if (mode == SelectionMode.Poi)
				{
					Poi poi = new Poi(selectedId);
					itemAdapter.setPoiFavoriteById(selectedId, poi.isFavorite());
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A non-zero ADVENTURES_SOURCE in the details result switches to the map for that
		// adventure.
		if (requestCode == 1001 && resultCode == RESULT_OK)
		{
			if (data != null)
			{
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					long adventureId = bundle.getLong("ADVENTURES_SOURCE", 0);
					if (adventureId != 0)
					{
						openAdventures(adventureId, bundle.getString("ADVENTURES_POI", ""));
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mode = SelectionMode.None;
		
		setContentView(R.layout.activity_favorites);
		
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = super.getIntent();
		if (intent != null)
		{
			nearMe = intent.getBooleanExtra("is_near", false);
			
			// A position counts only when both coordinates are non-zero; otherwise GPS is started
			// below.
			double lat = intent.getDoubleExtra("latitude", 0.0d);
			double lng = intent.getDoubleExtra("longitude", 0.0d);
			
			if (lat != 0.0d && lng != 0.0d)
			{
				currentPoint = new TrackPoint(lat, lng);
			}
		}
		
		// the subtitle depends on the mode read from the intent
		actionBar.setSubtitle(nearMe ? R.string.action_near_me : R.string.action_favorites);
		
		if (currentPoint == null)
		{
			locating = true;
			
			locationHelper = new GpsReceiver(this);
			// Updates start with zero interval and zero distance, and currentPoint is taken at
			// once from getTrackPoint.
			locationHelper.startWithInterval(this, 0, 0.0f);
			
			currentPoint = locationHelper.getTrackPoint();
		}
		
		waitFrame = (FrameLayout) super.findViewById(R.id.frameWait);
		nearFrame = (RelativeLayout) super.findViewById(R.id.frameNear);

		if (nearMe)
		{
			radiusInfo = (TextView) super.findViewById(R.id.txtNearMeInfo);
			radiusInfo.setText((radius / 1000) + TrackingData.getDistanceSuffix());
			
			radiusBar = (SeekBar) super.findViewById(R.id.seekBarNear);
			// The initial progress is radius/1000 - 1, so 2000 shows as progress 1 with a label of
			// 2.
			radiusBar.setMax(computeMaxRadius());
			radiusBar.setProgress((radius / 1000) - 1);
			radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar arg0) 
				{
					applyRadius(arg0.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) 
				{
					// Dragging only updates the label; the radius and the reload are applied when
					// the touch ends.
					showRadius(arg1 + 1);
				}
			});
		}
		else
		{
			nearFrame.setVisibility(View.GONE);
		}

		list = (ListView) super.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				onItemSelected(arg2);
			}
		});
		
		TaskQueue.add(this);
		
		// The list loads at once when isSelfGuidedReady holds and, in near-me mode, a position is
		// known. Otherwise the wait frame is removed.
		if (AppBase.isSelfGuidedReady() && (!nearMe || currentPoint != null))
		{
			(new LoadAdapterTask(this)).execute();
		}
		else
		{
			waitFrame.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		int id = item.getItemId();
		// Home finishes with RESULT_OK and no extras.
		return id == android.R.id.home ? finishWithResult(RESULT_OK) :
			super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected boolean handlesBack()
	{
		return false;
	}

	@Override
	protected void onPause() 
	{
		// GPS and the orientation listener stop while paused, and onResume restarts both.
		if (locationHelper != null)
		{
			locationHelper.stopUpdates();
		}
		
		if (locating)
		{
			SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE); 
			manager.unregisterListener(sensorListener);
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (locationHelper != null && !locationHelper.isRunning())
		{
			locationHelper.startUpdates(this);
		}

		if (locating)
		{
			SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE); 
			manager.registerListener(sensorListener, manager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// mode and selectedId are reset right after the refresh, so a later resume does not repeat
		// it.
		refreshSelection();
		mode = SelectionMode.None;
		selectedId = 0;
	}
	
	@Override
	public void onLocationChanged(GpsSource source, TrackPoint currentPoint) 
	{
		// Before the first adapter is loaded, only a fix with no known point loads it. Moving more
		// than 100 from lastPoint rebuilds the list; a move of 25 or more only updates distances.
		if (itemAdapter != null || (this.currentPoint == null && AppBase.isSelfGuidedReady()))
		{
			// The first fix only records lastPoint and then falls through to the check below.
			if (lastPoint == null)
			{
				lastPoint = currentPoint;
			}
			else if (lastPoint.distanceTo(currentPoint) > 100.0f)
			{
				lastPoint = currentPoint;
				(new LoadAdapterTask(this)).execute();
				
				return;
			}
			
			// !(d < 25) also holds when the distance is NaN. With no adapter yet, the first
			// accepted point starts the load; otherwise only the adapter's reference point moves,
			// for example on a move of 40.
			if (this.currentPoint == null || !(this.currentPoint.distanceTo(currentPoint) < 25.0f))
			{
				this.currentPoint = currentPoint;
				if (itemAdapter == null)
				{
					(new LoadAdapterTask(this)).execute();
				}
				else
				{
					itemAdapter.setCurrentLocation(currentPoint);
				}
			}
		}
	}
	
	@Override
	public void onStatusChanged(GpsSource source, String provider, int status, Bundle extras) {}
	
	@Override
	public void onProviderEnabled(GpsSource source, String provider) {}
	
	@Override
	public void onProviderDisabled(GpsSource source, String provider) {}

	@Override
	public void onSatellites(SatelliteList satellites) {}

	@Override
	public void onPoiSelected(Poi poi) 
	{
		// Opens the map on the poi's id and finishes; a null poi does nothing.
		if (poi != null)
		{
			Intent intent = new Intent(ActivityFavorites.this, ActivityMap.class);
			intent.putExtra("ADVENTURES_POI", poi.getId());
			
			super.startActivity(intent);
			super.finish();
		}
	}
}

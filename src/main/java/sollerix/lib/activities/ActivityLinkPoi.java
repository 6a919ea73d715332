/*
 * Shows a point of interest as an HTML page in a web view, with buttons to open it on the map,
 * toggle it as a favourite, list places near it and choose a route. onCreate wires the buttons and
 * a WebViewClient that sends the photo, poi, gif and panorama link schemes to other activities. It
 * then starts LoadPoiTask: parsePoiInfo resolves the Poi and builds the page in the background,
 * and showPoiInfo displays it on the UI thread. The background step writes poi and poiId, which
 * the click handlers read, so before loading finishes those handlers see null and 0. The activity
 * registers with TaskQueue for its lifetime, and the queue's stop() finishes it.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.Databases;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.help.HelpLoader;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.utils.DialogTitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ActivityLinkPoi extends BaseActivity implements TaskQueue.Task, RouteDialogFragment.RouteCallback {

	private long poiId;
	private Poi poi;
	private ImageView favoriteIcon;
	private TnWebView helpWebView;
	private TextView nameView;
	private ActionBar actionBar;

	/**
	 * html is the complete page handed to the web view; footer is the trailing "<p " block, kept
	 * so a name can be pulled from its link.
	 */
	private class PoiInfo {
		public String html;
		public String footer;
	}

	/**
	 * doInBackground runs parsePoiInfo off the UI thread, and onPostExecute hands the result to
	 * showPoiInfo on the UI thread; a null result leaves the page empty.
	 */
	private class LoadPoiTask extends AsyncTask<Intent, Void, PoiInfo> {
		private ActivityLinkPoi activity;

		public LoadPoiTask(ActivityLinkPoi activity) {
			this.activity = activity;
		}

		protected PoiInfo load(Intent... params) {
			return activity.parsePoiInfo(params[0]);
		}

		protected void show(PoiInfo info) {
			activity.showPoiInfo(info);
		}

		@Override
		protected void onPostExecute(PoiInfo info) {
			show(info);
		}

		@Override
		protected PoiInfo doInBackground(Intent... params) {
			return load(params);
		}
	}

	/**
	 * Two lookup paths: a non-zero "args_id" loads the stored Poi and builds HtmlPoi from its
	 * coordinates and tn id. Otherwise the "poi_id" string and the lat/lng extras are used, and a
	 * Poi is created from the string when it is non-empty. Returns null when HtmlPoi yields no
	 * text.
	 */
	private PoiInfo parsePoiInfo(Intent intent) {
		String html = null;
		this.poiId = intent.getLongExtra("args_id", 0);
		if (this.poiId != 0) {
			this.poi = new Poi(this.poiId);
			html = new HtmlPoi(this.poi.getLat(), this.poi.getLon(), this.poi.getTnId()).getName();
		}
		else {
			String id = intent.getStringExtra("poi_id");
			double lat = intent.getDoubleExtra("args_lat", 0);
			double lng = intent.getDoubleExtra("args_lng", 0);
			html = new HtmlPoi(lat, lng, id).getName();
			if (id != null && id.length() > 0) {
				this.poi = new Poi(id);
				this.poiId = this.poi.getId();
			}
		}

		if (html == null || html.length() == 0)
			return null;

		PoiInfo info = new PoiInfo();

		// Example: "Intro <p class=x>Link</p>" gives the text "Intro", the footer "<p
		// class=x>Link</p>" and the page "Intro<br/><hr/><br/><p class=x>Link</p>". A "<p " at
		// index 0 is not split off.
		int i = html.lastIndexOf("<p ");
		if (i > 0) {
			String text = html.substring(0, i).trim();
			String footer = html.substring(i).trim();
			html = text + "<br/><hr/><br/>" + footer;
			info.footer = footer;
			if (this.poiId == 0)
				parsePoiLink(footer);
		}

		// The body is wrapped in the help_poi.htm asset template, which supplies the page around
		// it.
		String template = HelpLoader.readAsset(getAssets(), "help_poi.htm");
		info.html = HelpLoader.wrapBody(template, html);
		return info;
	}

	private void showPoiInfo(PoiInfo info) {
		if (info == null)
			return;

		// Runs on the UI thread after parsePoiInfo, so poi already holds whatever the background
		// step resolved.
		updateName(this.actionBar, info.footer, this.poi);
		this.helpWebView.loadDataWithBaseURL(null, info.html, "text/html", "utf-8", null);
		updateFavoriteIcon();
	}

	private void openMap(Poi poi) {
		if (poi == null)
			return;

		Intent intent = new Intent(this, ActivityMap.class);
		// An id of 0 means there is no stored row, so the map gets the textual descriptor instead
		// of the id.
		if (poi.getId() == 0)
			intent.putExtra("ADVENTURES_POI_STRING", poi.toKey());
		else
			intent.putExtra("ADVENTURES_POI", poi.getId());

		super.startActivity(intent);
		super.finish();
	}

	private void updateName(ActionBar actionBar, String footer, Poi poi) {
		if (this.poi != null) {
			String name = this.poi.getName();
			if (name != null && name.length() > 0) {
				this.nameView.setText(name);
				return;
			}
		}

		if (footer == null)
			return;

		int i = footer.indexOf("</a>");
		if (i < 0)
			return;

		String text = footer.substring(0, i);
		i = text.lastIndexOf(">");
		if (i < 0) {
			this.nameView.setVisibility(View.GONE);
		}
		else {
			text = text.substring(i + 1).trim();
			this.nameView.setText(text);
		}
	}

	@Override
	protected boolean handlesBack() {
		return false;
	}

	@Override
	protected boolean finishWithResult(int code) {
		super.setResult(code);
		super.finish();
		return true;
	}

	/**
	 * Starts the tile download for the route before the map opens, so the download runs while the
	 * map is shown.
	 */
	private void openRoute(Route route) {
		route.startDownload(this);
		openRouteMap(route);
	}

	/**
	 * The map receives the route id under "ROUTE_COMMAND"; this page finishes, so Back from the
	 * map skips it.
	 */
	private void openRouteMap(Route route) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ROUTE_COMMAND", route.getId());
		super.startActivity(intent);
		super.finish();
	}

	protected void openPoi(String poiId) {
		this.openMap(new Poi(poiId));
	}

	private void openImageViewer(String location) {
		String title = "";
		int i = location.indexOf("?");
		if (i > 0) {
			title = WebClient.urlDecode(location.substring(i + 1));
			location = location.substring(0, i);
		}

		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", location);
		intent.putExtra("image_title", title);
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}

	private void showRoutes() {
		if (this.poi != null) {
			RouteDialogFragment fragment = new RouteDialogFragment();
			fragment.setPoi(this.poi);
			fragment.show(super.getFragmentManager(), "Routes");
		}
	}

	/**
	 * Opens the viewer only when the photo is already cached on disk, using the entry's anchor as
	 * the title; otherwise the click does nothing.
	 */
	protected void openPhoto(String path) {
		CacheEntry entry = new CacheEntry(path);
		File file = new File(entry.getFilePath());
		if (file.exists()) {
			Intent intent = new Intent(this, ActivityImageViewer.class);
			intent.putExtra("image_filename", entry.getFilePath());
			intent.putExtra("image_title", entry.getAnchor());
			intent.putExtra("image_description", "");
			super.startActivity(intent);
		}
	}

	private void openPanorama(String address) {
		Intent intent = new Intent(ActivityLinkPoi.this, ActivityPanorama.class);
		intent.putExtra("image_panorama", address);
		super.startActivity(intent);
	}

	private void parsePoiLink(String html) {
		if (html == null)
			return;

		final String pat = "<a href=\"poi://";

		int i = html.indexOf(pat);
		if (i < 0)
			return;

		html = html.substring(i + pat.length());
		i = html.indexOf(">");
		if (i < 0)
			return;

		html = html.substring(0, i);

		String[] parts = html.split("/");
		if (parts.length < 2)
			return;
		
		this.poi = new Poi(parseCoordinate(parts[1]), parseCoordinate(parts[0]));
		if (this.poi.getId() != 0)
			this.poiId = this.poi.getId();
	}

	/**
	 * Returns 0 for anything Double.parseDouble rejects, including null.
	 */
	private double parseCoordinate(String s) {
		double value = 0;
		try { value = Double.parseDouble(s); } catch (Exception ex) {}
		return value;
	}

	/**
	 * Needs both coordinates non-zero, but still returns true so the menu handler treats the item
	 * as consumed.
	 */
	private boolean openNearMe() {
		if (this.poi != null && this.poi.getLat() != 0 && this.poi.getLon() != 0) {
			Intent intent = new Intent(this, ActivityFavorites.class);
			intent.putExtra("is_near", true);
			intent.putExtra("latitude", this.poi.getLat());
			intent.putExtra("longitude", this.poi.getLon());
			super.startActivity(intent);
		}
		return true;
	}

	private void updateFavoriteIcon() {
		if (this.poi == null || this.favoriteIcon == null)
			return;

		this.favoriteIcon.setImageResource(this.poi.isFavorite() ? R.drawable.ic_start_favorite_on 
																		: R.drawable.ic_start_favorite_off);
	}

	private boolean openPoiMap() {
		this.openMap(this.poi);
		return true;
	}

	/**
	 * Only stored rows (poiId != 0) can be toggled. The new 0/1 flag is written to the pois table,
	 * then the in-memory Poi and the icon are updated to match.
	 */
	private boolean toggleFavorite() {
		if (this.poi != null && this.poiId != 0) {
			String flag = this.poi.isFavorite() ? "0" : "1";
			SQLiteDatabase db = Databases.adventuresWritable();
			db.execSQL("update pois set favorite = " + flag + " where _id = " + this.poiId);
			db.close();
			this.poi.setFavorite(!this.poi.isFavorite());
			updateFavoriteIcon();
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_poi_info);
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

		this.actionBar = super.getActionBar();
		// The action bar is hidden and the layout's own buttons take its place; onMenuItemSelected
		// still maps the same actions.
		this.actionBar.hide();

		this.nameView = (TextView) super.findViewById(R.id.txtName);

		super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPoiMap();
			}
		});
		
		super.findViewById(R.id.imgFavorites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		
		super.findViewById(R.id.imgNearMe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNearMe();
			}
		});
		
		super.findViewById(R.id.imgNavigation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRoutes();
			}
		});

		this.favoriteIcon = (ImageView) super.findViewById(R.id.imgFavoritesInner);

		Intent intent = super.getIntent();
		if (intent != null) {
			// Callers can pass "args_hide_menu" to show the page without the action buttons.
			if (intent.getBooleanExtra("args_hide_menu", false))
				super.findViewById(R.id.frameMenu).setVisibility(View.GONE);

			this.helpWebView = (TnWebView) super.findViewById(R.id.webViewHelp);
			this.helpWebView.getSettings().setDefaultTextEncodingName("utf-8");
			this.helpWebView.setWebChromeClient(new WebChromeClient());
			this.helpWebView.setWebViewClient(new WebViewClient() {
				// Every link is consumed (returns true), so the web view never navigates by
				// itself. Unknown schemes go to ACTION_VIEW, and a failure such as having no
				// handling app is ignored.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("photo://")) {
						openPhoto(url.substring("photo://".length()));
					}
					else if (url.startsWith("poi://")) {
						openPoi(url.substring("poi://".length()));
					}
					else if (url.startsWith("gif://")) {
						openImageViewer(url);
					}
					else if (url.startsWith("panorama://")) {
						openPanorama(url.substring("panorama://".length()));
					}
					else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						catch (Exception e) {}
					}
					return true;
				}
			});

			// The load and the queue registration happen only when an intent exists, so
			// helpWebView is set whenever showPoiInfo runs. TaskQueue.add is undone in onDestroy.
			new LoadPoiTask(this).execute(intent);
			TaskQueue.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		TaskQueue.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.finish();
			// Plays the reverse of the transition used in onCreate.
			super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
			return this.finishWithResult(RESULT_OK);

		if (itemId == R.id.action_favorites_add || itemId == R.id.action_favorites_remove)
			return this.toggleFavorite();

		if (itemId == R.id.actions_poi_show)
			return this.openPoiMap();

		if (itemId == R.id.action_nearme)
			return this.openNearMe();

		return super.onMenuItemSelected(featureId, item);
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
	public void onDismissed() {
	}

	@Override
	public void onRouteReady(Route route) {
		if (route == null) {
			super.showMessageRes(R.string.msg_no_routes);
		}
		else if (AdventureTileDownloadService.isRunning()) {
			openRouteMap(route);
		}
		else {
			View title = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher, 
																							 super.getString(R.string.app_name));
			new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openRoute(route);
						}
					})
					.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openRouteMap(route);
						}
					})
					.setCustomTitle(title)
					.show();
		}
	}
}

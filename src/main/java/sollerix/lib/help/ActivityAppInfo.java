/*
 * Shows a paged help or info screen with a side drawer that lists the page titles. On create, a
 * background task runs setupContent to build a HelpPagerAdapter, either from a local data file or
 * from page names and ids passed in the intent, then showPage on the UI thread attaches it and
 * opens the drawer. Links inside the pages call back into this activity to open adventures,
 * images, points on the map or panoramas. The last viewed page is kept in Preferences so the
 * static help reopens on it. The screen also registers itself with TaskQueue, which can close it
 * through stop().
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.drawer.AppCompatDrawerToggle;
import sollerix.lib.drawer.DrawerController;
import sollerix.lib.drawer.DrawerToggle;
import sollerix.lib.drawer.ListItem;
import sollerix.lib.drawer.ListItemAdapter;
import sollerix.lib.drawer.NavMenuItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.ColorUtils;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityAppInfo extends FragmentActivity implements TaskQueue.Task { 
	@Override
	public void stop() { finish(); }
	@Override
	public boolean isActive() { return false; }
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The drawer rows are built in the same order as the page titles, so the row position
			// is also the pager page index.
			goToPage(position, id);  
		} 
	}
	
    /**
     * Runs setupContent off the UI thread, then hands the chosen start page to showPage on the UI
     * thread, which touches the views.
     */
    private class LoadPageTask extends AsyncTask<Void, Void, Integer> {
    	private ActivityAppInfo owner;
    	
    	public LoadPageTask(ActivityAppInfo owner) {
    		this.owner = owner;
    	}
    	
    	protected Integer loadPageIndex(Void... params) {
    		return owner.setupContent();
    	}

    	protected void applyPageIndex(Integer pageIndex) {
    		owner.showPage(pageIndex);    		
    	}

    	@Override
    	protected Integer doInBackground(Void... params) {
    		return loadPageIndex(params);
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		applyPageIndex(result);
    	}    	
    }
	
	/**
	 * Stays hidden until showPage runs, and is hidden again while the drawer is open.
	 */
	private ImageView toggleImage; 
	/**
	 * Page titles for the drawer list, filled by setupContent; null if no pages were built.
	 */
	private String[] headers;
	private ListItemAdapter navAdapter;
	private ViewPager viewPager;
	private HelpPagerAdapter infoAdapter;
	
	private void showPage(int pageIndex) {
		// This runs after setupContent has set infoAdapter, so the pager and drawer are only wired
		// once the content exists.
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(infoAdapter);		
		viewPager.setCurrentItem(pageIndex);
		
		super.findViewById(R.id.pager).setVisibility(View.VISIBLE);
 		
		toggleImage.setVisibility(View.VISIBLE); 		
		
		// The drawer is set up here rather than in onCreate because it needs the headers that the
		// background load produced.
		setupDrawer(super.getActionBar(), headers);
		
		// Short delay to let the drawer toggle to be ready, then open it.
		Handler handler = new Handler();				
		// Waits 250 ms before opening the drawer; openDrawer is then posted to the UI thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {					
				runOnUiThread(new Runnable() {								
					@Override
					public void run() {
						openDrawer();						
					}
				});					
			}
		}, 250);		
		 
	}
	
	/**
	 * Chooses the page source and returns the start page index; it runs on a background thread.
	 * With no extras, or with "appHelp" true, or with an empty "appInfoHeader" while the app is in
	 * the foreground, it loads the static help file. Otherwise it builds dynamic pages from the
	 * "!!"-separated header and id extras.
	 */
	private int setupContent() {
		int pageIndex = 0;
		
		Bundle extras = this.getIntent().getExtras();
		
		boolean dynamicPages;
		boolean helpCall;
		String index;
		
		if (extras != null) {
			dynamicPages = true;
			
			// "appHelp" picks the user manual rather than the app info file in findHelpFile.
			helpCall = extras.getBoolean("appHelp", false);
			
			if (helpCall) {
				dynamicPages = false;
			}
		
			index = extras.getString("appInfoHeader", "");		
		
			if ((index.length() == 0) && AppBase.isForeground()) {
				dynamicPages = false;
			}
		} else {
			index = "";
			dynamicPages = false;
			helpCall = false;
		}
		 
		if (!dynamicPages) {
			// Returns null if neither the localized nor the English file exists, and then no
			// adapter is created.
			File fileHelp = ActivityAppInfo.findHelpFile(this, helpCall);
			
			if (fileHelp != null) {
				String content = ActivityAppInfo.readFileText(fileHelp);
				
				HelpSectionList listSections = new HelpSectionList(content);			
			
				// If the file has no divHeader sections, infoAdapter stays null and pageIndex
				// stays 0.
				if (listSections.size() > 0) {
					infoAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
							
					infoAdapter.setPages(listSections);		
				
					infoAdapter.setListener(new HelpPagerAdapter.PagerListener() {
						// Handles links inside the pages (Paths closes this screen and asks for the Adventures list).
						@Override
						public void onTabSelected(int pageIndex) { selectPage(pageIndex); }
						@Override
						public void onAdventureSelected(long adventureId) { openAdventure(adventureId); }
						@Override
						public void onPaths() { returnToAdventures(); } 
						@Override
						public void onPhotoSelected(CacheEntry entry) { openImage(entry); }
						@Override
						public void onPoiSelected(Poi poi) { openPoi(poi); }
						@Override
						public void onGif(String url) { openImageUrl(url); }
						@Override
						public void onPage(String page) { openPanorama(page); }						
					});
				
					Preferences prefs = Preferences.getInstance();
				
					// The restored page applies only to static help; dynamic pages always start at
					// 0.
					pageIndex = prefs.getLegendSelectedPage();
				
					headers = infoAdapter.getTitles();
				}
			 }
		} else {
			String lnk = extras.getString("appInfoId", "");
			
        	String sinc = extras.getString("appInfoFolder", "");        	
        	
        	// Makes sure the folder ends with a slash, so "maps" becomes "maps/" before it is
        	// joined to the page ids.
        	if ((sinc.length() > 0) && !sinc.endsWith("/")) {
        		sinc += "/";        			
        	}
			
        	if (index.length() > 0) {
				String[] listDynamic = index.split("!!"); // Split helps array.
				
				headers = listDynamic;
				
				String[] listId = lnk.split("!!");      // Split id array.
			
				// The headers and ids are matched by position. For example, "A!!B" with "1!!2"
				// gives two pages, but "A!!B" with "1" gives no adapter, although headers is still
				// set.
				if (listDynamic.length == listId.length) {
					infoAdapter = new HelpPagerAdapter(super.getSupportFragmentManager(), this);
							
					infoAdapter.setPagesFromNames(listDynamic, listId, sinc);
						
					infoAdapter.setListener(new HelpPagerAdapter.PagerListener() {
						// Handles links inside the pages (Paths closes this screen and asks for the Adventures list).
						@Override
						public void onTabSelected(int pageIndex) { selectPage(pageIndex); }
						@Override
						public void onAdventureSelected(long adventureId) { openAdventure(adventureId); }
						@Override
						public void onPaths() { returnToAdventures(); } 
						@Override
						public void onPhotoSelected(CacheEntry entry) { openImage(entry); }
						@Override
						public void onPoiSelected(Poi poi) { openPoi(poi); }
						@Override
						public void onGif(String url) { openImageUrl(url); }
						@Override
						public void onPage(String url) { openPanorama(url); }					
					});
				}
        	}
		}
		
		return pageIndex;        
		
	}
	
	/**
	 * Only builds the path and never checks that the file exists. For example, with language "de"
	 * and preferLocalized true it gives <infoPath>/<appId>_<info_size>_de.dat; with
	 * preferLocalized false it gives the _en.dat name.
	 */
	public static File findInfoFile(Context context, boolean preferLocalized) {
		String basePath = StoragePaths.getInfoPath();
		
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		
		basePath += AppBase.getAppId() + "_" + context.getString(R.string.info_size);
		
		String helpfile = basePath + "_";		
		
		if (preferLocalized) {
			Locale locale = Locale.getDefault();
			helpfile += locale.getLanguage().toLowerCase(locale); 
		} else {
			helpfile += "en";
		}				
		
		helpfile += ".dat";
		
		File file = new File(helpfile);
		
		return file;		
	}
	
	/**
	 * For example, fileName "user_manual" and language "fr" try basePath/user_manual_fr.dat first.
	 * If that is absent it returns basePath/user_manual_en.dat, which may not exist either.
	 */
	private static File findLocalizedFile(String fileName, String basePath) {    	
    	Locale locale = Locale.getDefault();
    	
    	if (!basePath.endsWith(File.separator)) {
    		basePath += File.separator;
    	}
    	
    	String helpfile = basePath + fileName + "_";
    	
    	String phoneLocale = locale.getLanguage().toLowerCase(locale);
    	
    	helpfile += phoneLocale;
    	
    	helpfile += ".dat";
    	
    	File file = new File(helpfile);    	    
    	
        if (!file.exists()) {
        	// If language was not found, go for English.        	
        	file = new File(basePath + fileName + "_en.dat");        	
        }
        
        return file;    	
    }
	
	public static File findHelpFile(Context context, boolean languageSpecific) {    			
		// When true, it looks for the user manual in app storage; otherwise it looks for the
		// appId_<info_size> file in the info folder.
		String helpfile = languageSpecific ? "user_manual" : (AppBase.getAppId() + "_" + context.getString(R.string.info_size));
		String paths = languageSpecific ? StoragePaths.getAppStoragePath() : StoragePaths.getInfoPath();
		
		File file = ActivityAppInfo.findLocalizedFile(helpfile, paths);

		if (!file.exists()) {
			// The user manual has no second name to try, so it goes straight to the existence
			// check.
			if (!languageSpecific) {
				// Fall back to the info file named after the app id alone.
				helpfile = AppBase.getAppId();
				
				file = ActivityAppInfo.findLocalizedFile(helpfile, StoragePaths.getInfoPath());
			}
			
			if (!file.exists()) {
				return null;
			}
		}
		
        return file;    	
    }
	
	/**
	 * Returns "" when the file is missing, because File.length() is then 0, the array is empty,
	 * and the open failure is caught. The first 4 bytes are a key. Each later byte is XORed with
	 * key byte 0, 1, 2, 3, 0, 1 and so on. For example, a 10-byte file yields 6 content bytes,
	 * using key indexes 0 to 3 and then 0 and 1. The result is decoded as UTF-8.
	 */
	public static String readFileText(File infoFile) {
		byte[] encryptedInfo = null;
		
		try {			
			encryptedInfo = new byte[(int)infoFile.length()];
	       
			DataInputStream stream = new DataInputStream(new FileInputStream(infoFile));
			stream.readFully(encryptedInfo);
			stream.close();
		} catch (Exception e) {	}
		
		String info = "";
		
		if ((encryptedInfo != null) && (encryptedInfo.length != 0)) {				
			// Read info from the encrypted file.
			// The first 4 bytes are the key.			
			byte[] localKey = new byte[4];
			
			for (int k = 0; k < localKey.length; k++) {
				localKey[k] = encryptedInfo[k];
			}			
			
			// The rest is the real info, so cleanup the key from the bytes.
			byte[] cleanedInfo = new byte[encryptedInfo.length - localKey.length];						
			int idx = 0;
			
			for (int bt = 0; bt < cleanedInfo.length; bt++) {
				cleanedInfo[bt] = (byte)(encryptedInfo[bt + localKey.length] ^ localKey[idx++]);
				
				// Wraps the key index so the 4-byte key repeats over the whole content.
				if (idx >= localKey.length) {
					idx = 0;
				}				
			}
    	    
			try {
				info = new String(cleanedInfo, "UTF-8");
			} catch (UnsupportedEncodingException e) {				
				info = "";
			}
		}
		
		return info;		
	}
	
	/**
	 * The id is not used; the drawer is closed before the page switch.
	 */
	private void goToPage(int position, long id) {
		drawerLayout.closeDrawer(mainFrame);				
				
		viewPager.setCurrentItem(position);			
	}
	
	/**
	 * The position is not used. hidden true (the drawer is open) hides the toggle image, and false
	 * shows it.
	 */
	private void setToggleVisible(int position, boolean visible) {
		toggleImage.setVisibility(visible ? View.GONE : View.VISIBLE);		
	}	
    
    private void openAdventure(long adventureId) {
    	// An id of 0 is treated as no adventure and does nothing.
    	if (adventureId != 0) { 
			Intent i = new Intent(this, ActivityAdventureDetails.class);
    	
    		i.putExtra("adventure_id", adventureId);
    	
    		super.startActivity(i);            	
    	}        
    }
    
    private void openImage(CacheEntry entry) {
    	// Opens the viewer only if the cached file is on disk; otherwise the tap is ignored.
    	if (new File(entry.getFilePath()).exists()) {
    		Intent i = new Intent(this, ActivityImageViewer.class);

    		i.putExtra("image_filename", entry.getFilePath());
    		i.putExtra("image_title", entry.getAnchor());
    		i.putExtra("image_description", "");
    	
    		super.startActivity(i);
    	}
    }
    
    private void openPoi(Poi poi) {
    	if (poi != null) {
    		Intent i = new Intent(this, ActivityMap.class);

    		if (poi.getId() == 0) {
    			// Points without an id are passed to the Map by their text key.
    			i.putExtra("ADVENTURES_POI_STRING", poi.toKey());    			
    		} else {
    			i.putExtra("ADVENTURES_POI", poi.getId());        	    			
    		}
    		
    		super.startActivity(i);
    		// Unlike the other openers, this closes the help screen after starting the map, and
    		// saves the current page so it can be restored.
    		super.finish();
    		
    		// Remember the current page for when this screen is opened again.
    		Preferences prefs = Preferences.getInstance();
        	
        	prefs.setLegendSelectedPage(viewPager.getCurrentItem());			
    	}    	
    }
    
    private void openImageUrl(String url) {
    	String title = "";
    	
    	// The text after '?' is the URL-encoded title.
    	int nt = url.indexOf("?");
    	    	    	
    	// The split happens only if the '?' is past index 0. For example, "pic.gif?Title" becomes
    	// the url "pic.gif" and a title taken from "Title" through WebClient.urlDecode.
    	if (nt > 0) {
    		title = url.substring(nt + 1);
    		title = WebClient.urlDecode(title);
    		
    		url = url.substring(0, nt);    		
    	}
    	
    	Intent i = new Intent(this, ActivityImageViewer.class);

		i.putExtra("image_filename", url);
		i.putExtra("image_title", title);
		i.putExtra("image_description", "");
	
		super.startActivity(i);
    }

	private DrawerLayout drawerLayout;
	private FrameLayout mainFrame;
	private ListView sliderMenu;

	/**
	 * Null until showPage runs setupDrawer, which is why onConfigurationChanged, onPostCreate and
	 * onMenuItemSelected check it.
	 */
	private DrawerController drawerHelper;
	
	private void setupDrawer(ActionBar actionBar, String[] helpTitles) {
		 drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		 
		 drawerLayout.setScrimColor(ColorUtils.getContextColor(this, R.color.nav_dim)); 
          
	     mainFrame = (FrameLayout)findViewById(R.id.main_frame);
	      
	     sliderMenu = (ListView) findViewById(R.id.list_slidermenu);
	     
	     // Sets a callback to be invoked when an item in this AdapterView has been clicked.
	     sliderMenu.setOnItemClickListener(new DrawerItemClickListener());		
	     
	     // On API 21 and above it uses the AppCompat-style toggle, and below that the older
	     // DrawerToggle.
	     if (Build.VERSION.SDK_INT > 20) {
	    	 drawerHelper = new AppCompatDrawerToggle(this, drawerLayout);
	     } else {
	    	 drawerHelper = new DrawerToggle(this, drawerLayout);
	     }
	     
	     // Only the toggle event matters here; it keeps the floating toggle image hidden while the
	     // drawer is open.
	     drawerHelper.setListener(new DrawerController.Listener() {		 
	    	@Override
	        public void onMenuItemToggled(int itemId, boolean hidden) {	    		
	    		ActivityAppInfo.this.setToggleVisible(itemId, hidden);
	    	}
			@Override
			public void onMenuItemSelected(int itemId, boolean hidden) {			
			}
	     });
	     
	     drawerHelper.disableTitleSwap();
	     
         // Set the drawer toggle as the DrawerListener             
         drawerLayout.setDrawerListener((DrawerLayout.DrawerListener)drawerHelper);           	
         
         setupNavList(helpTitles);         
	}
	
	private void setupNavList(String[] navMenuTitles) {
		// A null or empty title list leaves the drawer list without an adapter.
		if ((navMenuTitles != null) && (navMenuTitles.length != 0)) {
			ArrayList<ListItem> listMenu = new ArrayList<ListItem>();  	 
			
			for (int menu = 0; menu < navMenuTitles.length; menu++) {	        		
				listMenu.add(new NavMenuItem(menu, navMenuTitles[menu], R.layout.list_item_nav_info));
			} 
	        
			navAdapter = new ListItemAdapter(this.getApplicationContext(), listMenu, true);
			
			sliderMenu.setAdapter(navAdapter);		
		}		
	}

	private void openPanorama(String page) {		
		Intent i = new Intent(this, ActivityPanorama.class);
		
		i.putExtra("image_panorama", page);
		
		super.startActivity(i);		
	}
	
	private void openDrawer() {
		drawerLayout.openDrawer(mainFrame);		
	}
	
	private void toggleDrawer() {			
    	// Used by the Menu key to flip the drawer state.
    	if (drawerLayout.isDrawerOpen(mainFrame))
    	{
    		drawerLayout.closeDrawer(mainFrame);    		
    	}
    	else
    	{
    		drawerLayout.openDrawer(mainFrame);    		    		
    	}
	}
    
    @Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);		
		
		// The null check covers a configuration change that happens before the background load has
		// set up the drawer.
		if (drawerHelper != null) {
			drawerHelper.onConfigurationChanged(configuration);
		}
	}
	
	/**
	 * Returns RESULT_OK with "ADVENTURES_SHOW" set to true so the calling screen can show its
	 * Adventures list, then closes this screen with the back animation.
	 */
	private void returnToAdventures() {
		Intent resultIntent = new Intent();
		
		// Inform parent that Adventures list should be loaded.
		resultIntent.putExtra("ADVENTURES_SHOW", true);
		 
		super.setResult(RESULT_OK, resultIntent);							

		super.finish();
		
		super.overridePendingTransition(R.anim.back_left, R.anim.back_right); 
		
		// Remember the current page for when this screen is opened again.
		Preferences prefs = Preferences.getInstance();
		
    	prefs.setLegendSelectedPage(viewPager.getCurrentItem());			
	}
	
	/**
	 * Any exception, such as the pager not being set up yet, is ignored, and then the page is not
	 * stored.
	 */
	private void selectPage(int pageIndex) {
		// Clicked from a link.
		try {
			viewPager.setCurrentItem(pageIndex);
			
			// Remember the selected page for when this screen is opened again.
			Preferences prefs = Preferences.getInstance();			
			
	    	prefs.setLegendSelectedPage(pageIndex);			    	
		} catch (Exception ex) {}
	}

	 @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);         
        
        // Runs before the layout is set and before the load starts.
        ActivityMap.refreshAdventureRoutes();
        
        super.getActionBar().hide();
                
        super.setContentView(R.layout.activity_app_info);
        
        toggleImage = (ImageView)super.findViewById(R.id.imgToggle);

		toggleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				openDrawer();
			}
		});

		overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
		
		// The content loads asynchronously, so the pager and drawer fields stay null until
		// onPostExecute calls showPage.
		new LoadPageTask(this).execute();
		
		TaskQueue.add(this);
	} 
    
    // Keeps the drawer toggle button in sync with the drawer state.
 	@Override
 	protected void onPostCreate(Bundle savedInstanceState) {
 		super.onPostCreate(savedInstanceState);

 		if (drawerHelper != null) {
 			// Sync the toggle state after onRestoreInstanceState has occurred.
 			drawerHelper.syncState();
 		}
 	}    
	 
    /**
	 * Back closes the drawer if it is open, otherwise this screen; Menu toggles the drawer.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // If the drawer is not set up yet, the exception path still closes the screen. Leaving by
	  // Back resets the stored page to 0, while links that leave the screen save the current page.
	  switch (keyCode)
	  {
	  case KeyEvent.KEYCODE_BACK:
		  try {
			  if (drawerLayout.isDrawerOpen(mainFrame)) {
				  drawerLayout.closeDrawer(mainFrame);				  
			  } else {
				  super.finish();					  	 		
	    		  // Finish this activity slides the screen to the right (same as a "back" button).
				  overridePendingTransition(R.anim.back_left, R.anim.back_right);
				  
				  // Reset the remembered page to the first one.
				  Preferences prefs = Preferences.getInstance();

				  prefs.setLegendSelectedPage(0);
			  }		  
		  }
		  catch (Exception er) {
			  super.finish();					  	 		
			  // Finish this activity slides the screen to the right (same as a "back" button).
			  overridePendingTransition(R.anim.back_left, R.anim.back_right);
			  
			  // Reset the remembered page to the first one.
			  Preferences prefs = Preferences.getInstance();

			  prefs.setLegendSelectedPage(0);
		  }			   
		  return true;
	  case KeyEvent.KEYCODE_MENU:
		  // Before the content has loaded, Menu is consumed but does nothing.
		  if (drawerLayout != null) {
			  toggleDrawer();
		  }
		  return true;
	  default:
		 return super.onKeyDown(keyCode, event); 	    
	  }
	}	
	
	@Override
	protected void onDestroy() {
		TaskQueue.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (drawerHelper != null) {
			// The drawer toggle gets the first chance to handle the action bar item.
			if (drawerHelper.onOptionsItemSelected(item))
				return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
}

/*
 * Shows a "what's new" screen built from app assets. A localized whats_new_<lang>.htm template (or
 * the English one) has {name}, {version} and {li} filled in. The list items and optional error
 * notes come from a matching whats_new_<lang>.txt file. HelpLoader.wrapBody then combines the
 * result with help.htm and loads it into a WebView. Any failure while building the content is
 * ignored, and the close button is still wired.
 */
package sollerix.lib.help;

import sollerix.lib.R;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityWhatsNew extends Activity {
	/**
	 * Holds the lines parsed from the text asset: list entries and error notes.
	 */
	private static class WhatsNewContent {
		public ArrayList<String> items;
		public ArrayList<String> errors;
		
		public WhatsNewContent() {
			items = new ArrayList<String>();
			errors = new ArrayList<String>();
		}
		
		public boolean hasItems() {
			return items.size() > 0;
		}
	}
	
	/**
	 * Returns "" if the asset is missing. Lines are joined with no separator, so "a" and "b" on
	 * two lines become "ab".
	 */
	private String readAsset(AssetManager manager, String fileName) {
		String buffer = "";
		InputStream inputStream = null;
		
		try {
			inputStream = manager.open(fileName);
			
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				
				String receiveString;
			    
			    // Read text line by line and add each line to buffer. 
				while ( (receiveString = reader.readLine()) != null ) { 
					buffer += receiveString; 
				} 
			     				
				reader.close();
			}				
		} catch (IOException e) { }
		 
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) { }
		}
	
		return buffer;
	}
	
	/**
	 * For example, "whats_new" with "de" reads the asset "whats_new_de.htm".
	 */
	private String readLocalizedAsset(AssetManager manager, String fileName, String language) {
		fileName += "_" + language + ".htm";
		
		return readAsset(manager, fileName);		
	}
	
	private void showWhatsNew() {	
        String deviceLanguage = Locale.getDefault().getLanguage();		

        ActionBar actionBar = getActionBar();
                
        actionBar.hide(); 

        setContentView(R.layout.activity_whatsnew);
        
        // Load resources.
        AssetManager manager = getAssets();
        
        Resources resources = getResources();        
        
        // The name is looked up by the resource name "app_name" in this package, not through a
        // compiled R id.
        CharSequence name = resources.getText(resources.getIdentifier("app_name", "string", getPackageName()));        
        
        String version = "";
        
        try {        	
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        
        String help = readAsset(manager, "help.htm"); 
        
        String content = readLocalizedAsset(manager, "whats_new", deviceLanguage);
        
        // An empty localized template falls back to English, and if that is also missing the
        // content becomes "".
        if ((content == null) || (content.equals(""))) {
        	content = readLocalizedAsset(manager, "whats_new", "en");
        }
        
        if ((content == null) || (content.equals(""))) {
        	content = "";
        }
        
        content = content.replace("{name}", name);
        
        content = content.replace("{version}", version);
        
        WhatsNewContent contentInfo = parseWhatsNewFile(manager, "whats_new", deviceLanguage);
        
        // The items fall back to English on their own, so a localized template can be paired with
        // English items.
        if (!contentInfo.hasItems()) {
        	contentInfo = parseWhatsNewFile(manager, "whats_new", "en");
        }
        
        if (contentInfo.hasItems()) {
        	String body = "";
        	
        	for (String li : contentInfo.items) {
        		body += "<li>" + li + "</li>";
        	}
        	
        	content = content.replace("{li}", body);
        	
        	// Errors are appended only with two or more entries: the first is the heading and the
        	// rest are lines. For example, ["Known issues", "X", "Y"] gives a heading plus
        	// "X<br/>Y<br/>".
        	if (contentInfo.errors.size() > 1) {
        		content += "<br/><hr/><h2 class=\"wheader_error\">" +
        					contentInfo.errors.get(0) + "</h2><p class=\"wtext_error\">";
        		
        		for (int i = 1; i < contentInfo.errors.size(); i++) {
        			content += contentInfo.errors.get(i) + "<br/>";        			
        		}
        		
        		content += "</p>"; 
        	}
        }
        
		String htmlString = "";
		
		htmlString = HelpLoader.wrapBody(help, content);
		
		WebView webView = (WebView)findViewById(R.id.webViewHelp);
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
	}
	
	/**
	 * Empty lines are skipped and lines before any marker are ignored. After the list marker,
	 * lines are items; after "error", they are errors.
	 */
	private WhatsNewContent parseWhatsNewFile(AssetManager manager, String fileName, String language) {
		WhatsNewContent content = new WhatsNewContent();
		
		fileName += "_" + language + ".txt";
		
		InputStream inputStream = null;
		
		try {
			int flag = 0;
			
			inputStream = manager.open(fileName);
			
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				
				String line;
			
				// Read text line by line; lines after a "list" marker are items, after an "error" marker errors.
				while ( (line = reader.readLine()) != null ) {
					if (!line.equals("")) {
						// The list marker matches only with a leading U+FEFF byte order mark, as
						// on the first line of a file saved with one. A plain "list" line is
						// treated as an ordinary line.
						if (line.equals("\uFEFFlist")) {
							flag = 1;
						} else if (line.equals("error")) {
							flag = 2;
						} else if (flag == 1) {
							content.items.add(line);
						} else if (flag == 2) {
							content.errors.add(line);
						}	    				
					}
				}
				
				reader.close();
			}				
		} catch (IOException e) { }
		
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) { }
		}
			
		return content;		
	}
	
	/**
	 * Called when the activity is first created. This is where you should do all of your normal static
	 * set up to create views, bind data to lists, and so on. This method is passed a Bundle object
	 * containing the activity's previous state, if that state was captured. Always followed by onStart().
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
		
		try{			
			// If building the content throws, the screen stays as far as it got. The close button
			// lookup after this then depends on setContentView having run.
			showWhatsNew();			
		} catch (Exception ex) {}
		
		Button btnContinue = (Button)findViewById(R.id.btnClose);
		
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}	
}

package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.TnWebView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one HTML help page built by HelpLoader in a web view. Links are handed to other apps
 * through ACTION_VIEW.
 */
public class ActivityHelp extends FragmentActivity {
	private TnWebView webView;
	 
	/**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up to create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by onStart().
     *
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);         
        
        ActivityMap.refreshAdventureRoutes();	 
        
        // "formKey" selects the page HelpLoader builds. A missing key gives "".
        String formType = this.getIntent().getExtras().getString("formKey", "");
        
        String htmlString;        
        
        super.getActionBar().hide();
        
        super.setContentView(R.layout.activity_help);
        
		htmlString = HelpLoader.buildHelpPage(this, formType);
		
		webView = (TnWebView)findViewById(R.id.webViewHelp);
		
		webView.setWebChromeClient(new WebChromeClient());		
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {		    	
		        // Every link goes to whatever activity handles the URL. Returning true keeps the
		        // web view on the help page.
		        Intent intent = new Intent(Intent.ACTION_VIEW,
		                Uri.parse(url));
		        
		        startActivity(intent);
		        
		        return true;        
		 }
		});		

		webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
		
		// Finish this activity slides the screen to the right (same as a "back" button).
		overridePendingTransition(R.anim.fore_right, R.anim.fore_left);		
    } 

	/**
	 * Back closes this screen with a slide animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  switch (keyCode)
	  {
	  case KeyEvent.KEYCODE_BACK:
		  super.finish();
		  // Finish this activity slides the screen to the right (same as a "back" button).
		  overridePendingTransition(R.anim.back_left, R.anim.back_right);		  	    
		  return true;
	  default:
		 return super.onKeyDown(keyCode, event); 	    
	  }
	}	
}

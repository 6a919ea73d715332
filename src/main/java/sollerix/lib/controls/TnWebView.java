/*
 * WebView that is neither focusable nor clickable, and that consumes the back key when it has no
 * page history to return to. Each constructor ends in init, which applies the first two settings.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * Thin Webview wrapper to allow specific features
 */
public class TnWebView extends WebView 
{
	private void init() 
	{
		super.setFocusable(false);
		super.setClickable(false);
	}
	
	public TnWebView(Context context) {
		super(context);
	    this.init();
	}
	
	public TnWebView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.init();
	}
	
	public TnWebView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.init();
	}
	
	@SuppressLint("NewApi")
	public TnWebView (Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
	    super(context, attrs, defStyle, defaultStyle);
	    this.init();
	}
	
	@SuppressWarnings("deprecation")
	public TnWebView (Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
	    super(context, attrs, defStyle, privateBrowsing);
	    this.init();
	}
	
	
	@Override 				
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		// With no history, returning true reports the back key as handled without passing it to
		// WebView. Otherwise, WebView's own key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 		

			if (!super.canGoBack()) {						
				return true;			
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
}

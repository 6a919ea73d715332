/*
 * An AutoCompleteTextView whose filtering ignores the typed text: each constructor sets the
 * threshold to zero, and every filter request passes an empty string, so the list shows whatever
 * rows the adapter already holds.
 */
package sollerix.lib.signs.autocomplete;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteView extends AutoCompleteTextView {

	public AutoCompleteView(Context context) {
		super(context);
		initThreshold(context);
	}

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThreshold(context);
    }

    public AutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThreshold(context);
    }	
	
	@SuppressLint("NewApi") 
	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initThreshold(context);
	}
	
	private void initThreshold(Context context) {
		// Android raises a threshold of zero or less to 1, so suggestions are requested from the
		// first typed character.
		super.setThreshold(0);
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// An empty constraint leaves the adapter's current cursor in place; narrowing by prefix
		// happens earlier, when SearchData builds that cursor.
		super.performFiltering("", keyCode);
	}
}

/*
 * Binds rows of the in-memory cursor built by SearchData to a two-line list item. The searched
 * language goes in the first text view and the other language in the second. The same language
 * choice picks the column that is written into the text box when a row is chosen.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchAdapter extends CursorAdapter {

	private SearchData.SearchType searchType;
	private LayoutInflater inflater;
	private TextView nativeView, englishView;
	
	public SearchAdapter(Context context, Cursor cursor, SearchData.SearchType searchType) {
		super(context, cursor, false);
		this.searchType = searchType;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public String getDisplayText(Cursor cursor) {
		// Throws if the cursor lacks the column; a Native search yields nat_normal, any other type
		// yields en_normal.
		return cursor.getString(cursor.getColumnIndexOrThrow(searchType == SearchData.SearchType.Native ? "nat_normal" : "en_normal"));
	}
	

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Views are looked up again on every bind because the list recycles item views; the two
		// fields only hold the last bound row's views.
		nativeView = (TextView)view.findViewById(R.id.txtA);
		englishView = (TextView)view.findViewById(R.id.txtB);
		// Indexes 0 and 1 rely on SearchData's column order, nat_normal then en_normal; for an
		// English search, the English text lands in txtA and the native text in txtB.
		nativeView.setText(cursor.getString((searchType == SearchData.SearchType.Native ? 0 : 1)));
		englishView.setText(cursor.getString((searchType != SearchData.SearchType.Native ? 0 : 1)));
	}
	
	@Override
	public CharSequence convertToString(Cursor cursor) {
		return getDisplayText(cursor);
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view adds the item to its parent itself.
		View view = inflater.inflate(R.layout.list_item_sign_autocomplete, parent, false);
		nativeView = (TextView)view.findViewById(R.id.txtA);
		englishView = (TextView)view.findViewById(R.id.txtB);
		return view;
	}
}

/*
 * Connects an AutoCompleteView to SearchData. On every text change, it builds a fresh SearchData
 * and sets a new adapter for the current text, then tells the listener through onSearchChanged.
 * Choosing a suggestion reads the row's txtB view, which SearchAdapter fills with the language
 * that was not searched, and passes that text to onItemChosen.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class SearchWatcher implements TextWatcher {

	private SearchData.SearchType searchType;
	private Context context;
	private AutoCompleteView view;
	private SearchData searchData;
	private SearchListener listener;
	
	public interface SearchListener {
		abstract public void onItemChosen(String text);
		abstract public void onSearchChanged();
	}
	
	/**
	 * The constructor installs the item click listener but does not add itself as a text listener;
	 * the caller must register it on the view for searches to run.
	 */
	public SearchWatcher(SearchData.SearchType searchType, Context context, AutoCompleteView view, SearchListener listener) {
		this.searchType = searchType;
		this.context    = context;
		this.view       = view;
		this.listener   = listener;

		// To perform an action when a list item is selected
		this.view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// txtB holds the other language of the pair, so a Native search reports the
				// English text.
				TextView txt = (TextView) view.findViewById(R.id.txtB );
				if (txt != null) { 
					dispatchSelected(txt.getText().toString()); 
				}
			} // eof onItemclick()
		});
		
	}

	private void dispatchSelected(String selectedText) {
		// With a null listener, selections are dropped.
		if (listener != null) listener.onItemChosen(selectedText);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (this.listener != null) listener.onSearchChanged();
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A fresh SearchData each time means no cursor is carried over from the previous
		// keystroke; the view's adapter is replaced on every change.
		searchData = new SearchData();
		view.setAdapter(searchData.search(context, s.toString(), searchType));
	}

	

}

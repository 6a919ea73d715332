/*
 * Shows search history rows from a cursor in a list, one text view per row, with the text from
 * cursor column 1. newView inflates list_item_search and bindView fills its R.id.text view; the
 * textView field only holds the view last looked up.
 */
package sollerix.lib.search;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private TextView textView;

    public SearchAdapter(Context context, Cursor cursor) {
        // false turns off automatic requery of the cursor.
        super(context, cursor, false);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // recycled views are bound without newView, so look the text view up on the given view
        textView = (TextView)view.findViewById(R.id.text);
        textView.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // attachToRoot is false because the list view attaches the row itself.
        View view = inflater.inflate(R.layout.list_item_search, viewGroup, false);
        textView = (TextView)view.findViewById(R.id.text);
        return view;
    }
}

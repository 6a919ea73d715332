/*
 * Feeds a spinner with every sign icon type, one image per row, from the list built by
 * SignIconList. Item ids are the icon enum ids, and positionOfType maps such an id back to a
 * position.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class SignSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private LayoutInflater inflater;
	private SignIconList icons;

	public SignSpinnerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		icons = new SignIconList();
	}

	// falls back to the first position when no icon has the given type
	public int positionOfType(int type) {
		for (int index = 0; index < icons.size(); index++) {
			if (icons.get(index).getIconEnum().getId() == type) {
				return index;
			}
		}
		return 0;
	}

	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the enum id, the same value positionOfType searches for.
		return icons.get(position).getIconEnum().getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SignIcon item = icons.get(position);
		View view;

		// Recycled views are reused as they are, and only the image is reset. The dropdown relies
		// on BaseAdapter's default, which calls getView.
		if (convertView == null) {
			view = inflater.inflate(R.layout.combo_item_sign, null);
		} else {
			view = convertView;
		}

		ImageView imgSignType = (ImageView) view
				.findViewById(R.id.imgSignType);
		imgSignType.setImageResource(item.getIconEnum().getDrawableRes());

		return view;

	}
}

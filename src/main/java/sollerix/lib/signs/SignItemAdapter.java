/*
 * Shows a sign's SignItemList in a drag-sortable list, one row per item with its national name, a
 * tinted direction icon and a delete button. The adapter edits the shared list in place. A drop
 * moves an item by removing it at the old index and inserting it at the new one. A delete, whether
 * from the row button after a yes/no dialog or from the list's remove gesture, removes the item
 * and passes it to OnItemRemovedListener. Moves and insertions also call OnChangedListener, while
 * addItem and deletions only refresh the list.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignItemAdapter extends BaseAdapter implements DragSortListView.DragSortListener {

	public interface OnItemRemovedListener {
		void onItemRemoved(SignItem item);
	}

	public interface OnChangedListener {
		void onChanged();
	}

	private class ViewHolder {
		TextView nameView;
		ImageView deleteView;
		ImageView directionView;
		/**
		 * The position the row was built for, compared when a view is recycled.
		 */
		int position;
	}

	private LayoutInflater inflater;
	private SignItemList items;
	private Resources resources;
	private Activity activity;
	private OnChangedListener changeListener;
	private OnItemRemovedListener itemRemovedListener;
	/**
	 * The theme colour darkened by a factor of 0.7, used as the multiply colour of the direction
	 * icon filter.
	 */
	private int tintColor;

	public SignItemAdapter(Activity activity, SignItemList items) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
		this.resources = activity.getResources();
		int color = ColorUtils.getContextColor(activity,
				R.color.appthemelight_color);
		tintColor = ColorUtils.darken(color, 0.7f);
	}

	private void refresh() {
		super.notifyDataSetChanged();
		fireChanged();
	}

	private void fireChanged() {
		if (changeListener != null) {
			changeListener.onChanged();
		}
	}

	/**
	 * Confirmation dialog titled with the app icon and name; only the yes button removes the item,
	 * and no just dismisses it.
	 */
	private void confirmDelete(final SignItem item) {

		View customTitle = DialogTitles.inflateTitle(
				activity.getLayoutInflater(), R.drawable.ic_launcher,
				activity.getString(R.string.app_name));

		new AlertDialog.Builder(activity)
				.setMessage(
						"\n" + activity.getString(R.string.sign_delete_msg)
								+ "\n")
				.setPositiveButton(R.string.label_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeItem(item);
							}
						}).setNegativeButton(R.string.label_no, null)
				.setCustomTitle(customTitle).show();

	}

	/**
	 * Removes by object rather than index, so the item captured by the dialog is the one taken
	 * out; the removal listener receives that item.
	 */
	private void removeItem(SignItem item) {
		items.remove(item);
		super.notifyDataSetChanged();

		if (itemRemovedListener != null) {
			itemRemovedListener.onItemRemoved(item);
		}
	}

	@Override
	public void drag(int arg0, int arg1) {
	}

	/**
	 * For example, drop(0, 2) on [A, B, C, D] removes A to give [B, C, D], then inserts at 2 to
	 * give [B, C, A, D]; the target index applies to the shortened list. removeAt, insertAt and
	 * the final refresh each call the change listener.
	 */
	@Override
	public void drop(int from, int to) {
		SignItem item = (SignItem) getItem(from);
		removeAt(from);
		insertAt(to, item);
		refresh();
	}

	@Override
	public void remove(int which) {
		removeItem(items.get(which));
	}

	/**
	 * position may equal the size, which appends; a larger index makes ArrayList.add throw.
	 */
	public void insertAt(int position, SignItem item) {
		items.add(position, item);
		refresh();
	}

	public void addItem(SignItem item) {

		items.add(item);
		super.notifyDataSetChanged();

	}

	public void setChangeListener(OnChangedListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setRemoveListener(OnItemRemovedListener removeListener) {
		this.itemRemovedListener = removeListener;
	}

	/**
	 * Positions outside the list are ignored without any refresh or callback.
	 */
	public void removeAt(int position) {
		if (items != null && position >= 0 && position < items.size()) {
			items.remove(position);
			refresh();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final SignItem item = items.get(position);
		ViewHolder holder = null;

		// A recycled view is kept only if its holder was made for the same position; otherwise a
		// fresh row is inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (holder == null || holder.position != position)
				convertView = null;
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sign_item_drag,
					null);

			holder = new ViewHolder();
			holder.position = position;
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);

			holder.deleteView = (ImageView) convertView
					.findViewById(R.id.imgDelete);

			holder.directionView = (ImageView) convertView
					.findViewById(R.id.imgDirection);
		}

		// The delete listener is bound on every render to the item now at that position.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(item);
			}
		});

		holder.nameView.setText(item.getNameNat());

		// draw direction icon
		Bitmap bmp = BitmapFactory.decodeResource(resources, item.getDirection()
				.getIconRes());
		// The target is one pixel smaller in each dimension, so drawing the source at the origin
		// crops its last column and row.
		Bitmap out = Bitmap.createBitmap(bmp.getWidth() - 1,
				bmp.getHeight() - 1, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// The filter multiplies each colour channel by tintColor and adds the colour value 1.
		paint.setColorFilter(new LightingColorFilter(tintColor, 1));
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bmp, 0, 0, paint);
		holder.directionView.setImageBitmap(out);
		holder.directionView.setVisibility(View.VISIBLE);

		return convertView;

	}
}

/*
 * Lists signs by national name, each row with a delete icon. The adapter deletes nothing itself: a
 * tap passes the sign's id to OnDeleteListener, and any removal from the list is left to that
 * listener.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignListAdapter extends BaseAdapter {

	public static interface OnDeleteListener {
		void onDelete(long signId);
	}

	/**
	 * id is the sign id the row was built for; a recycled row is reused only for the same sign.
	 */
	private class ViewHolder {
		long id;
		TextView nameView;
		ImageView deleteView;
	}

	private OnDeleteListener listener;
	private LayoutInflater inflater;
	private SignList signs;

	public SignListAdapter(Context context, SignList signs) {
		this.inflater = LayoutInflater.from(context);
		this.signs = signs;
	}

	/**
	 * Does nothing while no listener is set.
	 */
	private void notifyDelete(long signId) {
		if (listener != null) {
			listener.onDelete(signId);
		}
	}

	public void setListener(OnDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return signs.size();
	}

	@Override
	public Object getItem(int position) {
		return signs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the sign ids, the same value the row holder compares.
		return signs.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Sign sign = signs.get(position);
		ViewHolder holder = null;

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (holder.id != sign.getId())
				convertView = null;
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sign_item, null);

			holder = new ViewHolder();
			holder.id = sign.getId();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.deleteView = (ImageView) convertView
					.findViewById(R.id.imgDelete);

			convertView.setTag(holder);

		}

		holder.nameView.setText(sign.getNameNat());
		// Bound on each render so that the tap reports the sign shown at that moment.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyDelete(sign.getId());
			}
		});

		return convertView;
	}
}

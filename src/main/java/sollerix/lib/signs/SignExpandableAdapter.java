/*
 * Backs an expandable list in which each group is a container from the shared SignContainerList
 * and each child is a SignEntry, drawn with a name, a count label, a show/hide icon and a check
 * icon. Tapping the show or check icon of one child flips that flag in the signs table for every
 * row matching the entry's container key. It then mirrors the flag on the entry, refreshes the
 * list and tells the OnChangeListener. The bulk methods (select, deselect, invert, show, hide,
 * toggle) change only the in-memory entries and refresh. The visibility methods and queries skip
 * containers of type Alone.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.Databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Callbacks fired after a single child's visibility or selection flag has been toggled and
	 * written to the database; the bulk methods never fire them.
	 */
	public interface OnChangeListener {
		void onVisibilityChanged();
		void onSelectionChanged();
	}
	
	/**
	 * Views cached on a group row through its tag; id holds the container type id, so a recycled
	 * row is reused only for a group of the same type.
	 */
	private class GroupHolder {
		public TextView nameView;
		public ImageView expandView;
		public long id;
	}

	/**
	 * Views cached on a child row through its tag; id is the entry id, which decides whether a
	 * recycled row can be rebound.
	 */
	private class ChildHolder {
		public TextView nameView;
		public TextView countView;
		public ImageView showView;
		public ImageView checkedView;
		public long id;
	}

	private Context context;
	private LayoutInflater inflater;
	private SignContainerList containers;
	private OnChangeListener listener;
	/**
	 * Both labels are loaded once. countOneLabel is shown as is for a count of exactly one, and
	 * countManyLabel is a format pattern filled with the count in every other case, zero included.
	 */
	private String countOneLabel;
	private String countManyLabel;

	public SignExpandableAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.containers = new SignContainerList();
		this.countOneLabel = context.getString(R.string.label_signs_count_one);
		this.countManyLabel = context
				.getString(R.string.label_signs_count_many);
	}

	/**
	 * The new value is the negation of the current in-memory flag, written as 1 or 0 to every
	 * signs row of the entry's adventure or its track; any other type matches rows with both
	 * adv_id and track_id zero. The handle is opened and closed per call, and the entry changes
	 * only after execSQL returns, so an update that throws leaves it as it was.
	 */
	private void setItemVisible(SignEntry entry) {

		boolean flagVisible = !entry.isVisible();
		int flagInt = (flagVisible) ? 1 : 0;

		String sql = "update signs set visible = " + flagInt + " where ";

		if (entry.getType() == SignContainer.ContainerType.Adventure) {
			sql += "adv_id = " + entry.getId();

		} else if (entry.getType() == SignContainer.ContainerType.Track) {
			sql += "track_id = " + entry.getId();

		} else {
			sql += "adv_id = 0 and track_id = 0";
		}

		SQLiteDatabase db = Databases.signsWritable();
		db.execSQL(sql);
		db.close();

		entry.setVisible(flagVisible);

		notifyDataSetChanged();
		if (listener != null) {
			listener.onVisibilityChanged();
		}

	}

	/**
	 * Same steps as setItemVisible, on the selected column: for example, an unselected Adventure
	 * entry with id 7 produces "update signs set selected = 1 where adv_id = 7".
	 */
	private void setItemSelected(SignEntry entry) {

		boolean flagSelected = !entry.isSelected();
		int flagInt = (flagSelected) ? 1 : 0;

		String sql = "update signs set selected = " + flagInt + " where ";

		if (entry.getType() == SignContainer.ContainerType.Adventure) {
			sql += "adv_id = " + entry.getId();

		} else if (entry.getType() == SignContainer.ContainerType.Track) {
			sql += "track_id = " + entry.getId();

		} else {
			sql += "adv_id = 0 and track_id = 0";
		}

		SQLiteDatabase db = Databases.signsWritable();
		db.execSQL(sql);
		db.close();

		entry.setSelected(flagSelected);
	
		notifyDataSetChanged();
		
		if (listener != null) {
			listener.onSelectionChanged();
		}

	}

	public SignContainerList getContainers() {
		return containers;
	}

	public void setListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Scans every entry of every container, Alone ones included; an empty list yields true.
	 */
	public boolean allSelected() {

		for (SignContainer container : containers) {
			for (SignEntry item : container.getItems()) {
				if (!item.isSelected()) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Mirror of allSelected; also true when there are no entries at all.
	 */
	public boolean noneSelected() {

		for (SignContainer container : containers) {
			for (SignEntry item : container.getItems()) {
				if (item.isSelected()) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Alone containers are skipped; true when every other entry is visible or no such entry
	 * exists.
	 */
	public boolean allVisible() {

		for (SignContainer container : containers) {
			if (container.getType() != SignContainer.ContainerType.Alone) {
				for (SignEntry item : container.getItems()) {
					if (!item.isVisible()) {
						return false;
					}
				}
			}
		}
		return true;

	}

	public boolean noneVisible() {

		for (SignContainer container : containers) {
			if (container.getType() != SignContainer.ContainerType.Alone) {
				for (SignEntry item : container.getItems()) {
					if (item.isVisible()) {
						return false;
					}
				}
			}
		}
		return true;

	}

	/**
	 * Only the in-memory flags change: nothing is written to the signs table and the listener is
	 * not called.
	 */
	public void selectAll() {
		for (SignContainer container : containers) {
			for (SignEntry item : container.getItems()) {
				item.setSelected(true);
			}
		}
		super.notifyDataSetChanged();
	}

	public void deselectAll() {
		for (SignContainer container : containers) {
			for (SignEntry item : container.getItems()) {
				item.setSelected(false);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPos, int childPos) {
		return containers.get(groupPos).get(childPos);
	}

	@Override
	public long getChildId(int arg0, int childPos) {
		return containers.get(arg0).get(childPos).getId();
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLast,
			View convertView, ViewGroup parent) {

		final SignEntry entry = containers.get(groupPos).get(childPos);
		ChildHolder holder = null;

		// A recycled row is kept only if its holder was built for the same entry id; any other row
		// is dropped and a new one inflated below.
		if (convertView != null) {
			holder = (ChildHolder) convertView.getTag();
			if (holder == null || holder.id != entry.getId())
				convertView = null;
		}

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.list_item_sign_inner, null);

			holder = new ChildHolder();
			holder.id = entry.getId();

			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.countView = (TextView) convertView
					.findViewById(R.id.txtCount);
			holder.showView = (ImageView) convertView
					.findViewById(R.id.imgView);
			holder.checkedView = (ImageView) convertView
					.findViewById(R.id.imgChecked);

			convertView.setTag(holder);

		}

		holder.nameView.setText(entry.getName());

		int count = entry.getCount();
		// For example, a count of 1 shows countOneLabel, while 3 shows countManyLabel formatted
		// with 3.
		if (count == 1) {
			holder.countView.setText(countOneLabel);
		} else {
			holder.countView.setText(String.format(countManyLabel, count));
		}

		holder.showView
				.setImageResource((entry.isVisible()) ? R.drawable.ic_btn_show
						: R.drawable.ic_btn_hide);
		holder.checkedView
				.setImageResource((entry.isSelected()) ? R.drawable.ic_btn_check_on
						: R.drawable.ic_btn_check_off);

		// Entries of type Alone get no visibility control, but the check icon below is bound for
		// every entry.
		if (entry.getType() == SignContainer.ContainerType.Alone) {
			holder.showView.setVisibility(View.GONE);
		} else {
			// Listeners are reattached on each bind so that the click acts on the entry shown at
			// that moment.
			holder.showView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setItemVisible(entry);
				}
			});
		}

		holder.checkedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setItemSelected(entry);
			}
		});

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPos) {
		return containers.get(groupPos).size();
	}

	@Override
	public Object getGroup(int groupPos) {
		return containers.get(groupPos);
	}

	@Override
	public int getGroupCount() {
		return containers.size();
	}

	@Override
	public long getGroupId(int groupPos) {
		// The group id is the container type's id, the same value the group holder is keyed on.
		return containers.get(groupPos).getType().getId();
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {

		SignContainer container = containers.get(groupPos);
		GroupHolder holder = null;

		if (convertView != null) {
			holder = (GroupHolder) convertView.getTag();
			if (holder == null || holder.id != container.getType().getId())
				convertView = null;
		}

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.list_item_header_poi, null);
			holder = new GroupHolder();

			holder.id = container.getType().getId();
			holder.expandView = (ImageView) convertView
					.findViewById(R.id.imgExpand);
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);

			convertView.setTag(holder);
		}

		holder.nameView.setText(context.getText(container.getType()
				.getLabelRes()));
		// The expand icon is reset on every bind from isExpanded, so reused rows never keep a
		// stale state.
		holder.expandView
				.setImageResource((isExpanded) ? R.drawable.ic_list_expand_on
						: R.drawable.ic_list_expand_off);

		return convertView;
	}

	public void invertSelection() {
		for (SignContainer container : containers) {
			for (SignEntry item : container.getItems()) {
				item.setSelected(!item.isSelected());
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Alone containers are left untouched, in line with allVisible and noneVisible.
	 */
	public void showAll() {
		for (SignContainer container : containers) {
			if (container.getType() != SignContainer.ContainerType.Alone) {
				for (SignEntry item : container.getItems()) {
					item.setVisible(true);
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public void hideAll() {
		for (SignContainer container : containers) {
			if (container.getType() != SignContainer.ContainerType.Alone) {
				for (SignEntry item : container.getItems()) {
					item.setVisible(false);
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public void toggleVisibility() {
		for (SignContainer container : containers) {
			if (container.getType() != SignContainer.ContainerType.Alone) {
				for (SignEntry item : container.getItems()) {
					item.setVisible(!item.isVisible());
				}
			}
		}
		super.notifyDataSetChanged();
	}

}

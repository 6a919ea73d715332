/*
 * Shows an AdventureGroupList as an expandable list: each group is a header row with a show/hide
 * button, and each adventure is a child row with icons, stats, a favorite toggle and a download
 * button. Recycled rows are reused only when their holder tag matches the same group index or
 * adventure row id; otherwise a fresh row is inflated. Favorite toggles and makeAllVisible write
 * flags to the adventures database and then call notifyDataSetChanged. Group toggles also refresh
 * the map and may tell the optional AdventureListener.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.DebugConfig;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroup;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class AdventureListAdapter extends BaseExpandableListAdapter {

	/**
	 * Set through setListener. Both callbacks are fired from click handlers attached to row views.
	 */
	public interface AdventureListener {

		/**
		 * Receives the adventure's TnId, not its database row id, when that row's download button
		 * is clicked.
		 */
		void onChildChanged(long id);
		
		/**
		 * Fired only when setGroupVisible reports that routes need refreshing.
		 */
		void onGroupToggled();
	}
		
	private AdventureListener listener;
	private LayoutInflater inflater;
	/**
	 * Taken from label_ascent_time. formatTime passes it minutes and seconds as two longs.
	 */
	private String timeFormat;
	private String noCategoryLabel;
	private NumberFormat numberFormat;
	private AdventureGroupList groups;

	public AdventureListAdapter(Context context, AdventureGroupList groups) {
		inflater = LayoutInflater.from(context);
		
		timeFormat = context.getString(R.string.label_ascent_time);
		noCategoryLabel = context.getString(R.string.label_no_category);
		
		// Allows no fraction digits, so the debug id label shows whole numbers only.
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		this.groups = groups;
	}
	
	private void notifyListener(long id) {
		if (listener != null) {
			listener.onChildChanged(id);
		}
	}
	
	/**
	 * Flips the flag in memory first, then persists it. The update matches _id against the row id,
	 * not the TnId. The writable database is closed after the single statement.
	 */
	private void toggleFavorite(Adventure adv) {
		
		boolean favorite = !adv.getFavorite();
		
		adv.setFavorite(favorite);
		SQLiteDatabase db = Databases.adventuresWritable();
		String sql = "update adventures set " + 
				"favorite" + " = " + (favorite ? "1" : "0") +
				" where " + 
				"_id" + " = " + adv.getRowId();
		db.execSQL(sql);
		db.close();

		super.notifyDataSetChanged();
	}
	
	private void toggleGroup(AdventureGroup group) {
		
		// The returned flag decides whether the listener is notified below.
		boolean refreshRoutes = groups.setGroupVisible(group);
		
		super.notifyDataSetChanged();
		// Redraws the map so it reflects the new group visibility.
		ActivityMap.refreshMapStatic();
		
		// notify the listener if present
		if (refreshRoutes && listener != null) {
			listener.onGroupToggled();
		}
	}
	
	/**
	 * Splits seconds into minutes and remainder, e.g. 125 gives m = (125 - 5) / 60 = 2 and s2 =
	 * 125 - 120 = 5, so the format receives 2 and 5. Zero is shown as "-".
	 */
	private String formatTime(long secs) {
		String s;
		
		if (secs == 0) {
			s = "-";
		}
		else {
			long m = (secs - (secs % 60)) / 60;
			long s2 = secs - 60 * m;
			s = String.format(timeFormat, m, s2);
		}
		
		return s;
	}
	
	/**
	 * Builds a comma-separated list of TnIds in group order, then adventure order, e.g. ids 4 and
	 * 9 give "4,9". It returns an empty string when there are no adventures.
	 */
	public String joinAllIds() {

		String all = "";
		for (AdventureGroup group : groups) {
			for (Adventure adv : group.getAdventures()) {
				if (all.length() > 0) all += ",";
				all += Long.toString(adv.getTnId());
			}
		}
		
		return all;
	}
	
	/**
	 * Changes only the in-memory flag of the first adventure with that TnId, without writing to
	 * the database. If no adventure matches, nothing is refreshed.
	 */
	public void setAdventureFavorite(long chosenTnId, boolean favorite) {
		
		for (AdventureGroup group : groups) {
			for (Adventure adv : group.getAdventures()) {
				if (chosenTnId == adv.getTnId()) {
					adv.setFavorite(favorite);
					super.notifyDataSetChanged();
					return;
				}
			}
		}
		
	}
	
	public void setListener(AdventureListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Uses one open database for all updates, with one statement per adventure keyed by row id,
	 * and closes it after the loop.
	 */
	public void makeAllVisible() {
		SQLiteDatabase db = Databases.adventuresWritable();
		
		// reset visibility flags
		for (AdventureGroup group : groups) {
			group.setVisible(true);
			for (Adventure adv : group.getAdventures()) {
				adv.setVisible(true);
				db.execSQL("update adventures set visible = 1 where _id = " + adv.getRowId());
			}
		}

		db.close();
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupIndex, int childIndex) {
		return (Adventure)groups.get(groupIndex).getAdventures().get(childIndex);
	}

	@Override
	public long getChildId(int groupIndex, int childIndex) {
		// Child ids are TnIds; hasStableIds reports false, so the list does not rely on them
		// across refreshes.
		return groups.get(groupIndex).getAdventures().get(childIndex).getTnId();
	}

	@Override
	public View getChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent) {
		
		final Adventure adv = groups.get(groupIndex).getAdventures().get(childIndex);
		final long entryId = adv.getRowId();
		ChildViewHolder holder = null;
		View row = convertView;
		
		// A recycled row is kept only if its holder was built for the same adventure row id;
		// otherwise a new row is inflated.
		if (row != null) {
			holder = (ChildViewHolder)row.getTag();
			if (holder.adventureId != entryId) {
				holder = null;
				row = null;
			}
		}
		
		if (row == null) {
			holder = new ChildViewHolder();
			row = inflater.inflate(R.layout.list_item_adventure_short, null);

			holder.typeIcon = (ImageView)row.findViewById(R.id.imgType);
			holder.signIcon = (ImageView)row.findViewById(R.id.imgSign);
			holder.directionIcon = (ImageView)row.findViewById(R.id.imgAdventureDirectionBig);
			holder.nameView = (TextView)row.findViewById(R.id.txtName);
			holder.lengthView = (TextView)row.findViewById(R.id.txtLength);
			holder.timeView = (TextView)row.findViewById(R.id.txtTime);
			holder.ascentView = (TextView)row.findViewById(R.id.txtAscent);
			holder.descentView = (TextView)row.findViewById(R.id.txtDescent);
			holder.favoriteIcon = (ImageView)row.findViewById(R.id.imgFavorite);
			holder.downloadIcon = (ImageView)row.findViewById(R.id.imgDownload);
			
			// debug
			if (DebugConfig.isDebug()) {
				// idView is looked up only in debug mode, and it is written below only under the
				// same check.
				holder.idView = (TextView)row.findViewById(R.id.txtId);
			}
		}
		
		holder.nameView.setText(adv.getName());
		holder.lengthView.setText(TrackingData.formatLength(adv.getLength()));
		holder.timeView.setText(formatTime(adv.getAscentTime()));
		
		// icons section
		holder.typeIcon.setImageBitmap(SvgBitmap.getAdventureBitmap(adv, SvgBitmap.ViewType.Big));
		holder.signIcon.setImageDrawable(TrailSigns.getDrawable(adv.getMarker()));
		holder.directionIcon.setImageResource(adv.getLoopType().getIconRes());
		
		// optional ascent/descent
		if (holder.ascentView != null) {
			holder.ascentView.setText(TrackingData.formatAltitude(adv.getAscent()));
		}
		if (holder.descentView != null) {
			// Descent is shown as a magnitude, e.g. -320 is displayed as 320.
			holder.descentView.setText(TrackingData.formatAltitude(Math.abs(adv.getDescent())));
		}
		
		// buttons section
		holder.favoriteIcon.setImageResource(adv.getFavoriteIcon());
		// Click listeners are replaced on every bind so they capture the adventure currently shown
		// in this row.
		holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite(adv);
			}
		});
		holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListener(adv.getTnId());
			}
		});
		
		// debugging
		if (DebugConfig.isDebug()) {
			holder.idView.setText(numberFormat.format(entryId));
		}
		
		// Records which adventure this row shows, so the reuse check above can match it next time.
		holder.adventureId = entryId;
		row.setTag(holder);
		
		return row;
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		return groups.get(groupIndex).getAdventures().size();
	}

	@Override
	public Object getGroup(int groupIndex) {
		return groups.get(groupIndex);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupIndex) {
		// The group id is simply its position.
		return groupIndex;
	}

	@Override
	public View getGroupView(int groupIndex, boolean isExpanded, View convertView, ViewGroup parent) {
		
		final AdventureGroup group = groups.get(groupIndex);
		GroupViewHolder holder = null;
		View row = convertView;
		
		if (row != null) {
			holder = (GroupViewHolder)row.getTag();
			// A row is reused only for the same index, because its show/hide listener is attached
			// once at creation and captures that index's group.
			if (holder == null || holder.groupIndex != groupIndex) {
				holder = null;
				row = null;
			}
		}
		
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_header_poi, null);
			holder = new GroupViewHolder();
			holder.groupIndex = groupIndex;
			holder.expandIcon = (ImageView)row.findViewById(R.id.imgExpand);
			holder.viewIcon = (ImageView)row.findViewById(R.id.imgView);
			holder.colorIcon = (ImageView)row.findViewById(R.id.imgColor);
			holder.nameView = (TextView)row.findViewById(R.id.txtName);
			row.setTag(holder);

			holder.viewIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleGroup(group);
				}
			});
		}

		// A null or empty title falls back to the no-category label.
		String label = group.getTitle();
		if (label == null || label.length() == 0) {
			label = noCategoryLabel;
		}
		
		// set the label for this header
		holder.nameView.setText(label);
		
		// apply expanded icon
		holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_list_expand_on 
				: R.drawable.ic_list_expand_off);

		// apply show/hide button
		if (this.getGroupCount() == 1) {
			// hide the button
			holder.viewIcon.setVisibility(4);
		}
		else {
			// With more than one group, the button shows the group's visibility state; with
			// exactly one group it is hidden, since there is nothing to toggle against.
			holder.viewIcon.setVisibility(View.VISIBLE);
			holder.viewIcon.setImageResource(group.isVisible() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
		}
		
		return row;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return true;
	}

	private class GroupViewHolder {
		public TextView nameView;
		public ImageView colorIcon;
		public ImageView expandIcon;
		public ImageView viewIcon;
		/**
		 * Key compared in getGroupView to decide whether a recycled header can be reused.
		 */
		public long groupIndex;
	}
	
	private class ChildViewHolder {
		
		/**
		 * Row id of the adventure this row was last bound to; getChildView compares it before
		 * reusing the row.
		 */
		public long adventureId;
		
		public ImageView typeIcon;
		public ImageView signIcon;
		public ImageView directionIcon;
		
		public TextView nameView;
		public TextView lengthView;
		public TextView ascentView;
		public TextView descentView;
		public TextView timeView;
		
		public ImageView favoriteIcon;
		public ImageView downloadIcon;
		
		// for debug
		public TextView idView;
	}

}

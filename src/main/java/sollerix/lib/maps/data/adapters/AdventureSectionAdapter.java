/*
 * Shows an AdventureGroups list, where section items and adventure items interleave, as a list
 * with two row types. Section rows use the header layout and show only a title. Adventure rows
 * show name, length, ascent time, ascent, descent and icons. Tapping the favorite icon flips the
 * adventure's flag, writes it to the adventures table and redraws. Tapping download hands the TnId
 * to the listener set through setItemClickListener. The ascent time pattern is read from resources
 * once, in the constructor.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroups;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Flat list of adventures with section rows, built from AdventureGroups. Adventure rows look like
 * the child rows of AdventureListAdapter; section rows cannot be clicked.
 */
public class AdventureSectionAdapter extends BaseAdapter {

	/**
	 * Implemented by the hosts of the list.
	 */
	public interface SectionListener {
	}

	/**
	 * onDownloadRequested receives an adventure's TnId when its download icon is tapped.
	 */
	public interface ItemClickListener {
		void onDownloadRequested(long tnId);
	}

	/**
	 * Returned by getItemViewType; both must stay below getViewTypeCount so the list recycles
	 * section and adventure rows separately.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ADVENTURE = 1;

	private LayoutInflater inflater;
	private String timeFormat;
	private AdventureGroups items;
	private SectionListener sectionListener;
	/**
	 * May stay null; the download click checks it at tap time, so it can be set after rows are
	 * bound.
	 */
	private ItemClickListener itemClickListener;

	public AdventureSectionAdapter(Context context, AdventureGroups items) {
		inflater = LayoutInflater.from(context);
		timeFormat = context.getString(R.string.label_ascent_time);
		this.items = items;
	}

	public void setSectionListener(SectionListener listener) {
		this.sectionListener = listener;
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * TnIds of the listed adventures in list order, comma separated, like
	 * AdventureListAdapter.joinAllIds.
	 */
	public String getFavoriteIds() {
		String all = "";
		// Section rows are skipped. Example: rows [section, adventure 12, adventure 7] give
		// "12,7", and a list without adventures gives "".
		for (AdventureListItem item : items) {
			if (item.isSection()) continue;
			if (all.length() > 0) all += ",";
			all += Long.toString(item.getAdventure().getTnId());
		}
		return all;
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
		// Positions serve as ids because section rows have no TnId.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection() ? TYPE_SECTION : TYPE_ADVENTURE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section rows are disabled, so the list ignores taps on them.
		return !items.get(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdventureListItem item = items.get(position);
		if (item.isSection()) {
			View row = convertView;
			// convertView here is always a header row, because getItemViewType keeps the two
			// layouts apart.
			if (row == null) {
				row = inflater.inflate(R.layout.list_item_header_poi, null);
			}
			((TextView)row.findViewById(R.id.txtName)).setText(item.getTitle());
			return row;
		}

		final Adventure adv = item.getAdventure();
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_adventure_short, null);
		}
		((TextView)row.findViewById(R.id.txtName)).setText(adv.getName());
		((TextView)row.findViewById(R.id.txtLength)).setText(TrackingData.formatLength(adv.getLength()));
		((TextView)row.findViewById(R.id.txtTime)).setText(formatTime(adv.getAscentTime()));
		((ImageView)row.findViewById(R.id.imgType)).setImageBitmap(SvgBitmap.getAdventureBitmap(adv, SvgBitmap.ViewType.Big));
		((ImageView)row.findViewById(R.id.imgSign)).setImageDrawable(TrailSigns.getDrawable(adv.getMarker()));
		((ImageView)row.findViewById(R.id.imgAdventureDirectionBig)).setImageResource(adv.getLoopType().getIconRes());

		TextView ascentView = (TextView)row.findViewById(R.id.txtAscent);
		// When the layout has no ascent or descent view, findViewById returns null and that value
		// is skipped.
		if (ascentView != null) {
			ascentView.setText(TrackingData.formatAltitude(adv.getAscent()));
		}
		TextView descentView = (TextView)row.findViewById(R.id.txtDescent);
		if (descentView != null) {
			// The descent is shown as its absolute value, so a stored -320 displays as 320.
			descentView.setText(TrackingData.formatAltitude(Math.abs(adv.getDescent())));
		}

		ImageView favoriteIcon = (ImageView)row.findViewById(R.id.imgFavorite);
		favoriteIcon.setImageResource(adv.getFavoriteIcon());
		// A new listener on each bind captures this row's adventure and replaces the one a
		// recycled row carried.
		favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite(adv);
			}
		});
		row.findViewById(R.id.imgDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onDownloadRequested(adv.getTnId());
				}
			}
		});
		return row;
	}

	/**
	 * Same as AdventureListAdapter: flips the flag, stores it by row id and redraws.
	 */
	private void toggleFavorite(Adventure adv) {
		// The in-memory adventure changes before the database; the row is matched by its row id,
		// not by its TnId.
		boolean favorite = !adv.getFavorite();
		adv.setFavorite(favorite);
		SQLiteDatabase db = Databases.adventuresWritable();
		db.execSQL("update adventures set favorite = ? where _id = ?",
				new Object[]{ favorite ? 1 : 0, adv.getRowId() });
		db.close();
		// Redraws the rows so the favorite icon follows the new flag.
		super.notifyDataSetChanged();
	}

	/**
	 * Same format as AdventureListAdapter: zero shows "-".
	 */
	private String formatTime(long secs) {
		if (secs == 0) {
			return "-";
		}
		// Example: 3725 seconds gives m = 62 and a remainder of 5, the two arguments passed to the
		// pattern.
		long m = secs / 60;
		return String.format(timeFormat, m, secs - 60 * m);
	}
}

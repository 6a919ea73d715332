/*
 * Adapts an AdventureList to an Android list view, binding each adventure's name, formatted
 * length, type bitmap, trail sign and loop-type icon into a row. The list is held by reference, so
 * the count and rows follow what the AdventureList contains whenever the view asks. Item ids are
 * adventure TnIds. The showButtons flag given at construction decides, for every row, whether the
 * favorite and download icons appear.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Plain list of adventures, one row each in the short adventure layout. Without buttons the
 * favorite and download icons are hidden, as in a selection list.
 */
public class AdventureAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private AdventureList adventures;
	private boolean showButtons;

	public AdventureAdapter(Context context, AdventureList adventures, boolean showButtons) {
		this.inflater = LayoutInflater.from(context);
		this.adventures = adventures;
		this.showButtons = showButtons;
	}

	@Override
	public int getCount() {
		return adventures.size();
	}

	@Override
	public Object getItem(int position) {
		return adventures.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The adventure TnId serves as the row id instead of the position.
		return adventures.get(position).getTnId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Adventure adv = adventures.get(position);
		View row = convertView;
		// A recycled row is rebound in full; only when none is offered is the short layout
		// inflated, without a parent.
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_adventure_short, null);
		}
		((TextView)row.findViewById(R.id.txtName)).setText(adv.getName());
		((TextView)row.findViewById(R.id.txtLength)).setText(TrackingData.formatLength(adv.getLength()));
		((ImageView)row.findViewById(R.id.imgType)).setImageBitmap(SvgBitmap.getAdventureBitmap(adv, SvgBitmap.ViewType.Big));
		((ImageView)row.findViewById(R.id.imgSign)).setImageDrawable(TrailSigns.getDrawable(adv.getMarker()));
		((ImageView)row.findViewById(R.id.imgAdventureDirectionBig)).setImageResource(adv.getLoopType().getIconRes());

		ImageView favoriteIcon = (ImageView)row.findViewById(R.id.imgFavorite);
		favoriteIcon.setImageResource(adv.getFavoriteIcon());
		// Visibility is set on every bind so a recycled row never keeps an earlier state; no click
		// listeners are attached in this adapter.
		favoriteIcon.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.imgDownload).setVisibility(showButtons ? View.VISIBLE : View.GONE);
		return row;
	}
}

/*
 * Holds an ordered array of ids, a position in it, and the id at that position. The intent
 * constructor or setIds fill it, and hasPrevious and hasNext guard previous and next, which move
 * the position and keep currentId equal to ids[index]. While the list is empty, index stays -1 and
 * currentId keeps the value it was given, so neither direction is offered.
 */
package sollerix.lib.utils;

import android.content.Intent;

/**
 * A list of ids with a current position, used to step to the previous and next entry
 */
public class NavigationHistory {
	private long[] ids = new long[0];
	/**
	 * -1 means no position. hasNext checks index >= 0 so that an empty list never reports a next
	 * entry.
	 */
	private int index = -1;
	private long currentId = 0;

	public NavigationHistory() {
	}

	/**
	 * The current id is read from the intent's long extra under the given key, the ids from its
	 * comma-separated "navigation_ids" extra; without that extra the id list starts empty.
	 */
	public NavigationHistory(Intent intent, String key) {
		if (intent != null) {
			currentId = intent.getLongExtra(key, 0);
			String list = intent.getStringExtra("navigation_ids");
			if (list != null && list.length() > 0) {
				String[] parts = list.split(",");
				long[] ids = new long[parts.length];
				for (int i = 0; i < parts.length; i++) {
					// A blank or non-numeric part throws NumberFormatException. For example,
					// "3,,5" splits into "3", "" and "5", and the empty part throws.
					ids[i] = Long.parseLong(parts[i]);
				}
				setIds(ids);
			}
		}
	}

	public boolean isEmpty() {
		return ids.length == 0;
	}

	/**
	 * Replaces the ids; the position moves to the current id, or to the first entry when the
	 * current id is not in the list.
	 */
	public void setIds(long[] ids) {
		this.ids = (ids != null ? ids : new long[0]);
		index = -1;
		for (int i = 0; i < this.ids.length; i++) {
			// Example: currentId 7 with ids {3, 7, 9} gives index 1. With {3, 9}, the search
			// fails, so index becomes 0 and currentId becomes 3.
			if (this.ids[i] == currentId) {
				index = i;
				break;
			}
		}
		if (index < 0 && this.ids.length > 0) {
			index = 0;
			currentId = this.ids[0];
		}
	}

	public void setIndex(int index) {
		// An out-of-range index is ignored, leaving both the position and the current id
		// unchanged.
		if (index >= 0 && index < ids.length) {
			this.index = index;
			currentId = ids[index];
		}
	}

	public long getCurrentId() {
		return currentId;
	}

	public boolean hasPrevious() {
		return index > 0;
	}

	public boolean hasNext() {
		// Example with three ids: true only at index 0 or 1.
		return index >= 0 && index < ids.length - 1;
	}

	/**
	 * Moves one entry back and returns its id. Call only when hasPrevious() is true.
	 */
	public long previous() {
		index--;
		currentId = ids[index];
		return currentId;
	}

	/**
	 * Moves one entry on and returns its id. Call only when hasNext() is true.
	 */
	public long next() {
		index++;
		currentId = ids[index];
		return currentId;
	}
}

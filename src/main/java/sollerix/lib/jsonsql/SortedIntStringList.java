/*
 * Turns an iterator of strings into their decimal text sorted in ascending numeric order. Each
 * string is parsed to an int, the ints are sorted with a numeric comparator, then written back, so
 * "10" follows "9" instead of preceding it.
 */
package sollerix.lib.jsonsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Sorted Integer String List
 */
public class SortedIntStringList extends ArrayList<String> {
	public SortedIntStringList(Iterator<String> it) {
		super();
		ArrayList<Integer> intList = new ArrayList<Integer>();
		while(it.hasNext()) {
			try { 
				Integer x = parseIntSafe(it.next());
				intList.add(x);
			} catch (Exception e ) {}
		}
		// sort
		Collections.sort(intList, new NumericComparator());
		// back to String
		for (Integer x : intList) {
			// Printing the parsed int normalises the text, so "007" comes back as "7".
			super.add(""+x);
		}
	}
	private int parseIntSafe(String s) {
		int x = 0;
		// Unparsable text yields 0, so an entry like "abc" is kept as "0" rather than dropped.
		try { x = Integer.parseInt(s); } catch (Exception e) { }
		return x;		
	}
	
	/**
	 * Private Class: Comparator for sorting integers numerically
	 */
	private class NumericComparator implements Comparator {
		private int cmpint(Integer a, Integer b) {
			return a.compareTo(b);
		}
		@Override
		public int compare(java.lang.Object object1, java.lang.Object object2) {
			return cmpint((Integer)object1, (Integer)object2);
		}
	}

}

/*
 * Keeps the '#'-separated entries of a cat_length value as plain strings and joins them again with
 * '#'.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Track length per category, as stored in the "cat_length" column: entries separated by '#',
 * like the elevation zones. toString gives back the stored text.
 */
public class CategoryLengths {
    private ArrayList<String> entries = new ArrayList<>();

    public CategoryLengths() {
    }

    public CategoryLengths(String text) {
        // Null or empty text gives no entries, so toString returns an empty string.
        if (TextUtils.isEmpty(text)) return;
        // String.split drops trailing empty strings, so "a#b#" gives two entries and toString
        // yields "a#b".
        for (String entry : text.split("#")) {
            entries.add(entry);
        }
    }

    @Override
    public String toString() {
        return TextUtils.join("#", entries);
    }
}

/*
 * A list of cache entries that refuses a second entry whose key matches an existing one, ignoring
 * case.
 */
package sollerix.lib.cache;

import java.util.ArrayList;

@SuppressWarnings("UnusedReturnValue")
public class CacheEntryList extends ArrayList<CacheEntry> {

    /**
     * Returns the added entry, or null when a linear scan finds a duplicate.
     */
    public CacheEntry addIfAbsent(String relPath, String url) {
        CacheEntry newEntry = new CacheEntry(relPath, url);

        for (CacheEntry entry : this) {
            if (entry.getLowerKey().equals(newEntry.getLowerKey())) {
                // already in the list
                newEntry = null;
                break;
            }
        }

        if (newEntry != null) {
            super.add(newEntry);
        }

        return newEntry;
    }
}

/*
 * Wraps an Adventure as a MapMarker, taking title, description and position from it at
 * construction and keeping the adventure for later lookups.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.MapMarker;

/**
 * Map marker of a whole adventure, placed at the adventure center. Entries are told apart by the
 * adventure TnId.
 */
public class AdventureEntry extends MapMarker {
    private Adventure adventure;

    public AdventureEntry(Adventure adventure) {
        super(adventure.getName(), adventure.getDescription(), adventure.getCenter());
        this.adventure = adventure;
    }

    public Adventure getAdventure() { return adventure; }
}

/*
 * Builds the flattened sectioned list that AdventureSectionAdapter shows. The constructor walks
 * the groups of an AdventureGroupList in order and appends, for each group, one section item
 * followed by its adventures.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

/**
 * Adventures grouped as AdventureGroupList does, flattened into list rows: each group gives a
 * section row with its title, followed by one row per adventure.
 */
public class AdventureGroups extends ArrayList<AdventureListItem> {

    /**
     * Groups every stored adventure.
     */
    public AdventureGroups(Adventure.SortType sort) {
        this(new AdventureList(true), sort);
    }

    public AdventureGroups(AdventureList adventures, Adventure.SortType sort) {
        for (AdventureGroup group : new AdventureGroupList(adventures, sort)) {
            // An empty group still produces a section row, with nothing listed under it.
            super.add(new AdventureListItem(group.getTitle()));
            for (Adventure adventure : group.getAdventures()) {
                super.add(new AdventureListItem(adventure));
            }
        }
    }
}

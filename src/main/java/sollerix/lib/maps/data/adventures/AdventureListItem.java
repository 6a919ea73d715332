/*
 * The constructor chosen sets the role; an adventure item also takes the adventure's name as its
 * title.
 */
package sollerix.lib.maps.data.adventures;

/**
 * One row of a sectioned adventure list: either a section title or an adventure.
 */
public class AdventureListItem {
    private String title;
    private Adventure adventure;

    public AdventureListItem(String title) {
        this.title = title;
    }

    public AdventureListItem(Adventure adventure) {
        this.adventure = adventure;
        this.title = adventure.getName();
    }

    /**
     * An item built with a title alone has no adventure and counts as a section.
     */
    public boolean isSection() { return adventure == null; }
    public String getTitle() { return title; }
    public Adventure getAdventure() { return adventure; }
}

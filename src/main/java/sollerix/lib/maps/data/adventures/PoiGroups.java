/*
 * Splits a Pois list into PoiGroup buckets and keeps at most one bucket selected, mirroring that
 * choice in Preferences. The public constructor loads every POI from the database. Searches build
 * a new instance from a filtered list, which is grouped the same way and re-reads the stored
 * selection.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

public class PoiGroups extends ArrayList<PoiGroup> {


    private Pois pois;

    public PoiGroups(){
        pois = new Pois();
        pois.loadAll();

        groupPois();
    }
    private PoiGroups(Pois strippedList) {
        pois = strippedList;

        groupPois();
    }

    /**
     * A POI whose group id is known to CategoryRegistry joins a named group, created on first
     * sight and numbered 1, 2 and so on. Any other POI joins a run of consecutive POIs that share
     * a category label resource. The same category separated by other POIs therefore yields
     * separate groups.
     */
    private void groupPois() {
        PoiGroup currentGroup = null;
        CategoryRegistry registry = new CategoryRegistry();
        int categoryId = 0;
        for (Poi poi : pois) {
            if (poi.getGroupId() !=null && poi.getGroupId().length() > 0) {
                PoiGroup g = findGroup(poi.getGroupId());
                if (g==null) {
                    CategoryInfo category = registry.find(poi.getGroupId());
                    if (category!=null) {
                        g = new PoiGroup(category, ++categoryId);
                        super.add(g);
                    }
                }
                if (g!=null) {
                    g.getPois().add(poi);
                    continue;
                }
            }

            if (currentGroup==null || currentGroup.getTitleResId() != poi.getCategory().getLabelRes()) {
                currentGroup = new PoiGroup(poi.getCategory().getLabelRes(), poi.getCategory().getColor());
                super.add(currentGroup);
            }
            currentGroup.getPois().add(poi);
        }
        String visibleCategory = Preferences.getInstance().getVisiblePoiCategory();
        // Only named groups can match, because built-in groups keep an empty name; the first match
        // is selected.
        if (visibleCategory!=null && visibleCategory.length()>0 ) {
            for (PoiGroup g : this)
                if (g.getName().equals(visibleCategory)) {
                    g.setSelected(true);
                    break;
                }
        }

    }

    /**
     * Selecting a group clears every other selection and returns a padded box around its POIs, or
     * null when it has none. Toggling an already selected group off clears the stored category and
     * returns null.
     */
    public GeoBoundingBox toggleGroup(PoiGroup poiGroup) {

        GeoBoundingBox bounds = null;
        Preferences p = Preferences.getInstance();

        if (poiGroup.isSelected()) {
            poiGroup.setSelected(false);
            p.setVisiblePoiCategory("");
            return bounds;
        }

        for (PoiGroup g : this)
            if (g.isSelected()) {
                g.setSelected(false);
            }
        poiGroup.setSelected(true);
        p.setVisiblePoiCategory(poiGroup.getName());

        for (Poi poi : poiGroup.getPois()) {
            bounds = GeoBoundingBox.extendWithPoi(bounds, poi);
        }
        return bounds != null ? bounds.pad() : bounds;
    }

    public PoiGroups searchNear(String name, TrackPoint pos, int radius) {
        Pois strippedList = pois.searchNear(name, pos, radius);
        return new PoiGroups(strippedList);
    }

    public PoiGroups searchByName(String query){
       // A null position turns off the radius filter, so only the name is matched.
       return searchNear(query, null, 0);
    }

    public PoiGroup findGroup(String name) {
        for (PoiGroup g : this)
            if (g.getName().equals(name))
                return g;
        return null;
    }


    public void sortAll(Pois.SortOrder order) {
        for (PoiGroup g : this) {
            g.setSortOrder(order);
        }
    }

    public void updateDistances(TrackPoint pos) {
        for (PoiGroup g : this) {
            g.updateDistances(pos);
        }
    }
}

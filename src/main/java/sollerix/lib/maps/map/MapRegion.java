/*
 * Lists the regions a layer or the app can cover, each with an index, a short code and its
 * language codes.
 */
package sollerix.lib.maps.map;

public enum MapRegion {
    Global(0, "-", new String[] { "en"}),
    Greece(1, "gr", new String[] { "en", "el"} ),
    France(2, "fr", new String[] { "en", "fr"} );

    private int index;
    private String code;
    private String[] languages;

    MapRegion(int index, String code, String[] languages) {
        this.index = index;
        this.code = code;
        this.languages = languages;
    }
}

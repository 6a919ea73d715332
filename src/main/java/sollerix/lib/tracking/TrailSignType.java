/*
 * Enumerates trail sign markings, each paired with a resource name string held in resourceName.
 * Each of six colors comes in circle, romvos, square, square Nf, triangle and simadi variants,
 * followed by Omicron and Epsilon entries.
 */
package sollerix.lib.tracking;

public class TrailSignType {

    public enum Type {
        None("simansi_no_mark"),
        RedCircle("simansi_red_cycle"),
        RedRomvos("simansi_red_romvos"),
        RedSquare("simansi_red_square"),
        /**
         * Red, Blue and Green Nf entries reuse the plain square name, so they share a resource
         * with the non-Nf entry.
         */
        RedSquareNf("simansi_red_square"),
        RedTriangle("simansi_red_triangle"),
        RedSimadi("simansi_red_simadia"),
        BlueCircle("simansi_blue_cycle"),
        BlueRomvos("simansi_blue_romvos"),
        BlueSquare("simansi_blue_square"),
        BlueSquareNf("simansi_blue_square"),
        BlueTriangle("simansi_blue_triangle"),
        BlueSimadi("simansi_blue_simadia"),
        GreenCircle("simansi_green_cycle"),
        GreenRomvos("simansi_green_romvos"),
        GreenSquare("simansi_green_square"),
        GreenSquareNf("simansi_green_square"),
        GreenTriangle("simansi_green_triangle"),
        GreenSimadi("simansi_green_simadia"),
        YellowCircle("simansi_yellow_cycle"),
        YellowRomvos("simansi_yellow_romvos"),
        YellowSquare("simansi_yellow_square"),
        /**
         * From Yellow on, the Nf entries have their own names ending in _nf.
         */
        YellowSquareNf("simansi_yellow_square_nf"),
        YellowTriangle("simansi_yellow_triangle"),
        YellowSimadi("simansi_yellow_simadia"),
        OrangeCircle("simansi_orange_cycle"),
        OrangeRomvos("simansi_orange_romvos"),
        OrangeSquare("simansi_orange_square"),
        OrangeSquareNf("simansi_orange_square_nf"),
        OrangeTriangle("simansi_orange_triangle"),
        OrangeSimadi("simansi_orange_simadia"),
        PurpleCircle("simansi_purple_cycle"),
        PurpleRomvos("simansi_purple_romvos"),
        PurpleSquare("simansi_purple_square"),
        PurpleSquareNf("simansi_purple_square_nf"),
        PurpleTriangle("simansi_purple_triangle"),
        PurpleSimadi("simansi_purple_simadia"),
        /**
         * Omicron and Epsilon entries use names built from a letter and digits rather than a color
         * and shape.
         */
        Omicron2("simansi_o2"),
        Omicron3("simansi_o3"),
        Omicron22("simansi_o22"),
        Omicron31("simansi_o31"),
        Omicron32("simansi_o32"),
        Omicron33("simansi_o33"),
        Epsilon4("simansi_e4"),
        Epsilon6("simansi_e6");

        private String resourceName;

        /**
         * Enum constructors are implicitly private; each constant passes its name once when the
         * enum class loads.
         */
        Type(String resourceName){
            this.resourceName = resourceName;
        }

    }

}

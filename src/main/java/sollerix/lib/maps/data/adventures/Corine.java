/*
 * Enumerates land-cover classes, each with a numeric code, a label string resource, a display
 * color and an icon drawable resource. Codes run in groups by hundreds, and fromCode maps a stored
 * code back to its constant by a linear scan. A color of 0 in a declaration is replaced in the
 * constructor by a default chosen from the code's range, so an explicit color is kept only where
 * one is given.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

public enum Corine
{

    /**
     * Dummy uses code -1 and carries its own color; None is what fromCode returns for any unknown
     * code. Both have icon 0, so code that loads the icon can receive a zero resource id.
     */
    Dummy(-1, R.string.corine_0, 0xcf482e00, 0),
    None(0, R.string.corine_0, 0x0, 0),

    /**
     * Entries with color 0x0 take their color from defaultColor in the constructor; code 111 here
     * falls in the below-200 band.
     */
    ContinuousResidentialArea      (111, R.string.corine_111, 0x0, R.drawable.ic_corine_111),
    DiscontinuousResidentialArea   (112, R.string.corine_112, 0x0, R.drawable.ic_corine_112),

    IndustrialOrCommercialArea     (121, R.string.corine_121, 0x0, R.drawable.ic_corine_121),
    RoadRailNetworksAndAssociatedLand(122, R.string.corine_122, 0x0, R.drawable.ic_corine_122),
    PortArea                       (123, R.string.corine_123, 0x0, R.drawable.ic_corine_123),
    Airport                        (124, R.string.corine_124, 0x0, R.drawable.ic_corine_124),

    MineralExtractionSites         (131, R.string.corine_131, 0x0, R.drawable.ic_corine_131),
    LandfillWaste                  (132, R.string.corine_132, 0x0, R.drawable.ic_corine_132),
    ConstructionSites              (133, R.string.corine_133, 0x0, R.drawable.ic_corine_133),

    UrbanGreenAreas                (141, R.string.corine_141, 0x0, R.drawable.ic_corine_141),
    SportAndLeisureFacilities      (142, R.string.corine_142, 0x0, R.drawable.ic_corine_142),
    ArchaeologicalSites            (143, R.string.corine_143, 0x0, R.drawable.ic_corine_143),

    // --------------------------------------------------------------------------------------

    NonIrrigatedArableLand         (211, R.string.corine_211, 0x0, R.drawable.ic_corine_211),
    /**
     * Codes 211 to 244 all fall in defaultColor's below-300 band, so this whole group shares one
     * default color.
     */
    PermanentlyIrrigatedLand       (212, R.string.corine_212, 0x0, R.drawable.ic_corine_212),
    RiceFields                     (213, R.string.corine_213, 0x0, R.drawable.ic_corine_213),

    Vineyards                      (221, R.string.corine_221, 0x0, R.drawable.ic_corine_221),
    FruitTreesAndBerriesPlantations(222, R.string.corine_222, 0x0, R.drawable.ic_corine_222),
    OliveGroves                    (223, R.string.corine_223, 0x0, R.drawable.ic_corine_223),

    Grassland                      (231, R.string.corine_231, 0x0, R.drawable.ic_corine_231),

    AnnualCropsAssociatedWithPermanentCrops(241, R.string.corine_241, 0x0, R.drawable.ic_corine_241),
    ComplexFarmingSystems          (242, R.string.corine_242, 0x0, R.drawable.ic_corine_242),
    LandCoveredMostlyByAgricultureWithSignificantAreasOfNaturalVegetation(243, R.string.corine_243, 0x0, R.drawable.ic_corine_243),
    RuralForestAreas               (244, R.string.corine_244, 0x0, R.drawable.ic_corine_244),

    // --------------------------------------------------------------------------------------

    BroadleavedForest              (311, R.string.corine_311, 0x0, R.drawable.ic_corine_311),
    /**
     * Codes 311 to 313 land in the below-314 band and 321 to 324 in the below-325 band, so these
     * two groups get different defaults.
     */
    ConiferousForest               (312, R.string.corine_312, 0x0, R.drawable.ic_corine_312),
    MixedForest                    (313, R.string.corine_313, 0x0, R.drawable.ic_corine_313),

    NaturalPastures                (321, R.string.corine_321, 0x0, R.drawable.ic_corine_321),
    MoorsAndHeathland              (322, R.string.corine_322, 0x0, R.drawable.ic_corine_322),
    SclerophyllousVegetation       (323, R.string.corine_323, 0x0, R.drawable.ic_corine_323),
    TransitionalWoodlandShrub      (324, R.string.corine_324, 0x0, R.drawable.ic_corine_324),

    /**
     * These five carry explicit colors, so defaultColor is skipped for them even though codes 331
     * to 335 would fall in the below-500 band.
     */
    SandBeachesDunes               (331, R.string.corine_331, 0xfffff94e, R.drawable.ic_corine_311),
    Rocks                          (332, R.string.corine_332, 0xffd1d9d6, R.drawable.ic_corine_332),
    AreasWithSparseVegetation      (333, R.string.corine_333, 0xffd9ac3c, R.drawable.ic_corine_333),
    BurntAreas                     (334, R.string.corine_334, 0xffab3d3d, R.drawable.ic_corine_334),
    GlaciersAndPerpetualSnow       (335, R.string.corine_335, 0xffffffff, R.drawable.ic_corine_335),

    // --------------------------------------------------------------------------------------

    InlandMarshes                  (411, R.string.corine_411, 0x0, R.drawable.ic_corine_411),
    /**
     * Codes 411 to 423 have no explicit color and take the below-500 default.
     */
    Peatlands                      (412, R.string.corine_412, 0x0, R.drawable.ic_corine_412),

    CoastalMarshes                 (421, R.string.corine_421, 0x0, R.drawable.ic_corine_421),
    SaltPit                        (422, R.string.corine_422, 0x0, R.drawable.ic_corine_422),
    TidalAreas                     (423, R.string.corine_423, 0x0, R.drawable.ic_corine_423),

    // --------------------------------------------------------------------------------------

    WaterFlows                     (511, R.string.corine_511, 0x0, R.drawable.ic_corine_511),
    /**
     * Codes 511 and above reach the last branch of defaultColor.
     */
    WaterCollections               (512, R.string.corine_512, 0x0, R.drawable.ic_corine_512),

    CoastalLagoons                 (521, R.string.corine_521, 0x0, R.drawable.ic_corine_521),
    Estuaries                      (522, R.string.corine_522, 0x0, R.drawable.ic_corine_522),
    SeaAndOcean                    (523, R.string.corine_523, 0x0, R.drawable.ic_corine_523);


    /**
     * Set once in the constructor and never changed afterwards; code is the value fromCode
     * compares.
     */
    private int code;
    private int labelRes;
    private int color;
    private int iconRes;


    Corine(int code, int labelRes, int color, int iconRes)
    {
        this.code = code;
        this.labelRes = labelRes;
        // Zero means unset here, so an explicit color of 0 cannot be stored; None, with code 0,
        // therefore gets the below-200 default.
        this.color = (color == 0 ? defaultColor(code) : color);
        this.iconRes = iconRes;
    }

    public static Corine fromCode(int code)
    {
        // Falls back to None when no constant matches, so the result is never null; every constant
        // has a distinct code, so the first match is the only one.
        Corine result = None;

        for (Corine clc : values())
        {
            if (clc.code == code)
            {
                result = clc;
                break;
            }
        }

        return (result);
    }

    // Default palette, if no other specified
    private static int defaultColor(int code)
    {
        // Bands are tested in ascending order and each code takes the first bound it is below: 312
        // gives the third value, 321 the fourth, 411 the fifth and 523 the last.
        return(
                code < 200 ? 0xff8c8c8c :
                code < 300 ? 0xffbdd125 :
                code < 314 ? 0xff096f01 :
                code < 325 ? 0xff01a55e :
                code < 500 ? 0xff008692 :
                             0xff135e8c
        );
    }

    public int getCode()
    {
        return this.code;
    }

    public int getLabelRes()
    {
        return this.labelRes;
    }

    public int getColor()
    {
        return this.color;
    }

    public int getIconRes()
    {
        return this.iconRes;
    }
}

/*
 * Maps numeric track-type codes to a title string resource, a fill and stroke color and a dash
 * style, and builds the Android Paint objects used to draw each type. The shorter constructors
 * fill a missing stroke color with colorNone and a missing style with Fill. initPaints must run
 * before getFillPaint or getStrokePaint return anything but null. fromCode finds a constant by
 * code, and getRenderCode and getSimplifiedCode fold codes into coarser classes.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public enum Surface {
    /**
     * None has no fill color, so only its stroke paint is built.
     */
    None( -1, R.string.track_type_00_title, SurfaceColors.colorNone, SurfaceColors.colorPath),

    /**
     * Four-int constants give a separate stroke color, so the fill paint is built 12 wide and
     * solid and the stroke 5 wide. For example, Road gets a colorRoad fill and a 0xffAE843F
     * stroke.
     */
    Road( 0, R.string.track_type_00_title, SurfaceColors.colorRoad, 0xffAE843F),
    HighwayToll( 11, R.string.track_type_11_title, SurfaceColors.colorRoad, 0xffCE4A4A),
    HighwayNoToll( 12, R.string.track_type_12_title, SurfaceColors.colorRoad, 0xffCE4A4A),
    MotorwayToll( 13, R.string.track_type_13_title, SurfaceColors.colorRoad, 0xff94655F),
    MotorwayNoToll( 14, R.string.track_type_14_title, SurfaceColors.colorRoad, 0xff94655F),
    MajorRoad( 20, R.string.track_type_20_title, SurfaceColors.colorRoad, 0xffAE843F),
    MainAsphaltRoad( 21, R.string.track_type_21_title, SurfaceColors.colorRoad, 0xffAE843F),
    NarrowAsphaltRoad( 22, R.string.track_type_22_title, SurfaceColors.colorRoad, 0xffAE843F),
    NarrowPavedRoad( 23, R.string.track_type_23_title, SurfaceColors.colorRoad, 0xffAE843F),
    Ramp( 25, R.string.track_type_25_title, SurfaceColors.colorRoad, 0xffCE4A4A),
    UnderConstruction( 29, R.string.track_type_29_title, SurfaceColors.colorRoad, 0xffFF0049),
    MainDirtRoad( 31, R.string.track_type_31_title, SurfaceColors.colorRoad, 0xffC4C4C4),
    SecondaryDirtRoad( 41, R.string.track_type_41_title, SurfaceColors.colorRoad, 0xffC4C4C4),
    DirtRoadOfVariableConditions( 42, R.string.track_type_42_title, SurfaceColors.colorRoad, 0xffE1E1E1),
    DirtRoadOnlyFor4x4Vehicle( 50, R.string.track_type_50_title, SurfaceColors.colorRoad, 0xffffffff),
    ImpassableRoad( 60, R.string.track_type_60_title, SurfaceColors.colorRoad, 0xffffffff),

    Street( 83, R.string.track_type_83_title, SurfaceColors.colorRoad, 0xffAE843F),
    PedestrialStreet( 85, R.string.track_type_85_title, SurfaceColors.colorPath),

    EuropeanNationalTrailOnPedestrianWay( 61, R.string.track_type_61_title, SurfaceColors.colorTrail, SurfaceColors.colorPath),
    WaymarkedPedestrianWay( 62, R.string.track_type_62_title, SurfaceColors.colorWaymarked, SurfaceColors.colorPath),
    PedestrianWay( 63, R.string.track_type_63_title, SurfaceColors.colorPath),
    EuropeanNationalTrailOnCobbledPath( 64, R.string.track_type_64_title, SurfaceColors.colorTrail, SurfaceColors.colorPath),
    WaymarkedCobbledPath( 65, R.string.track_type_65_title, SurfaceColors.colorWaymarked, SurfaceColors.colorPath),
    CobbledPath( 66, R.string.track_type_66_title, SurfaceColors.colorPath),



    /**
     * A constant with a PathStyle but no stroke color gets one dashed fill paint, 8 wide. With a
     * stroke color, the dashes go on the 5-wide stroke and the fill stays solid.
     */
    EuropeanNationalTrailOnPath( 67, R.string.track_type_67_title, SurfaceColors.colorTrail, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash1),
    WaymarkedPath( 68, R.string.track_type_68_title, SurfaceColors.colorWaymarked, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash1),
    SecondaryWaymarkedPath( 69, R.string.track_type_69_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash1),
    Path( 70, R.string.track_type_70_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash1),

    SecondaryPath( 71, R.string.track_type_71_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash2),
    EuropeanNationalTrailOnFaintPath( 72, R.string.track_type_72_title, SurfaceColors.colorTrail, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash2),
    WaymarkedFaintPath( 73, R.string.track_type_73_title, SurfaceColors.colorWaymarked, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash2),
    SecondaryWaymarkedFaintPath( 74, R.string.track_type_74_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash2),


    FaintPath( 75, R.string.track_type_75_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash3),
    SecondaryFaintPath( 76, R.string.track_type_76_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash3),
    WaymarkedNaturalLine( 77, R.string.track_type_77_title, SurfaceColors.colorWaymarked, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash3),
    NaturalLine( 78, R.string.track_type_78_title, SurfaceColors.colorPath, SurfaceColors.PathStyle.Dash3),

    GeneralStreet( 101, R.string.track_type_101_title, SurfaceColors.colorRoad, 0xffAE843F),
    GeneralDirtRoad( 102, R.string.track_type_102_title, SurfaceColors.colorRoad, 0xffE1E1E1)

    ;

    /**
     * Shared ARGB colors. colorNone (0) marks an absent fill or stroke, and initPaint skips any
     * paint whose color equals it.
     */
    private static class SurfaceColors {
        enum PathStyle { Fill, Dash1, Dash2, Dash3 }
        static int    colorNone            =  0;
        static int    colorTrail           = 0xFFFFEC00;
        static int    colorWaymarked       = 0xFFFF7F7F;
        static int    colorRoad            = 0xFF6D6E71;
        static int    colorPath            = 0xFF231F20;
    }

    private int code;
    /**
     * Holds the second constructor argument, which every constant passes as its title string
     * resource; getColor returns it.
     */
    private int color;
    private int fillColor;
    private int strokeColor;
    private SurfaceColors.PathStyle dashStyle;
    private Paint fillPaint;
    private Paint strokePaint;

    Surface(int code, int color, int fillColor) {
        this(code, color, fillColor, SurfaceColors.colorNone, SurfaceColors.PathStyle.Fill);
    }

    Surface(int code, int color, int fillColor, int strokeColor) {
        this(code, color, fillColor, strokeColor, SurfaceColors.PathStyle.Fill);
    }

    Surface(int code, int color, int fillColor, SurfaceColors.PathStyle dashStyle) {
        this(code, color, fillColor, SurfaceColors.colorNone, dashStyle);
    }

    Surface(int code, int color, int fillColor, int strokeColor, SurfaceColors.PathStyle dashStyle) {
        this.code = code;
        this.color = color;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.dashStyle = dashStyle;
    }

    /**
     * Unknown codes fall back to Road rather than null.
     */
    public static Surface fromCode(int code) {
        for (Surface v : values())
            if (v.code == code)
                return v;
        return Road;
    }

    /**
     * Every paint uses STROKE style, so fill paints also draw lines, only wider. Dash intervals
     * are on and off lengths: Dash1 is 20/5, Dash2 is 10/5 and Dash3 is 5/5.
     */
    private Paint createPaint(int color, int width, SurfaceColors.PathStyle style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);

        if (style != SurfaceColors.PathStyle.Fill) {
            float[] dashes;
            if (style == SurfaceColors.PathStyle.Dash1)
                dashes = new float[] {20, 5};
            else if (style == SurfaceColors.PathStyle.Dash2)
                dashes = new float[] {10, 5};
            else
                dashes = new float[] {5, 5};

            DashPathEffect dashPath = new DashPathEffect(dashes, 0);
            paint.setPathEffect(dashPath);
        }
        return paint;
    }


    public static void initPaints() {
        for (Surface v : values())
            v.initPaint();
    }

    private void initPaint() {
        // The null checks make repeated calls keep the first paints built.
        boolean useStrokePaint = (strokePaint==null && strokeColor != SurfaceColors.colorNone);

        if (fillPaint==null && fillColor != SurfaceColors.colorNone) {
            fillPaint = createPaint(fillColor, useStrokePaint ? 12 : 8, useStrokePaint ? SurfaceColors.PathStyle.Fill : dashStyle);
        }
        if (useStrokePaint) {
            strokePaint = createPaint(strokeColor, 5, dashStyle);
        }
    }

    /**
     * Codes below 0 give -1, codes 31 to 60 give 102, and codes of 61 and up keep their own value.
     * Codes below 31, and 83, give 101. Examples: 21 gives 101, 42 gives 102, 70 gives 70 and 83
     * gives 101.
     */
    public int getRenderCode() {
        if (code < 0)
            return -1;
        if (code>=31 && code!=83)
            return code<61 ? 102 : code;
        return 101;
    }

    /**
     * Same as getRenderCode, except that every code of 61 or more, including 101 and 102, becomes
     * 70.
     */
    public int getSimplifiedCode() {
        if (code < 0)
            return -1;
        if (code>=31 && code!=83)
            return code<61 ? 102 : (code>60 ? 70 : code);
        return 101;
    }

    public int getCode() {
        return code;
    }

    public int getColor() {
        return color;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }
    public Paint getStrokePaint() {
        return strokePaint;
    }



}

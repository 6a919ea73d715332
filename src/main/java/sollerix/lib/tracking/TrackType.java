/*
 * Lists the track surface and road categories as an enum, each with a numeric code, title,
 * navigation title, description and icon resources. fromCode turns a stored code back into a
 * constant and falls back to None when the code is unknown. The getters hand resource ids to the
 * UI, which resolves them to text and images.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

public class TrackType {

    /**
     * Constants are declared out of code order (83 and 85 come before 61); codes must stay unique
     * because fromCode returns the first match.
     */
    public enum TrackTypeEnum {
        /**
         * Uses the four-argument form, so nav title and description both reuse the title resource,
         * and the icon is 0.
         */
        None(0, R.string.track_type_00_title, R.string.track_type_00_title,0),
        MotorwayWithTolls(11, R.string.track_type_11_title, R.string.track_type_11_title_nav, R.string.track_type_11_description, R.drawable.ic_tracktype_11),
        MotorwayNoTolls(12, R.string.track_type_12_title, R.string.track_type_12_title_nav, R.string.track_type_12_description, R.drawable.ic_tracktype_12),
        HighwayWithTols(13, R.string.track_type_13_title, R.string.track_type_13_title_nav, R.string.track_type_13_description, R.drawable.ic_tracktype_13),
        HighwayNoTolls(14, R.string.track_type_14_title, R.string.track_type_14_title_nav, R.string.track_type_14_description, R.drawable.ic_tracktype_14),
        Primary(20, R.string.track_type_20_title, R.string.track_type_20_title_nav, R.string.track_type_20_description, R.drawable.ic_tracktype_20),
        Secondary(21, R.string.track_type_21_title, R.string.track_type_21_title_nav, R.string.track_type_21_description, R.drawable.ic_tracktype_21),
        Tetriary(22, R.string.track_type_22_title, R.string.track_type_22_title_nav, R.string.track_type_22_description, R.drawable.ic_tracktype_22),
        Unclassified(23, R.string.track_type_23_title, R.string.track_type_23_title_nav, R.string.track_type_23_description, R.drawable.ic_tracktype_23),
        Ramp(25, R.string.track_type_25_title, R.string.track_type_25_title_nav, R.string.track_type_25_description, R.drawable.ic_tracktype_25),
        UnderConstruction(29, R.string.track_type_29_title, R.string.track_type_29_title_nav, R.string.track_type_29_description, R.drawable.ic_tracktype_29),
        TrackMain(31, R.string.track_type_31_title, R.string.track_type_31_title_nav, R.string.track_type_31_description, R.drawable.ic_tracktype_31),
        TrackSecondary(41, R.string.track_type_41_title, R.string.track_type_41_title_nav, R.string.track_type_41_description, R.drawable.ic_tracktype_41),
        TrackDirty(42, R.string.track_type_42_title, R.string.track_type_42_title_nav, R.string.track_type_42_description, R.drawable.ic_tracktype_42),
        TrackVeryDirty(50, R.string.track_type_50_title, R.string.track_type_50_title_nav, R.string.track_type_50_description, R.drawable.ic_tracktype_50),
        TrackDamaged(60, R.string.track_type_60_title, R.string.track_type_60_title_nav, R.string.track_type_60_description, R.drawable.ic_tracktype_60),
        /**
         * Four-argument form with a real icon: the description falls back to the title resource.
         */
        Residential(83, R.string.track_type_83_title, R.string.track_type_83_title_nav, R.drawable.ic_tracktype_83),
        Pedestrian(85, R.string.track_type_85_title, R.string.track_type_85_title_nav, R.drawable.ic_tracktype_85),
        /**
         * From here on the icon is 0, and 0 is not a valid Android resource id, so getIconRes
         * returns 0 for these types.
         */
        FootwayEuNa(61, R.string.track_type_61_title,R.string.track_type_61_title_nav,0),
        FootwaySigned(62, R.string.track_type_62_title,R.string.track_type_62_title_nav,0),
        FootwayNoSigned(63, R.string.track_type_63_title,R.string.track_type_63_title_nav,0),
        CobbledEuNa(64, R.string.track_type_64_title,R.string.track_type_64_title_nav,0),
        CobbledSigned(65, R.string.track_type_65_title,R.string.track_type_65_title_nav,0),
        CobbledNoSigned(66, R.string.track_type_66_title,R.string.track_type_66_title_nav,0),
        TrailEuNa(67, R.string.track_type_67_title,R.string.track_type_67_title_nav,0),
        TrailPrimarySigned(68, R.string.track_type_68_title,R.string.track_type_68_title_nav,0),
        TrailSecondarySigned(69, R.string.track_type_69_title,R.string.track_type_69_title_nav,0),
        TrailPrimaryNoSigned(70, R.string.track_type_70_title,R.string.track_type_70_title_nav,0),
        TrailSecondaryNoSigned(71, R.string.track_type_71_title,R.string.track_type_71_title_nav,0),
        TrailDirtyEuNa(72, R.string.track_type_72_title,R.string.track_type_72_title_nav,0),
        TrailDirtyPrimarySigned(73, R.string.track_type_73_title,R.string.track_type_73_title_nav,0),
        TrailDirtySecondarySigned(74, R.string.track_type_74_title,R.string.track_type_74_title_nav,0),
        TrailDirtyPrimaryNoSigned(75, R.string.track_type_75_title,R.string.track_type_75_title_nav,0),
        TrailDirtySecondaryNoSigned(76, R.string.track_type_76_title,R.string.track_type_76_title_nav,0),
        NaturalLineSigned(77, R.string.track_type_77_title,R.string.track_type_77_title_nav,0),
        NaturalLineNoSigned(78, R.string.track_type_78_title,R.string.track_type_78_title_nav,0);
        
        private int code;
        private int titleRes;
        private int navTitleRes;
        private int descriptionRes;
        private int iconRes;
        
        /**
         * Passes titleRes again in the description position, so these types show their title
         * wherever a description is read.
         */
        TrackTypeEnum(int code, int titleRes, int navTitleRes, int iconRes) {
            this(code, titleRes, navTitleRes, titleRes, iconRes);
        }
        
        TrackTypeEnum(int code, int titleRes, int navTitleRes, int descriptionRes, int iconRes) {
            this.code = code;
            this.titleRes = titleRes;
            this.navTitleRes = navTitleRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
        }

        /**
         * Linear scan over values(). fromCode(62) gives FootwaySigned; an unlisted code such as 99
         * gives None rather than null or an exception.
         */
        public static TrackTypeEnum fromCode(int code) {
            for(TrackTypeEnum value : TrackTypeEnum.values()) {
                if(value.code == code) {
                    return value;
                }
            }
            return TrackTypeEnum.None;
        }

        public int getTitleRes() {
            return titleRes;
        }

        /**
         * For None and any type declared with the same resource twice, this equals getTitleRes.
         */
        public int getNavTitleRes() {
            return navTitleRes;
        }

        public int getIconRes() {
            return iconRes;
        }
    }
}

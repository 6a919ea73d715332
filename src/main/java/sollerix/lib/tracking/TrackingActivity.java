/*
 * Defines the kinds of tracked activity, each with a code, title, icon, two limits, a colour, a
 * speed factor and a maximum speed. Lookups map a stored code or an Adventure activity type onto a
 * constant, with Hike as the fallback. The builders sort types by code and turn them into a
 * SelectionList whose selected position marks the chosen type.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.selection.SelectionItem;
import sollerix.lib.selection.SelectionList;

import java.util.Arrays;
import java.util.Comparator;

public class TrackingActivity {

    /**
     * Declaration order differs from code order: MountainBike (41) is declared after Bike (42), so
     * code-sorted lists show MountainBike first.
     */
    public enum ActivityType {
        /**
         * Colours are ARGB ints with a full 0xff alpha byte.
         */
        Car(11, R.string.activity_type_0, R.drawable.activity_0_0,0, 0, 0xffff00ff, 2.0, 240.0f),
        Suv(12, R.string.activity_type_1, R.drawable.activity_1_0,0, 0, 0xffa900b2, 1.5, 240.0f),
        OffRoad(13, R.string.activity_type_2, R.drawable.activity_2_0,5, 10, 0xff79007c, 1.2, 200.0f),
        Walk(31, R.string.activity_type_5, R.drawable.activity_5_0,5, 10, 0xff06e800, 1.0, 15.0f),
        Hike(32, R.string.activity_type_6, R.drawable.activity_6_0,10, 10, 0xff09af00, 1.0, 10.0f),
        Mountain(33, R.string.activity_type_7, R.drawable.activity_7_0,10, 20, 0xff0b8e00, 1.0, 8.0f),
        Running(35, R.string.activity_type_10, R.drawable.activity_10_0,5, 10, 0xff0055ff, 1.2, 25.0f),
        MountainRunning(36, R.string.activity_type_11, R.drawable.activity_11_0,10, 10, 0xff0a429b, 1.2, 20.0f),
        Bike(42, R.string.activity_type_8, R.drawable.activity_8_0,5, 10, 0xffd10f34, 1.2, 80.0f),
        MountainBike(41, R.string.activity_type_9, R.drawable.activity_9_0,10, 20, 0xffaf153a, 1.2, 50.0f);

        private int code;
        private int titleRes;
        private int iconRes;
        private int lowLimit;
        private int highLimit;
        private int color;
        private double speedFactor;
        private float maxSpeed;

        ActivityType(int code, int titleRes, int iconRes, int lowLimit, int highLimit, int color, double speedFactor, float maxSpeed) {
            this.code = code;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.lowLimit = lowLimit;
            this.highLimit = highLimit;
            this.color = color;
            this.speedFactor = speedFactor;
            this.maxSpeed = maxSpeed;
        }

        /**
         * An unmatched code, e.g. 0, gives Hike, not null.
         */
        public static ActivityType fromCode(int typeCode) {
            for(ActivityType type : ActivityType.values()) {
                if(type.getCode() == typeCode) return type;
            }
            return Hike;
        }

        /**
         * Several adventure types fold into one activity (four bike kinds become Bike); any case
         * not listed gives Hike. A null argument throws NullPointerException, because Java
         * switches on enums that way.
         */
        public static ActivityType fromAdventureType(Adventure.ActivityType adventureType) {
            switch (adventureType) {
                case Car:
                case CampingCar:
                    return Car;
                case Suv: {
                    return Suv;
                }
                case X4Normal:
                case X4Extreme: {
                    return OffRoad;
                }
                case Walking: {
                    return Walk;
                }
                case Mountaineering:
                case RockClimbing:{
                    return Mountain;
                }
                case Hiking: {
                    return Hike;
                }
                case MountainBike: {
                    return MountainBike;
                }
                case RoadBike:
                case CityBike:
                case FamillyBike:
                case CustomBike: {
                    return Bike;
                }
                case MountainRunning: {
                    return ActivityType.MountainRunning;
                }
                case Running: {
                    return ActivityType.Running;
                }

                default:
                    return Hike;
            }
        }

        public int getCode() {
            return code;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getHighLimit() {
            return highLimit;
        }

        public int getLowLimit() {
            return lowLimit;
        }

        public int getColor() {
            return color;
        }

        public double getSpeedFactor() {
            return speedFactor;
        }

        public float getMaxSpeed() {
            return maxSpeed;
        }
    }

    /**
     * Sorts the given array in place, ascending by code.
     */
    private static void sortByCode(ActivityType[] types) {
        Arrays.sort(types, new ActivityTypeComparator());
    }

    /**
     * values() returns a fresh array each call, so sorting it leaves the enum alone. With Bike
     * selected, the sorted codes 11,12,13,31,32,33,35,36,41,42 put it at index 9. A null selection
     * leaves the position unset.
     */
    public static SelectionList buildItems(TrackingActivity.ActivityType selected) {
        ActivityType[] types = ActivityType.values();
        sortByCode(types);
        SelectionList selection = new SelectionList();
        for (ActivityType type : types) {
            selection.add(new SelectionItem(type.getCode(), type.getTitleRes(), type.getIconRes()));
            if (selected == type) {
                selection.setSelectedPosition(selection.size() - 1);
            }
        }
        return selection;
    }

    /**
     * Sorts the caller's array in place, so the caller sees it reordered. defaultType is selected
     * only if it is among types.
     */
    public static SelectionList buildItemsWithDefault(ActivityType[] types, ActivityType defaultType) {
        boolean defaultExists = false;
        sortByCode(types);
        SelectionList selection = new SelectionList();
        for (ActivityType type : types) {
            // Records whether Car was passed, so it is not added twice.
            if (type == ActivityType.Car) {
                defaultExists = true;
            }
            selection.add(new SelectionItem(type.getCode(), type.getTitleRes(), type.getIconRes()));
            if (defaultType == type) {
                selection.setSelectedPosition(selection.size() - 1);
            }
        }
        // Car is always offered, appended after the sorted types if missing
        if (!defaultExists) {
            // The appended Car never gets the selected position, even when defaultType is Car.
            ActivityType type = ActivityType.Car;
            selection.add(new SelectionItem(type.getCode(), type.getTitleRes(), type.getIconRes()));
        }
        return selection;
    }

    /**
     * Raw Comparator: compare casts both arguments, so anything that is not an ActivityType throws
     * ClassCastException.
     */
    private static class ActivityTypeComparator implements Comparator {

        public int compareCodes(ActivityType lhs, ActivityType rhs) {
            int e1 = lhs.getCode();
            int e2 = rhs.getCode();
            // Three-way comparison without subtraction: codes 41 and 42 give -1, 42 and 41 give 1,
            // equal codes give 0.
            return (e1 < e2) ? -1 : ((e1 > e2) ? 1 : 0);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareCodes((ActivityType) lhs, (ActivityType) rhs);
        }
    }
}

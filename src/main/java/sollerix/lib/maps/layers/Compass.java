/*
 * Holds the display mode of the compass and whether it is on. The mode is fixed at construction,
 * and only the enabled flag changes. Mode maps each choice to an integer code that can be stored
 * and read back with fromCode.
 */
package sollerix.lib.maps.layers;

/**
 * The compass shown by CompassLayer. It keeps the mode chosen in the preferences and follows the
 * layer's enabled state.
 */
public class Compass {
    public enum Mode {
        Off(0),
        North(1),
        Heading(2);

        /**
         * Codes 0, 1 and 2 must stay unique, since fromCode returns the first match.
         */
        private final int code;

        Mode(int code) {
            this.code = code;
        }

        /**
         * An unknown code falls back to Off, so a stale stored code still yields a usable value.
         */
        public static Mode fromCode(int code) {
            for (Mode mode : Mode.values()) {
                if (mode.getCode() == code) {
                    return mode;
                }
            }
            return Off;
        }

        public int getCode() {
            return code;
        }
    }

    private final Mode mode;
    private boolean enabled;

    public Compass(Mode mode) {
        this.mode = mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

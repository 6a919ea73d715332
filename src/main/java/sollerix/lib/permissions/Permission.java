/*
 * Tracks one runtime permission: its name, whether the app requires it, a string resource that
 * describes it, and its last known grant state. PermissionList sets the grant state from check and
 * request results through setTypeCode, and also records a confirmed flag.
 */
package sollerix.lib.permissions;

import android.content.pm.PackageManager;

public class Permission {
    public enum PermissionType {
        Denied(PackageManager.PERMISSION_DENIED), Granted(PackageManager.PERMISSION_GRANTED);

        private int code;

        PermissionType(int resultCode) { this.code = resultCode; }

        /**
         * Any code other than the granted or denied constants falls back to Denied.
         */
        public static PermissionType fromCode(int resultCode) {
            for (PermissionType r : PermissionType.values()) {
                if (r.code == resultCode) { return r; }
            }
            return PermissionType.Denied;
        }
    }

    private String name;
    /**
     * Starts as Denied, so isGranted is false until setTypeCode records a granted result.
     */
    private PermissionType type = PermissionType.Denied;
    private boolean required;
    private int descriptionRes;
    private boolean confirmed;

    public Permission(String name, boolean required, int descriptionRes) {
        this.name = name;
        this.required = required;
        this.descriptionRes = descriptionRes;
    }

    public String getName() { return name; }
    public void setTypeCode(int resultCode) { type = PermissionType.fromCode(resultCode); }
    public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }
    public boolean isRequired() { return required; }
    public int getDescriptionRes() { return descriptionRes; }
    public boolean isGranted() { return type == PermissionType.Granted; }

}

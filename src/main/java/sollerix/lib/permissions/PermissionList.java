/*
 * Keeps the app's default runtime permissions and two summary flags for an activity: whether every
 * required permission is granted, and whether the set can be requested. refreshStatus reads the
 * live grant state, and onRequestResult applies the outcome of a permission request. markRequested
 * records optional permissions as asked in Preferences, and that record feeds the requestable flag
 * on the next refresh. Before Android M nothing is added, both flags are true, and isGranted
 * answers true for any name.
 */
package sollerix.lib.permissions;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class PermissionList extends ArrayList<Permission> {
    @SuppressLint("InlinedApi")
    private void addDefaultPermissions() {
        addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, R.string.permission_external_storage);
        addPermission(Manifest.permission.ACCESS_FINE_LOCATION, true, R.string.permission_location);
        addPermission(Manifest.permission.READ_PHONE_STATE, false, R.string.permission_system_read_phone_state);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor tests it.
     */
    private boolean legacyDevice = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    private FragmentActivity activity;
    private boolean allGranted;
    private boolean requestable;

    public PermissionList(FragmentActivity activity) {
        if (legacyDevice) {
            allGranted = true;
            requestable = true;
            return;
        }

        this.activity = activity;
        addDefaultPermissions();
        refreshStatus();
    }

    private void addPermission(String name, boolean required, int descriptionRes) { super.add(new Permission(name, required, descriptionRes)); }

    /**
     * Returns null when the name is not in the list, which on legacy devices is true for every
     * name.
     */
    public Permission findPermission(String name) {
        for (Permission p : this) {
            if (p.getName().equals(name)) { return p; }
        }
        return null;
    }

    @SuppressLint("NewApi")
    public void refreshStatus() {
        if (legacyDevice) { return; }

        Preferences preferences = Preferences.getInstance();

        allGranted = true;
        requestable = true;
        for (Permission p : this) {
            p.setTypeCode(activity.checkSelfPermission(p.getName()));
            if (!p.isGranted()) {
                boolean confirmed = preferences.isPermissionAsked(p.getName());
                if (!confirmed) { requestable = false; }

                if (p.isRequired()) { allGranted = false; }
                else if (!confirmed) { confirmed = activity.shouldShowRequestPermissionRationale(p.getName()); }
                p.setConfirmed(confirmed);
            }
        }
        return;
    }

    public void onRequestResult(String[] permissions, int[] grantResults) {
        Preferences preferences = Preferences.getInstance();

        // permissions and grantResults are parallel arrays matched by index. Every optional
        // permission is marked as asked on each pass, whether or not it appears in the result, and
        // an empty result marks nothing.
        for (int i = 0; i < permissions.length; i++) {
            for (Permission p : this) {
                if (permissions[i].equals(p.getName())) { p.setTypeCode(grantResults[i]); }
                if (!p.isRequired()) { preferences.setPermissionAsked(p.getName(), true); }
            }
        }

        // Here requestable can only be cleared, never set back to true; refreshStatus resets it.
        allGranted = true;
        for (Permission p : this) {
            if (!p.isGranted()) {
                requestable = false;
                if (p.isRequired()) { allGranted = false; }
            }
        }
    }

    /**
     * Records each denied optional permission as asked, so the next refreshStatus does not clear
     * requestable because of it.
     */
    public void markRequested() {
        Preferences preferences = Preferences.getInstance();
        for (Permission p : this) {
            if (!p.isGranted() && !p.isRequired()) { preferences.setPermissionAsked(p.getName(), true); }
        }
    }

    public boolean isGranted(String name) {
        if (legacyDevice) { return true; }

        Permission p = findPermission(name);
        if (p == null) { return false; }
        return p.isGranted();
    }

    /**
     * Lists every permission that is not granted, required or not; the array is empty on legacy
     * devices because the list stays empty.
     */
    public String[] getDeniedPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        for (Permission p : this) {
            if (!p.isGranted()) { permissions.add(p.getName()); }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public boolean isAllGranted() { return allGranted; }
    public boolean isRequestable() { return requestable; }
}

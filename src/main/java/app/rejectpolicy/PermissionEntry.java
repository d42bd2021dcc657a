/*
 * Holds one permission name parsed from the update list; toString prints empty when unset.
 */
package app.rejectpolicy;

import android.text.TextUtils;

public class PermissionEntry {
    public String permission;
    @Override
    public String toString() {
        return TextUtils.isEmpty(permission) ? "" : permission;
    }
}

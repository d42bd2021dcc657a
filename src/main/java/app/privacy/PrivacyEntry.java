/*
 * Wraps one package name with a permission bitmask, in which bit i stands for the permission at
 * position i of PermissionTables.getShortNames().
 */
package app.privacy;

import app.permission4.PermissionTables;

public class PrivacyEntry {

    public PrivacyEntry(String pkg, Long cap) {
        pkgName = pkg;
        bits = cap;
    }

    public boolean hasPermission(String permission) {
        if (!PermissionTables.getShortNames().contains(permission)) {
            return false;
        }
        int index = PermissionTables.getShortNames().indexOf(permission);
        if (index == -1) {
            return false;
        }
        // For a permission at position 3, the mask 1L << 3 is 8, so the result is true only when
        // bit 3 of bits is set.
        boolean result = (bits & (1L << index)) != 0;
        return result;
    }

    public String getPkgName() {
        return pkgName;
    }

    public long getBits() {
        return bits;
    }

    private String pkgName;
    private long bits;
}

/*
 * Keeps a static, per-package cache of 4-bit permission flags. getFlags fills the cache on a miss
 * from PrivacyProtectUtils. applyFlags turns ContentValues keys into flag bits. updateFlags edits
 * a package's current flags with it, while setFlagsFromValues builds flags from zero.
 */
package app.privacy.settings;

import android.content.ContentValues;
import android.content.Context;
import android.util.ArrayMap;

import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;

import java.util.Map;

public class NotificationFlagCache {

    /**
     * Shared by all callers and not synchronized, so it should only be used from one thread.
     */
    private static ArrayMap<String, Integer> flagCache =
            new ArrayMap<String, Integer>();

    /**
     * Only keys found in PermissionTables.getShortNames() change the flag, and other keys are
     * ignored. A null value clears that key's bit, and any other value sets it.
     */
    public static int applyFlags(ContentValues contentValues,
            int flag) {
        for (String shortName : contentValues.keySet()) {
            int op = PermissionTables.getShortNames().indexOf(shortName);
            if (op != -1) {
                // Index 0 maps to bit 8 and index 3 to bit 1. For example, flag 10 with a non-null
                // value at index 1 gives mask 4 and a result of 14.
                int mask = (1 << (4 - op - 1));
                if (contentValues.get(shortName) == null) {
                    flag &= ~mask;
                    // Keeps only the low four bits after clearing.
                    flag = 0xF & flag;
                } else {
                    flag |= mask;
                }
            }
        }
        return flag;
    }

    /**
     * On a miss the result is cached even when it is 0, so a package with no stored state is not
     * queried again until clearFlags removes it.
     */
    public static int getFlags(Context context, String packageName) {
        int flag = 0;
        if (flagCache.keySet().contains(packageName)) {
            flag = flagCache.get(packageName);
        } else {
            Map<String, Integer> packagesMap = PrivacyProtectUtils.getPermissionStates(
                    context, packageName);
            if (packagesMap.containsKey(packageName)) {
                flag = packagesMap.get(packageName);
            }
            flagCache.put(packageName, flag);
        }
        return flag;
    }

    public static void clearFlags(String packageName) {
        flagCache.remove(packageName);
    }

    public static void putFlags(String packageName, int flags) {
        flagCache.put(packageName, flags);
    }

    public static void updateFlags(Context context,
            String packageName, ContentValues contentValues) {
        // Starts from the cached or freshly queried flags, so keys absent from contentValues keep
        // their bits.
        int flag = getFlags(context, packageName);
        flag = applyFlags(contentValues, flag);
        flagCache.put(packageName, flag);
    }

    public static void setFlagsFromValues(String packageName, ContentValues contentValues) {
        // Starts from 0, so any bit not set by contentValues ends up cleared.
        int flag = applyFlags(contentValues, 0);
        flagCache.put(packageName, flag);
    }
}

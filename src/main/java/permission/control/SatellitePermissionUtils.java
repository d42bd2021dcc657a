/*
 * Detects which satellite SMS permissions the device defines and hands them to AppNameUtils. Each
 * family's support check runs once and is cached in a static Boolean. Support means the send
 * permission is defined by one expected package with the required flag bits.
 */
package permission.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.ArraySet;

import java.util.Set;

public class SatellitePermissionUtils {
    /**
     * Null until the first check; after that the cached result is reused, so later package changes
     * are not seen.
     */
    private static Boolean tiantongSupported = null;
    private static Boolean beidouSupported = null;

    /**
     * Adds the send and receive permissions for each supported family; when neither family is
     * supported, AppNameUtils is not called.
     */
    public static void updateSatelliteSmsPermissions(Context context) {
        Set<String> permissions = new ArraySet<>();

        if (isTiantongSupported(context)) {
            permissions.add("com.android.permission.SEND_TIANTONG_SMS");
            permissions.add("com.android.permission.RECEIVE_TIANTONG_SMS");
        }

        if (isBeidouSupported(context)) {
            permissions.add("com.android.permission.SEND_BEIDOU_SMS");
            permissions.add("com.android.permission.RECEIVE_BEIDOU_SMS");
        }

        if (permissions.isEmpty()) {
            return;
        }

        AppNameUtils.addSatellitePermissions(permissions);
    }

    public static boolean isBeidouSupported(Context context) {
        if (beidouSupported == null) {
            beidouSupported = hasPermissionFromPackage(context,
                    "com.android.permission.SEND_BEIDOU_SMS", "com.oplus.rsmcsatellite");
        }
        return beidouSupported;
    }

    /**
     * True only when the permission is declared by controlPkg, has bit 0x40000000 set and has bit
     * 2 clear. An undefined permission gives false.
     */
    private static boolean hasPermissionFromPackage(Context context,
                                                    String perm,
                                                    String controlPkg) {
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo permInfo = pm.getPermissionInfo(perm, 0);
            // if permission not from specified package, ignore
            return controlPkg.equals(permInfo.packageName)
                    && ((permInfo.flags & 0x40000000) != 0
                    && (permInfo.flags & 2) == 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Uses exact, case-sensitive comparison, and also accepts the permission group name; a null
     * perm throws.
     */
    public static boolean isSatelliteSmsPermission(String perm) {
        return perm.equals("com.android.permission.SEND_TIANTONG_SMS")
                || perm.equals("com.android.permission.RECEIVE_TIANTONG_SMS")
                || perm.equals("com.android.permission.SEND_BEIDOU_SMS")
                || perm.equals("com.android.permission.RECEIVE_BEIDOU_SMS")
                || perm.equals("android.permission-group.SATELLITE_SMS");
    }

    /**
     * The Beidou check, and so its caching, runs only when Tiantong is unsupported.
     */
    public static boolean isSatelliteSmsSupported(Context context) {
        return isTiantongSupported(context) || isBeidouSupported(context);
    }

    public static boolean isTiantongSupported(Context context) {
        if (tiantongSupported == null) {
            tiantongSupported = hasPermissionFromPackage(context,
                    "com.android.permission.SEND_TIANTONG_SMS", "com.oplus.ttsatellite");
        }
        return tiantongSupported;
    }

}

package app.permission.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * Special app access: the permissions the system's "Special app access" settings manage per app
 * (display over other apps, modify system settings, usage access, install unknown apps, all
 * files access, alarms, Do Not Disturb, Wi-Fi control, media management, full-screen
 * notifications, turning the screen on).
 */
public final class PermissionSpecialAccessUtils {
    private static final List<String> SPECIAL_ACCESS_PERMISSIONS = Arrays.asList(
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.WRITE_SETTINGS",
            "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.MANAGE_EXTERNAL_STORAGE",
            "android.permission.SCHEDULE_EXACT_ALARM",
            "android.permission.ACCESS_NOTIFICATION_POLICY",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.MANAGE_MEDIA",
            "android.permission.USE_FULL_SCREEN_INTENT",
            "android.permission.TURN_SCREEN_ON");

    private PermissionSpecialAccessUtils() {
    }

    /**
     * True when the package, installed under the given uid, requests any special-access
     * permission.
     */
    public static boolean hasSpecialAccess(Context context, String packageName, int uid) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.uid != uid
                || packageInfo.requestedPermissions == null) {
            return false;
        }
        for (String permission : packageInfo.requestedPermissions) {
            if (SPECIAL_ACCESS_PERMISSIONS.contains(permission)) {
                return true;
            }
        }
        return false;
    }
}

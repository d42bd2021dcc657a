package app.jaltalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * Keeps, per user, when each newly installed package was added, in the preferences
 * "package_tracker" under "userId:package" keys.
 */
public final class PermissionPackageTracker {
    private static PermissionPackageTracker instance;

    private final SharedPreferences prefs;

    private PermissionPackageTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("package_tracker", 0);
    }

    public static synchronized PermissionPackageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionPackageTracker(context);
        }
        return instance;
    }

    public void onPackageAdded(PackageInfo packageInfo, int userId) {
        if (packageInfo == null) {
            return;
        }
        prefs.edit().putLong(userId + ":" + packageInfo.packageName, packageInfo.firstInstallTime).apply();
    }
}

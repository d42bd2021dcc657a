package utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Version checks of other installed apps. */
public final class PackageChecker {
    private PackageChecker() {
    }

    /** True when the package is installed with at least the given version code. */
    public static boolean isVersionSupported(Context context, int minVersion, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode() >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

package control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Deletes what the app keeps per package outside the permission tables once the package is gone:
 * its first-boot marker and its control-center entry.
 */
public final class PackageDataCleaner {
    private PackageDataCleaner() {
    }

    public static void clearPackageData(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        SharedPreferences firstBoot = context.getSharedPreferences("first_boot_completed_app_list", 0);
        if (firstBoot.contains(packageName)) {
            firstBoot.edit().remove(packageName).apply();
        }
        SharedPreferences controlled = context.getSharedPreferences("controlled_app_info", Context.MODE_PRIVATE);
        if (controlled.contains(packageName)) {
            controlled.edit().remove(packageName).apply();
        }
    }
}

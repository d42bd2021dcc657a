/*
 * Reads the platform's auto-revoke settings and decides, per package, whether unused-app
 * permission revocation applies. isAutoRevokeEnabled needs the DeviceConfig check frequency and
 * unused threshold both positive and the threshold not Long.MAX_VALUE; shouldAutoRevoke consults
 * the package's app op and target SDK. getLauncherPackages separately lists packages with an
 * enabled launcher activity.
 */
package permission.control;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.permission.PermissionManager;
import android.provider.DeviceConfig;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoRevokeUtils {
    private static String getAutoRevokeParameters(Context ctx) {
        return Settings.Global.getString(ctx.getContentResolver(), "auto_revoke_parameters");
    }

    /**
     * Only logs the global settings string; the returned value comes from DeviceConfig alone,
     * defaulting to 15 days.
     */
    private static long getCheckFrequencyMillis(Context ctx) {
        Log.d("AutoRevokePermissionsUtils", "auto revoke parameters: " + getAutoRevokeParameters(ctx));
        return DeviceConfig.getLong("permissions", "auto_revoke_check_frequency_millis", TimeUnit.DAYS.toMillis(15L));
    }

    /**
     * A package with several enabled launcher activities appears once per activity, since the list
     * is not deduplicated.
     */
    public static ArrayList<String> getLauncherPackages(Context ctx) {
        ArrayList<String> launchers = new ArrayList<>();
        PackageManager packageManager = ctx.getPackageManager();
        Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                String pkg = activityInfo.packageName;
                if (pkg != null && activityInfo.enabled) {
                    launchers.add(pkg);
                }
            }
        }
        return launchers;
    }

    /**
     * Defaults to 90 days; isAutoRevokeEnabled treats Long.MAX_VALUE as disabled.
     */
    public static long getUnusedThresholdMillis(Context ctx) {
        return DeviceConfig.getLong("permissions", "auto_revoke_unused_threshold_millis2", TimeUnit.DAYS.toMillis(90L));
    }

    public static boolean isAutoRevokeEnabled(Context ctx) {
        return getCheckFrequencyMillis(ctx) > 0 && getUnusedThresholdMillis(ctx) > 0 && getUnusedThresholdMillis(ctx) != Long.MAX_VALUE;
    }

    /**
     * A null package gives false; pkg.applicationInfo must be set, since its uid and target SDK
     * are read.
     */
    public static boolean shouldAutoRevoke(Context ctx, PackageInfo pkg) {
        if (pkg == null) {
            return false;
        }
        PermissionManager permissionManager = (PermissionManager) ctx.getSystemService("permission");
        AppOpsManager appOps = (AppOpsManager) ctx.getSystemService("appops");
        // Allowed means auto revoke is on; a mode other than allowed or default means opted out.
        int mode = appOps.unsafeCheckOpNoThrow("android:auto_revoke_permissions_if_unused", pkg.applicationInfo.uid, pkg.packageName);
        switch (mode) {
            case AppOpsManager.MODE_ALLOWED:
                return true;
            case AppOpsManager.MODE_DEFAULT:
                // With the flag set, default-mode apps are always revoked; otherwise old targets,
                // up to SDK 30 on automotive or 29 elsewhere, are exempt.
                if (DeviceConfig.getBoolean("app_hibernation", "app_hibernation_targets_pre_s_apps", false)) {
                    return true;
                }
                boolean isAutomotive = ctx.getPackageManager().hasSystemFeature("android.hardware.type.automotive");
                // Example: a target SDK of 30 is revoked on a phone (30 > 29) but exempt on
                // automotive (30 is not above 30).
                int targetSdk = isAutomotive ? 30 : 29;
                return pkg.applicationInfo.targetSdkVersion > targetSdk;
            default:
                return false;
        }
    }
}

/*
 * Static helpers over PackageManager for the calling context: look up application info and labels,
 * list packages that have enabled launcher activities, classify system apps, and switch this app's
 * own components on or off. Lookups turn NameNotFoundException into null or false instead of
 * throwing. isSystemAppEnabled checks a feature flag before any lookup and answers true for bad
 * input, while isSystemApp answers false for the same input.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.oplus.multiapp.OplusMultiAppManager;

import java.util.ArrayList;
import java.util.List;

import pritenix.FeatureFlags;
import app.log.Logger2;

public class PackageUtils {
    private static final String[] viewActions = new String[]{Intent.ACTION_VIEW};

    public static ApplicationInfo getApplicationInfo(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Both direct-boot flags are passed, so packages are found whether or not they are
            // direct-boot aware, for example while the user is still locked.
            return pm.getApplicationInfo(packageName, PackageManager.MATCH_DIRECT_BOOT_AWARE
                    | PackageManager.MATCH_DIRECT_BOOT_UNAWARE);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A null targetPackage lists launcher activities of all packages. A package appears once for
     * each launcher activity it has, so the list can contain duplicates.
     */
    public static ArrayList<String> getLauncherPackages(Context context, String targetPackage) {
        ArrayList<String> newAllowList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
        if (result == null) return newAllowList;
        for (ResolveInfo resolveInfo : result) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String pkg = activityInfo.packageName;
            // Activities whose enabled flag is false are skipped.
            if (pkg != null && activityInfo.enabled) {
                newAllowList.add(pkg);
            }
        }
        return newAllowList;
    }

    public static String getAppLabel(Context context, String packageName) {
        int userId = context.getUserId();
        return getAppLabelForUser(context, packageName, userId);
    }

    /**
     * userId only chooses between two paths. 999 takes the alias from the multi-app manager; any
     * other id uses this context's package manager, not one for that user. An unknown package
     * gives null.
     */
    public static String getAppLabelForUser(Context context, String packageName, int userId) {
        String result;
        if (userId == 999) {
            result = OplusMultiAppManager.getInstance().getMultiAppAlias(packageName);
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                result = pm.getApplicationLabel(info).toString();
            } catch (PackageManager.NameNotFoundException e) {
                result = null;
            }
        }

        return result;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageInfo == null){
            return false;
        }
        // Updated system apps count too. For example, flags with only FLAG_UPDATED_SYSTEM_APP set
        // still return true.
        int flags = packageInfo.applicationInfo.flags;
        boolean isSysApp = ((flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        boolean isSysUpd = ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        return isSysApp || isSysUpd;
    }

    public static boolean isSystemAppEnabled(Context context, String packageName) {
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            //总是处于开启状态
            return true;
        }

        ApplicationInfo info;
        // Missing input counts as enabled, not disabled.
        if (context == null || TextUtils.isEmpty(packageName)) {
            Logger2.warn("PackageUtils", "isSystemAppEnabledForExp return true for context is null or package name is null!");
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // MATCH_SYSTEM_ONLY means a package that is not a system app is not found, so it is
            // reported as disabled. Any exception is treated the same way.
            info = pm.getApplicationInfo(packageName, PackageManager.MATCH_SYSTEM_ONLY);
        } catch (Exception e) {
            info = null;
            Logger2.warn("PackageUtils", "isSystemAppEnabledForExp : e = " + e.getMessage());
        }
        boolean isEnabled = info != null && info.enabled;
        Logger2.debug("PackageUtils", "isSystemAppEnabledForExp : " + isEnabled + " packageName : " + packageName);
        return isEnabled;
    }

    public static void setComponentEnabled(Context context, Class className, int newState) {
        ComponentName componentName = new ComponentName(context, className);
        PackageManager pm = context.getPackageManager();
        int oldState = pm.getComponentEnabledSetting(componentName);
        // The setting is written only when it differs, so repeated calls with the same state do
        // nothing. DONT_KILL_APP keeps the app's process running while the component changes.
        if (oldState != newState) {
            pm.setComponentEnabledSetting(componentName, newState,
                    PackageManager.DONT_KILL_APP);
            Logger2.debug("PackageUtils", className.getSimpleName() + " setComponentEnabled: " + newState);
        }
    }
}

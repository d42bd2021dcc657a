/*
 * Static helpers for the default-app code: package and setup checks, the feature flag that
 * switches default-app handling, and the role and vendor calls that change which app is the
 * default.
 */
package app.defaults3;

import android.annotation.TargetApi;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import websearch.DefaultBrowserApp;
import app.websearch.DefaultWebSearchApp;

import pritenix.FeatureFlags;

import java.util.Collection;
import java.util.List;

public class DefaultAppUtils {

    /**
     * Calls a vendor package manager method through reflection, so on devices without that class
     * the failure is only logged. A null context or empty name returns before any lookup.
     */
    public static void clearCustomizeDefaultApps(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            Class<?> cls = Class.forName("android.content.pm.OplusPackageManager");
            Object packageManager = cls.getConstructor(Context.class).newInstance(context);
            cls.getMethod("clearPackageDefaultApps", String.class).invoke(packageManager, packageName);
        } catch (Exception e) {
            Log.e("DefaultAppUtils", "clearCustomizeDefaultApps error", e);
        }
    }

    /**
     * True only when the global provisioned flag and the per-user setup flag are both nonzero; a
     * missing setting reads as 0 and counts as incomplete.
     */
    public static boolean isSetupComplete(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0) != 0 && Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) != 0;
    }

    public static boolean isDefaultAppsEnabled() {
        return FeatureFlags.isPermissionInterceptEnabled();
    }

    /**
     * False for a null or empty collection and for a null name, so callers can pass a list that is
     * not yet filled.
     */
    public static boolean containsPackage(Collection<String> collection, String packageName) {
        if (collection == null || collection.isEmpty()) {
            return false;
        }
        if (packageName == null) {
            return false;
        }
        return collection.contains(packageName);
    }

    /**
     * A missing package surfaces as NameNotFoundException and is reported as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = true;
        try {
            if (context.getPackageManager().getPackageInfo(packageName, 0) == null) {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            installed = false;
        }
        return installed;
    }

    private static void logRoleResult(String role, String packageName, Boolean success) {
        if (success.booleanValue()) {
            Log.i("DefaultAppUtils", "Package added as role holder, role: " + role + ", package: " + packageName);
            return;
        }
        Log.i("DefaultAppUtils", "Failed to add package as role holder, role: " + role + ", package: " + packageName);
    }

    /**
     * Applies the web search default and then the browser default only when default-app handling
     * is switched off; with it on, nothing is done.
     */
    public static void initDefaultApps(Context context) {
        if (isDefaultAppsEnabled()) {
            return;
        }
        new DefaultWebSearchApp(context).applyDefaultWebSearch();
        new DefaultBrowserApp(context).applyDefaultBrowser();
    }

    /**
     * Returns when the package is already the first holder of the role. Otherwise RoleManager adds
     * it for the context's user, and the result arrives later on the main executor, where it is
     * only logged.
     */
    @TargetApi(29)
    public static void addRoleHolder(String role, String packageName, Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        List<String> roleHolders = roleManager.getRoleHolders(role);
        if (roleHolders.size() > 0 && TextUtils.equals(roleHolders.get(0), packageName)) {
            Log.d("DefaultAppUtils", packageName + " is already role holder, return");
            return;
        }
        roleManager.addRoleHolderAsUser(role, packageName, 0, context.getUser(), context.getMainExecutor(), result -> logRoleResult(role, packageName, result));
    }
}

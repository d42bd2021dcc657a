/*
 * Decides and applies floating-window states for installed packages, writing each one through
 * SystemAlertManager.setAlertState. shouldAllowSystemAlert is the shared rule behind
 * allowQualifiedApps and recoverSystemAlertSettings. It draws on the manager's signature list, the
 * manager's user config and the static customAlertList, which readCustomizeAlertList must fill
 * before that list has any effect. applyMdmOrder applies the flag-provided allow and disallow
 * lists directly, and scheduleRecoverSettings runs the recovery on the manager's handler.
 */
package app.systemalert;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oplus.settings.OplusSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritenix.FeatureFlags;
import permission.control.PackageNameFilter;

public class SystemAlertManager2 {
    /**
     * Packages that shouldAllowSystemAlert does not count as system apps, even when they carry the
     * system flag.
     */
    private static final List<String> whitelistPackages = Arrays.asList("com.google.android.apps" +
                                                    ".photos");
    /**
     * App-op name string for the floating-window permission, as mapped by
     * AppOpsManager.permissionToOp.
     */
    public static final String OP_SYSTEM_ALERT_WINDOW = AppOpsManager.permissionToOp(
                                    android.Manifest.permission.SYSTEM_ALERT_WINDOW);
    /**
     * Packages allowed regardless of their system flag or signature; the list stays empty until
     * readCustomizeAlertList replaces it.
     */
    private static List<String> customAlertList = new ArrayList<>();

    /**
     * Sets every allow-list package to state 0, the value of AppOpsManager.MODE_ALLOWED, and then
     * every disallow-list package to state 2. Because the disallow list runs second, a package on
     * both lists ends with 2.
     */
    public static void applyMdmOrder(Context context) {
        List<String> defaultList = FeatureFlags.getFloatWindowAllowList(context);
        List<String> revertList = FeatureFlags.getFloatWindowDisallowList(context);
        if (!defaultList.isEmpty()) {
            android.util.Log.d("SystemAlertManager", "MdmOrderApp defaultList : " + defaultList);
            for (String item : defaultList) {
                SystemAlertManager.getInstance().setAlertState(context, item, 0);
            }
        }
        if (!revertList.isEmpty()) {
            android.util.Log.d("SystemAlertManager", "MdmOrderApp revertList : " + revertList);
            for (String item : revertList) {
                SystemAlertManager.getInstance().setAlertState(context , item, 2);
            }
        }
    }

    /**
     * Grants the floating-window state to each installed package that passes
     * shouldAllowSystemAlert; packages that fail are left unchanged, never revoked.
     */
    public static void allowQualifiedApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();

        List<PackageInfo> pkgInfo = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (pkgInfo == null) {
            return;
        }

        for (int i = 0; i < pkgInfo.size(); i++) {
            String pkgName = pkgInfo.get(i).packageName;
            Boolean allowed = shouldAllowSystemAlert(ctx, pkgInfo.get(i), pkgName);
            if (allowed) {
                SystemAlertManager.getInstance().setAlertState(ctx, pkgName, AppOpsManager.MODE_ALLOWED);
            }
        }
    }

    /**
     * Returns the current floating-window op mode, keyed by package name, for each installed
     * package that requests the permission, or null if the package list is null.
     */
    public static Map<String, Integer> getSystemAlertOpModes(Context ctx) {
        Map<String, Integer> opSaw = new HashMap<>();
        AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        PackageManager pm = ctx.getPackageManager();

        List<PackageInfo> pkgInfo = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (pkgInfo == null) {
            return null;
        }
        for (int i = 0; i < pkgInfo.size(); i++) {
            String pkgName = pkgInfo.get(i).packageName;
            if (requestsSystemAlertPermission(pkgInfo.get(i))) {
                int permission = aom.checkOpNoThrow(AppOpsManager.OP_SYSTEM_ALERT_WINDOW,
                        pkgInfo.get(i).applicationInfo.uid, pkgName);
                opSaw.put(pkgName, permission);
            }
        }
        return opSaw;
    }

    /**
     * True only when the package's requested permissions include SYSTEM_ALERT_WINDOW; a null or
     * empty array gives false.
     */
    public static boolean requestsSystemAlertPermission(PackageInfo packageInfo) {
        String[] packages = packageInfo.requestedPermissions;
        if (packages == null || packages.length <= 0) {
            return false;
        }
        return Arrays.asList(packages)
                .contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    /**
     * Looks up the expected sign for the package in the manager's signature list and passes the
     * comparison to PackageNameFilter; a missing or null sign gives false.
     */
    public static boolean isSignatureMatch(Context ctx, String pkgName) {
        String sign = SystemAlertManager.getInstance().getRusList().get(pkgName);
        if (sign == null) {
            android.util.Log.d("SystemAlertManager",
                    "isSignatureMatch: {pkg=" + pkgName + " ,sign=null} doesn't match.");
            return false;
        }
        return PackageNameFilter.isSignatureMatch(ctx, pkgName, sign);
    }

    /**
     * True for any package with an entry in the manager's user config, whatever the stored value.
     */
    public static boolean hasUserConfig(String pkgName) {
        Map<String, Integer> userConfigMap = SystemAlertManager.getInstance().getUserConfig();
        return userConfigMap != null && userConfigMap.containsKey(pkgName);
    }

    /**
     * Re-evaluates each package in the stored user config: passing packages get MODE_ALLOWED, the
     * others MODE_DEFAULT, and the file is then emptied. If anything throws inside the loop, the
     * emptying write is skipped, so the file keeps its entries.
     */
    static void recoverSystemAlertSettings(Context ctx) {
        try {
            Map<String, Integer> userConfig = SystemAlertConfig.readUserConfig(ctx);
            if (userConfig != null) {
                for (Map.Entry<String, Integer> entry : userConfig.entrySet()) {
                    String pkgName = entry.getKey();
                    if (SystemAlertManager2.shouldAllowSystemAlert(ctx, null, pkgName)) {
                        SystemAlertManager.getInstance().setAlertState(ctx, pkgName, AppOpsManager.MODE_ALLOWED);
                    } else {
                        SystemAlertManager.getInstance().setAlertState(ctx, pkgName, AppOpsManager.MODE_DEFAULT);
                    }
                }
                OplusSettings.writeConfigString(ctx, "systemalert/system_alert_user_config.xml", 0, "");
            } else {
                android.util.Log.d("SystemAlertManager", "no need recoverySystemAlertSettings");
            }
        } catch (Exception e) {
            android.util.Log.e("SystemAlertManager", "recoverySystemAlertSettings error", e);
        }
    }

    /**
     * Allows a package that is a system app outside whitelistPackages, has a registered and
     * matching signature, or is in customAlertList, provided it also requests the permission and
     * has no user config. Example: a system app that requests the permission but has a user entry
     * gives false. A null pkgInfo is looked up by name, and an unknown package gives false.
     */
    public static boolean shouldAllowSystemAlert(Context ctx, PackageInfo pkgInfo, String pkgName) {
        if (pkgInfo == null) {
            try {
                pkgInfo = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        if (pkgInfo == null) {
            return false;
        }
        boolean isRegisteredSign = SystemAlertManager.getInstance().getRusList().containsKey(pkgName)
                && isSignatureMatch(ctx, pkgName);
        boolean isSystemApp = ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                && !whitelistPackages.contains(pkgName);

        boolean ret = isSystemApp || isRegisteredSign
                || SystemAlertManager2.customAlertList.contains(pkgName);
        ret = ret && requestsSystemAlertPermission(pkgInfo);
        ret = ret && !hasUserConfig(pkgName);
        return ret;
    }

    /**
     * Replaces customAlertList with the flag allow list, the same list that applyMdmOrder grants
     * from.
     */
    public static void readCustomizeAlertList(Context context) {
        customAlertList = FeatureFlags.getFloatWindowAllowList(context);
        android.util.Log.d("SystemAlertManager", "readCustomizeAlertList during boot-up ");
    }

    /**
     * Posts the recovery to the manager's handler and returns at once; the work runs on that
     * handler's thread.
     */
    public static void scheduleRecoverSettings(Context context) {
        SystemAlertManager.getInstance().getHandler().post(() -> recoverSystemAlertSettings(context));
    }
}

/*
 * Sets the install-packages app op for the packages FeatureFlags lists as auto-allowed install
 * sources. applyInstallAppOps acts only when that list is non-empty, and through
 * applyToInstalledPackages and applyToPackages calls setInstallAppOpsForPackage for each name with
 * mode 0, AppOpsManager.MODE_ALLOWED. Each package must declare REQUEST_INSTALL_PACKAGES and
 * belong to the given user before its mode is written.
 */
package permission.control;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.Logger2;
import pritenix.FeatureFlags;

public class InstallAppOpsUtils {
    private static final List<String> defaultPackages;

    static {
        List<String> list = new ArrayList<>();
        defaultPackages = list;
        list.add("com.android.bluetooth");
        defaultPackages.add("com.android.nfc");
    }

    public static void applyInstallAppOps(Context context, int userId) {
        List<String> pkgList = FeatureFlags.getAutoAllowedInstallSources(context);
        if (!pkgList.isEmpty()) {
            Logger2.debug("CustomFunUtils", "dealInstallAppOps");
            applyToInstalledPackages(context, userId);
        }
    }

    public static void applyToInstalledPackages(Context context, int userId) {
        List<String> pkgList = FeatureFlags.getAutoAllowedInstallSources(context);
        applyToPackages(context, pkgList, userId);
    }

    /**
     * A null context or list does nothing. Per-package failures are caught inside
     * setInstallAppOpsForPackage, so one bad name does not stop the loop.
     */
    public static void applyToPackages(Context context, List<String> pkgList, int userId) {
        if (context != null && pkgList != null) {
            try {
                for (String pkg : pkgList) {
                    Logger2.error("CustomFunUtils", "pkg: " + pkg);
                    setInstallAppOpsForPackage(context, pkg, 0, userId);
                }
            } catch (Exception e) {
                Logger2.error("CustomFunUtils", "openInstallAppOps:" + e.getMessage());
            }
        }
    }

    /**
     * Only packages declaring REQUEST_INSTALL_PACKAGES are changed. The requested
     * permissions may be null and throw, leaving the package unchanged.
     */
    public static void setInstallAppOpsForPackage(Context context, String pkgName, int mode, int userId) {
        boolean hasInstallPerm = false;
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (pkgInfo != null && Arrays.asList(pkgInfo.requestedPermissions).contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                hasInstallPerm = true;
                Logger2.debug("CustomFunUtils", "request install : " + pkgName);
            }
        } catch (Exception e) {
            Logger2.error("CustomFunUtils", "search error : " + pkgName + ",ex:" + e.getMessage());
        }
        if (hasInstallPerm) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService("appops");
                // pkgInfo is non-null here because hasInstallPerm is set only after the null
                // check.
                int uid = pkgInfo.applicationInfo.uid;
                // UserHandle.getUserId divides the uid by the per-user range, e.g. uid 1010123
                // belongs to user 10; a package found under another user is left alone.
                if (UserHandle.getUserId(uid) != userId) {
                    Logger2.warn("CustomFunUtils", "uid: " + uid + " not exist in user: " + userId + ", so skip!");
                    return;
                } else if (appOps.unsafeCheckOpRaw("android:request_install_packages", uid, pkgName) != mode) {
                    appOps.setMode(66, uid, pkgName, mode);
                    Logger2.debug("CustomFunUtils", "install : " + pkgName + " , " + mode);
                }
            } catch (Exception e2) {
                Logger2.error("CustomFunUtils", "set error : " + pkgName + ",ex:" + e2.getMessage());
            }
        }
    }
}

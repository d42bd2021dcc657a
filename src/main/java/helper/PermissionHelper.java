package helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.jaltalor.PermissionConstants;
import permission.control.PackageInfoUtils;

/**
 * Permission checks for an app's permission page.
 */
public class PermissionHelper {

    /**
     * Whether the app asks for a runtime permission that none of the groups this app lists
     * (PermissionConstants.getPermissionsByGroup) covers; such permissions are only managed from
     * the system's app details page. Every package under uid counts, since packages sharing a uid
     * share their grants; packageName stands alone when the uid has no packages.
     */
    public static boolean hasOtherPermissions(Context context, String packageName, int uid) {
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            packages = new String[]{packageName};
        }
        Set<String> listed = new HashSet<>();
        for (List<String> permissions : PermissionConstants.getPermissionsByGroup().values()) {
            listed.addAll(permissions);
        }
        for (String pkg : packages) {
            PackageInfo info = PackageInfoUtils.getPackageInfo(context, pkg);
            if (info == null || info.requestedPermissions == null) {
                continue;
            }
            for (String permission : info.requestedPermissions) {
                if (listed.contains(permission)) {
                    continue;
                }
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                    if (permissionInfo.isRuntime()) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A permission no installed package defines cannot be granted; it is skipped.
                }
            }
        }
        return false;
    }
}

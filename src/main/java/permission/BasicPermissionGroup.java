/*
 * Creates a permission group for an app only when the app may be granted at least one permission
 * listed under that group name, with the same lock-screen special case as the full factory. Unlike
 * PermissionGroup.create it reads no grant state and adds no permission entries, so the returned
 * group's permission map is empty.
 */
package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.jaltalor.PermissionConstants;

public class BasicPermissionGroup extends PermissionGroup {

    protected BasicPermissionGroup(Context context, PackageInfo packageInfo, String str,
                                   UserHandle userHandle, AppOpsManager appOpsManager) {
        super(context, packageInfo, str, userHandle, appOpsManager);
    }

    /**
     * Returns null when the package is null, when the lock-screen group's one permission is not
     * grantable, or when none of the group's listed permissions appears in permissionGrantable.
     */
    public static PermissionGroup create(Context context, String name, PackageInfo packageInfo, List<String> permissionGrantable) {
        if (packageInfo == null) {
            return null;
        }
        UserHandle user = UserHandle.getUserHandleForUid(packageInfo.applicationInfo.uid);
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        if ("android.permission-group.LOCK_SCREEN".equals(name)) {
            if (permissionGrantable.contains("android.permission.LOCK_SCREEN")) {
                return new LockScreenPermissionGroup(context, packageInfo, "android.permission-group.LOCK_SCREEN", user, appOpsManager);
            }
            return null;
        }
        Map<String, List<String>> junkPermissionGroups = PermissionConstants.getPermissionsByGroup();
        List<String> junkPermissions = new ArrayList<>();
        // An unknown group name yields no list, which leaves the result empty and ends in null.
        List<String> junkPermissionEntries = junkPermissionGroups.get(name);
        if (junkPermissionEntries != null) {
            for (String junkPermission : junkPermissionEntries) {
                if (!permissionGrantable.contains(junkPermission)) {
                    continue;
                }
                junkPermissions.add(junkPermission);
            }
        }
        if (junkPermissions.size() == 0) {
            return null;
        }
        return new BasicPermissionGroup(context, packageInfo, name, user, appOpsManager);
    }


}

/*
 * Represents the lock-screen group, whose grant state comes from a platform lock-screen utility
 * rather than from permission entries, and which is kept off displayed lists.
 */
package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import com.oplus.lockscreen.LockScreenInterceptUtils;

public class LockScreenPermissionGroup extends PermissionGroup {
    public LockScreenPermissionGroup(Context context, PackageInfo packageInfo, String str, UserHandle userHandle, AppOpsManager appOpsManager) {
        super(context, packageInfo, str, userHandle, appOpsManager);
    }

    @Override
    public boolean isAnyGranted(boolean z) {
        // The flag argument is ignored; a state of 0 for the package counts as granted.
        return LockScreenInterceptUtils.getLockScreenAppState(this.context, getPackageInfo().packageName) == 0;
    }

    @Override
    public boolean isDisplayable() {
        return false;
    }
}

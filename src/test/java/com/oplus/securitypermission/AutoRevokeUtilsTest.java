package com.oplus.securitypermission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import permission.control.AutoRevokeUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoRevokeUtilsTest {
    private static final String OP = "android:auto_revoke_permissions_if_unused";

    @Test
    public void keepsOldTargetsByDefaultAndFollowsTheAppsSwitch() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo old = app("com.example.old", 10101, 29);
        PackageInfo recent = app("com.example.recent", 10102, 33);
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        appOps.setMode(OP, 10101, "com.example.old", AppOpsManager.MODE_DEFAULT);
        appOps.setMode(OP, 10102, "com.example.recent", AppOpsManager.MODE_DEFAULT);
        assertFalse(AutoRevokeUtils.shouldAutoRevoke(context, old));
        assertTrue(AutoRevokeUtils.shouldAutoRevoke(context, recent));

        appOps.setMode(OP, 10101, "com.example.old", AppOpsManager.MODE_IGNORED);
        assertFalse(AutoRevokeUtils.shouldAutoRevoke(context, old));
        appOps.setMode(OP, 10102, "com.example.recent", AppOpsManager.MODE_ALLOWED);
        assertTrue(AutoRevokeUtils.shouldAutoRevoke(context, recent));
        assertFalse(AutoRevokeUtils.shouldAutoRevoke(context, null));
    }

    private static PackageInfo app(String name, int uid, int targetSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.applicationInfo.targetSdkVersion = targetSdk;
        return info;
    }
}

package com.valberen.securitypermission.common.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionProviderDangerousPermissionTest {

    @Test
    public void getDangerousPermissionAnswersForADangerousAndANormalPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.oplus.permission.safe.SECURITY");
        addPermission(app, "android.permission.CAMERA", PermissionInfo.PROTECTION_DANGEROUS);
        addPermission(app, "android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL);

        assertTrue(ask(app, "android.permission.CAMERA").getBoolean("result", false));
        assertFalse(ask(app, "android.permission.INTERNET").getBoolean("result", true));
    }

    private static Bundle ask(Application app, String permission) {
        Bundle extras = new Bundle();
        extras.putString("permission", permission);
        return app.getContentResolver().call(Uri.parse("content://com.valberen.provider.PermissionProvider"),
                "getDangerousPermission", null, extras);
    }

    private static void addPermission(Application app, String name, int protection) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.protectionLevel = protection;
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
    }
}

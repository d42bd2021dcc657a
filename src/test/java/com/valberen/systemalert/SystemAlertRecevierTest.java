package com.valberen.systemalert;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.oplus.securitypermission.AppStart;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemAlertRecevierTest {

    @Test
    public void systemAppAskingForOverlayIsAllowedOnInstall() throws Exception {
        Application app = AppStart.mainProcess();

        // a system app asking for the overlay is allowed; one not asking, a user app asking and the system copy of
        // the listed photos app asking are left as they are
        assertEquals(AppOpsManager.MODE_ALLOWED, install(app, "com.example.notes", 10201, true, true));
        assertEquals(AppOpsManager.MODE_DEFAULT, install(app, "com.example.clock", 10202, true, false));
        assertEquals(AppOpsManager.MODE_DEFAULT, install(app, "com.example.game", 10203, false, true));
        assertEquals(AppOpsManager.MODE_DEFAULT, install(app, "com.google.android.apps.photos", 10204, true, true));
    }

    private static int install(Application app, String name, int uid, boolean system, boolean asksOverlay) {
        InstalledApps.app(name, null, uid, system ? ApplicationInfo.FLAG_SYSTEM : 0, 0,
                asksOverlay ? new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW} : new String[0]);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // a device's mode for the overlay op of a new app
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, name, AppOpsManager.MODE_DEFAULT);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
        ShadowLooper.idleMainLooper();
        return appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, name);
    }
}

package com.valberen.securitypermission.permission.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;

import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.ShadowUserApps;
import com.valberen.securitypermission.permission.SystemHost;
import com.valberen.securitypermission.permission.presetconfigs.CloudConfigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** At boot, cloned apps in the configured target-SDK range that can read storage get the visual media permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUserApps.class)
public class PermissionCheckServiceTest {
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String VIDEO = "android.permission.READ_MEDIA_VIDEO";

    @Test
    public void clonedAppsInTheConfiguredRangeGetTheVisualMediaPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(app.getSystemService(UserManager.class)).addUser(999, "clone", 0);
        // The cloud-config app's list: every test app, from target SDK 29 to 30.
        StringBuilder xml = new StringBuilder("<list>");
        for (String name : new String[]{"com.example.chat", "com.example.newer", "com.example.nostorage"}) {
            xml.append("<permission_check_package name=\"").append(name)
                    .append("\" min_target_sdk=\"29\" max_target_sdk=\"30\"/>");
        }
        CloudConfigProvider.install("safe_permission_list", xml.append("</list>").toString());
        // The platform's storage and media permissions.
        InstalledApps.permission(STORAGE, "STORAGE", null);
        InstalledApps.permission("android.permission.WRITE_EXTERNAL_STORAGE", "STORAGE", null);
        InstalledApps.permission("android.permission.READ_MEDIA_AUDIO", "READ_MEDIA_AURAL", null);
        for (String visual : new String[]{IMAGES, VIDEO, "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}) {
            InstalledApps.permission(visual, "READ_MEDIA_VISUAL", null);
        }
        InstalledApps.app("com.example.chat", null, 10130, 0, 30, new String[]{STORAGE, IMAGES, VIDEO}, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        InstalledApps.app("com.example.newer", null, 10131, 0, 33, new String[]{STORAGE, IMAGES, VIDEO}, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        InstalledApps.app("com.example.nostorage", null, 10132, 0, 30, new String[]{STORAGE, IMAGES, VIDEO}, 0);

        SystemHost.handle(PermissionCheckService.class, new Intent(app, PermissionCheckService.class));

        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(IMAGES, "com.example.chat"));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(VIDEO, "com.example.chat"));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(IMAGES, "com.example.newer"));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(IMAGES, "com.example.nostorage"));
    }
}

package com.valberen.securitypermission.permission.singlepage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The apps installed for the main pages' tests: "Cam" asks for the camera (granted) and contacts,
 * "Two" for the camera, and a system app for the camera, which both pages leave out.
 */
final class InstalledApps {
    static final String CAM = "com.example.cam";
    static final String TWO = "com.example.two";
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";

    static void install(Context context) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        permission(pm, CAMERA, "android", "android.permission-group.CAMERA", 0);
        permission(pm, CONTACTS, "android", "android.permission-group.CONTACTS", 0);
        app(pm, CAM, 10123, "Cam", 0, CAMERA, CONTACTS);
        app(pm, TWO, 10124, "Two", 0, CAMERA);
        app(pm, "com.example.system", 10125, "System", ApplicationInfo.FLAG_SYSTEM, CAMERA);
    }

    static void permission(ShadowPackageManager pm, String name, String owner, String group, int flags) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = owner;
        info.group = group;
        info.flags = flags;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        pm.addPermissionInfo(info);
    }

    private static void app(ShadowPackageManager pm, String name, int uid, String label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags |= flags;
        info.applicationInfo.targetSdkVersion = 33;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        info.requestedPermissionsFlags[0] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        pm.installPackage(info);
    }

    /** Lets the pages' loader threads and the main looper run until done holds (at most 10 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("page did not settle", done.getAsBoolean());
    }
}

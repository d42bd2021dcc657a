package com.valberen.securitypermission.permission;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Two apps installed for a run, and the platform permissions their pages need. */
public final class InstalledApps {
    /** Targets 33, has a launcher entry: camera and location granted, contacts not, background location not. */
    public static final String MAPS = "com.example.maps";
    /** Targets 22 (old app): calendar and microphone granted. */
    public static final String DIARY = "com.example.diary";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    public static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";

    public static void install() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        permission(pm, CAMERA, "CAMERA");
        permission(pm, "android.permission.READ_CONTACTS", "CONTACTS");
        permission(pm, FINE, "LOCATION");
        permission(pm, "android.permission.ACCESS_COARSE_LOCATION", "LOCATION");
        permission(pm, BACKGROUND, "LOCATION");
        permission(pm, "android.permission.READ_CALENDAR", "CALENDAR");
        permission(pm, "android.permission.RECORD_AUDIO", "MICROPHONE");
        int g = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        app(pm, MAPS, 10123, 33, new String[]{CAMERA, "android.permission.READ_CONTACTS", FINE,
                "android.permission.ACCESS_COARSE_LOCATION", BACKGROUND}, new int[]{g, 0, g, g, 0});
        app(pm, DIARY, 10124, 22, new String[]{"android.permission.READ_CALENDAR", "android.permission.RECORD_AUDIO"},
                new int[]{g, g});
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MAPS;
        launcher.activityInfo.name = MAPS + ".Main";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The app's permission page, started as the app list starts it. */
    public static ActivityController<PermissionGroupsActivity> openPage(String packageName, String label) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionGroupsActivity.class)
                .putExtra("packageName", packageName).putExtra("packageLabel", label);
        ActivityController<PermissionGroupsActivity> controller =
                Robolectric.buildActivity(PermissionGroupsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static PreferenceFragmentCompat page(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) fragment;
        }
        throw new AssertionError("no preference page in " + activity);
    }

    private static void permission(ShadowPackageManager pm, String name, String group) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.group = "android.permission-group." + group;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        if (name.equals(FINE) || name.endsWith("COARSE_LOCATION")) {
            ReflectionHelpers.setField(info, "backgroundPermission", BACKGROUND);
        }
        pm.addPermissionInfo(info);
    }

    private static void app(ShadowPackageManager pm, String name, int uid, int targetSdk, String[] permissions, int[] flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        pm.installPackage(info);
    }

    private InstalledApps() {
    }
}
